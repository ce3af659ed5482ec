/*
 * Holds one deduction rule version as filled in by QTService. It carries the id, the unit, the
 * lower limit, and the quota types to deduct in list order. It adds no logic beyond getters,
 * setters and toString.
 */
package kd.wtc.wtp.business.cumulate.calculate.model;

import java.math.BigDecimal;
import java.util.List;

/**
 * 扣减规则（一个版本）：单位、梯度下限与按序扣减的定额类型
 */
public class QTDeductRule {

    private long id;
    /** D: 天，其他: 小时 */
    private String unit;
    /**
     * Compared through CheckUtils, a null limit counts as zero.
     */
    private BigDecimal lowerLimit;
    /**
     * The setter keeps the given list itself, so later changes to that list show through the
     * getter.
     */
    private List<QTType> deductOrder;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getLowerLimit() {
        return lowerLimit;
    }

    public void setLowerLimit(BigDecimal lowerLimit) {
        this.lowerLimit = lowerLimit;
    }

    public List<QTType> getDeductOrder() {
        return deductOrder;
    }

    public void setDeductOrder(List<QTType> deductOrder) {
        this.deductOrder = deductOrder;
    }

    @Override
    public String toString() {
        return "QTDeductRule{id=" + id + ", unit=" + unit + ", lowerLimit=" + lowerLimit + ", deductOrder="
                + deductOrder + "}";
    }
}
