/*
 * Wraps a quota line detail with an extra value that starts at zero, and works out how much of
 * that extra value is usable once a negative balance on the detail is covered.
 */
package kd.wtc.wtp.business.cumulate.trading.model;

import java.math.BigDecimal;

/**
 * 明细池中的明细，附带父单据冻结在该明细上的担保值（extra slot）
 */
public class AffluentQTLineDetail {

    private final QTLineDetail src;
    private BigDecimal extraValue = BigDecimal.ZERO;

    public AffluentQTLineDetail(QTLineDetail src) {
        this.src = src;
    }

    public QTLineDetail getSrc() {
        return src;
    }

    public BigDecimal getExtraValue() {
        return extraValue;
    }

    public void setExtraValue(BigDecimal extraValue) {
        // Null is stored as zero, so the arithmetic below never meets a null extra value.
        this.extraValue = extraValue == null ? BigDecimal.ZERO : extraValue;
    }

    /**
     * @return 实际可用的担保值：明细可用为负时，先用担保值补足
     */
    public BigDecimal getActualCanBeUseExtraValue() {
        BigDecimal usableValue = src.getUsableValue();
        // For example, usable -3 and extra 10 give 7, and usable -12 gives -2. A null or
        // non-negative usable value returns the extra value unchanged.
        return usableValue != null && usableValue.signum() < 0 ? extraValue.add(usableValue) : extraValue;
    }

    @Override
    public String toString() {
        return "{detailId=" + src.getId() + ", usableValue=" + src.getUsableValue() + ", extraValue=" + extraValue + "}";
    }
}
