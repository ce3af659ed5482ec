// Stand-in of the platform enum: the status of a base-data row.
package kd.wtc.wtbs.common.enums;

public enum DataStatus {
    SAVE("A");

    private final String code;

    DataStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
