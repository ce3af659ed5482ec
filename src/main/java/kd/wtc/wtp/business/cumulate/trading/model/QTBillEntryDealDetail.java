/*
 * Holds one quota detail's share of an entry deal, with its row id, 1-based seq and deduction
 * source.
 */
package kd.wtc.wtp.business.cumulate.trading.model;

import java.math.BigDecimal;

/**
 * 分录处理记录明细：从某条定额明细申请的时长及其来源
 */
public class QTBillEntryDealDetail {

    /**
     * Row id. Zero marks a row not yet saved, and saveBED fills in the new id.
     */
    private long pk;
    /**
     * Numbered from 1 by mergeDebris; toBED sorts the loaded rows by it.
     */
    private int seq;
    private long qtSummaryDetailId;
    private BigDecimal applyValue;
    /**
     * Holds a DeductSource name, which DeductSource.fromPool reads to tell pool deductions from
     * the others.
     */
    private String deductSource;

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public long getQtSummaryDetailId() {
        return qtSummaryDetailId;
    }

    public void setQtSummaryDetailId(long qtSummaryDetailId) {
        this.qtSummaryDetailId = qtSummaryDetailId;
    }

    public BigDecimal getApplyValue() {
        return applyValue;
    }

    public void setApplyValue(BigDecimal applyValue) {
        this.applyValue = applyValue;
    }

    public String getDeductSource() {
        return deductSource;
    }

    public void setDeductSource(String deductSource) {
        this.deductSource = deductSource;
    }

    @Override
    public String toString() {
        return "{detailId=" + qtSummaryDetailId + ", applyValue=" + applyValue + ", deductSource=" + deductSource + "}";
    }
}
