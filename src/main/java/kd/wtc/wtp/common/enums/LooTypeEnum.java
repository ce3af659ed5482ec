/*
 * Loop types of a period plan, by month or by week. Each type has a code, and getEnumByCode maps a
 * stored code back to its type.
 */
package kd.wtc.wtp.common.enums;

import java.util.Arrays;

/**
 * 期间方案循环类型
 */
public enum LooTypeEnum {

    /**
     * 按月循环
     */
    MONTH("1"),

    /**
     * 按周循环
     */
    WEEK("2");

    private final String code;

    LooTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * An unknown or null code gives null rather than an exception.
     */
    public static LooTypeEnum getEnumByCode(String code) {
        return Arrays.stream(values()).filter(e -> e.code.equals(code)).findFirst().orElse(null);
    }
}
