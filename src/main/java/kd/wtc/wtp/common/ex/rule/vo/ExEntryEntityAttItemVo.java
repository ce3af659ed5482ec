/*
 * The duration range of one exception configuration row: lower bound with its operator (">=" or
 * ">") and unit, upper bound with its operator ("<=" or "<") and unit.
 */
package kd.wtc.wtp.common.ex.rule.vo;

import java.math.BigDecimal;

/**
 * description: 异常配置分录时长区间
 */
public class ExEntryEntityAttItemVo {

    private final Long id;
    private final String are;
    private final BigDecimal culValue;
    private final String culUnit;
    private final String bre;
    private final BigDecimal maxValue;
    private final String maxUnit;

    public ExEntryEntityAttItemVo(Long id, String are, BigDecimal culValue, String culUnit, String bre,
        BigDecimal maxValue, String maxUnit) {
        this.id = id;
        this.are = are;
        this.culValue = culValue;
        this.culUnit = culUnit;
        this.bre = bre;
        this.maxValue = maxValue;
        this.maxUnit = maxUnit;
    }

    public Long getId() {
        return id;
    }

    public String getAre() {
        return are;
    }

    public BigDecimal getCulValue() {
        return culValue;
    }

    public String getCulUnit() {
        return culUnit;
    }

    public String getBre() {
        return bre;
    }

    public BigDecimal getMaxValue() {
        return maxValue;
    }

    public String getMaxUnit() {
        return maxUnit;
    }
}
