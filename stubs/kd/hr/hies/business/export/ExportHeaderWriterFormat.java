// Stand-in of the platform class: the header of one entity in an export, with its columns and the headers after it.
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.List;

public class ExportHeaderWriterFormat {
    private final String enityName;
    private final List<String> properties = new ArrayList<>();
    private final List<String> fields = new ArrayList<>();
    private final List<ExportHeaderWriterFormat> next = new ArrayList<>();
    private int startColNumber;

    public ExportHeaderWriterFormat(String enityName) {
        this.enityName = enityName;
    }

    public String getEnityName() {
        return enityName;
    }

    public List<String> getProperties() {
        return properties;
    }

    public List<String> getFields() {
        return fields;
    }

    public List<ExportHeaderWriterFormat> getNext() {
        return next;
    }

    public int getStartColNumber() {
        return startColNumber;
    }

    public void setStartColNumber(int startColNumber) {
        this.startColNumber = startColNumber;
    }
}
