/*
 * Ways to generate an attendance card number. The only one, code "A", reuses the job number.
 */
package kd.wtc.wtp.enums.coordination;

/**
 * 考勤卡号生成方式
 */
public enum AttCardTypeEnum {
    /**
     * 与工号相同
     */
    SAMEJOBNUMBER("A");

    private final String code;

    AttCardTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
