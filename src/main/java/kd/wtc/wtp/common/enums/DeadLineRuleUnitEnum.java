/*
 * Units by which a period-end deadline floats. Each unit has a code, and getEnumByCode maps a
 * stored code back to its unit.
 */
package kd.wtc.wtp.common.enums;

import java.util.Arrays;

/**
 * 期末规则浮动单位：自然日在标准逻辑中计算，其他单位由扩展计算
 */
public enum DeadLineRuleUnitEnum {

    /**
     * 自然日
     */
    DAY("1"),

    /**
     * 工作日
     */
    WORK_DAY("2");

    private final String code;

    DeadLineRuleUnitEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * An unknown or null code gives null, since equals(null) is false.
     */
    public static DeadLineRuleUnitEnum getEnumByCode(String code) {
        return Arrays.stream(values()).filter(e -> e.code.equals(code)).findFirst().orElse(null);
    }
}
