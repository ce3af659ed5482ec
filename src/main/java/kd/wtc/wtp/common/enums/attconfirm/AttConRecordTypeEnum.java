/*
 * Whether a confirmation record is confirmed by day or by period. Each kind has a code, and
 * getEnumByCode maps it back.
 */
package kd.wtc.wtp.common.enums.attconfirm;

import java.util.Arrays;

/**
 * 考勤确认记录类型
 */
public enum AttConRecordTypeEnum {

    /**
     * 按日确认
     */
    BY_DATE("1"),

    /**
     * 按期间确认
     */
    BY_PERIOD("2");

    private final String code;

    AttConRecordTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Any code other than "1" or "2", including null, gives null.
     */
    public static AttConRecordTypeEnum getEnumByCode(String code) {
        return Arrays.stream(values()).filter(e -> e.code.equals(code)).findFirst().orElse(null);
    }
}
