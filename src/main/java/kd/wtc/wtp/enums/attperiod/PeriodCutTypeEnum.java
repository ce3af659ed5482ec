/*
 * Ways to split a person's attendance period. The only way is by file version, stored as code "1".
 */
package kd.wtc.wtp.enums.attperiod;

/**
 * 人员考勤期间切分类型
 */
public enum PeriodCutTypeEnum {

    /**
     * 按考勤档案版本切分
     */
    FILE_VERSION("1");

    private final String code;

    PeriodCutTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
