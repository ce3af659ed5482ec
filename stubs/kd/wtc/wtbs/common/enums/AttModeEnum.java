// Stand-in of the platform enum: the attendance mode of a file (wtp_attfilebase.mode).
package kd.wtc.wtbs.common.enums;

public enum AttModeEnum {
    NO_CARD("B");

    private final String code;

    AttModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
