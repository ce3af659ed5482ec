// Stand-in of the platform class: one item of a combo or filter list.
package kd.bos.form.field;

public class ComboItem implements java.io.Serializable {
    private String value;

    public ComboItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
