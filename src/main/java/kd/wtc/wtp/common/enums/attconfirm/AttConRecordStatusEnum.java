/*
 * Statuses of an attendance confirmation record: generated, sent, confirmed. Each has a one-letter
 * code, which getEnumByCode maps back to the status.
 */
package kd.wtc.wtp.common.enums.attconfirm;

import java.util.Arrays;

/**
 * 考勤确认记录状态
 */
public enum AttConRecordStatusEnum {

    /**
     * 已生成
     */
    GEN("A"),

    /**
     * 已发送
     */
    SEND("B"),

    /**
     * 已确认
     */
    CONFIRM("C");

    private final String code;

    AttConRecordStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Any code other than "A", "B" or "C", including null, gives null.
     */
    public static AttConRecordStatusEnum getEnumByCode(String code) {
        return Arrays.stream(values()).filter(e -> e.code.equals(code)).findFirst().orElse(null);
    }
}
