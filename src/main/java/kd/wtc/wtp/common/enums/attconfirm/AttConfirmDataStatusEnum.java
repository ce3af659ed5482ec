/*
 * Data status of an attendance confirmation record, invalid or effective. Each status has a code,
 * and getEnumByCode maps a stored code back to it.
 */
package kd.wtc.wtp.common.enums.attconfirm;

import java.util.Arrays;

/**
 * 考勤确认记录数据状态
 */
public enum AttConfirmDataStatusEnum {

    /**
     * 失效
     */
    INVALID("0"),

    /**
     * 有效
     */
    EFFECT("1");

    private final String code;

    AttConfirmDataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Any code other than "0" or "1", including null, gives null.
     */
    public static AttConfirmDataStatusEnum getEnumByCode(String code) {
        return Arrays.stream(values()).filter(e -> e.code.equals(code)).findFirst().orElse(null);
    }
}
