/*
 * Ways an attendance confirmation is made. Each way has a code, and getEnumByCode finds the way
 * for a stored code.
 */
package kd.wtc.wtp.common.enums.attconfirm;

import java.util.Arrays;

/**
 * 考勤确认方式
 */
public enum AttConRecordModeEnum {

    /**
     * 接收方确认
     */
    RECEIVER_CONFIRM("A");

    private final String code;

    AttConRecordModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * A code with no matching constant, or null, gives null.
     */
    public static AttConRecordModeEnum getEnumByCode(String code) {
        return Arrays.stream(values()).filter(e -> e.code.equals(code)).findFirst().orElse(null);
    }
}
