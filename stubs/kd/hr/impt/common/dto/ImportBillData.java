// Stand-in of the platform class: the rows of one imported entity, by row key.
package kd.hr.impt.common.dto;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportBillData {
    private final String mainEntityId;
    private final Map<String, Object> data = new LinkedHashMap<>();

    public ImportBillData(String mainEntityId) {
        this.mainEntityId = mainEntityId;
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
