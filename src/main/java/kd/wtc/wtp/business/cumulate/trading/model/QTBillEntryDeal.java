/*
 * Mutable model of one entry deal. It holds the bill entry, the rule it was deducted under, the
 * requested value and unit, the date span, and the amount taken from each detail in seq order.
 */
package kd.wtc.wtp.business.cumulate.trading.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 单据分录处理记录
 */
public class QTBillEntryDeal {

    /**
     * Filled from the saved row by saveBED, including for newly created rows.
     */
    private long id;
    /**
     * Id of the owning QTBillDeal; load attaches each entry deal to its deal by this value.
     */
    private long pid;
    private long billEntryId;
    private long deductRuleId;
    private BigDecimal applyValue;
    private String applyUnit;
    private Date startDate;
    private Date endDate;
    /**
     * Must stay in the same order as the saved entryentity rows, because saveBED writes row ids
     * back by index.
     */
    private List<QTBillEntryDealDetail> detailList = new ArrayList<>(16);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public long getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(long billEntryId) {
        this.billEntryId = billEntryId;
    }

    public long getDeductRuleId() {
        return deductRuleId;
    }

    public void setDeductRuleId(long deductRuleId) {
        this.deductRuleId = deductRuleId;
    }

    public BigDecimal getApplyValue() {
        return applyValue;
    }

    public void setApplyValue(BigDecimal applyValue) {
        this.applyValue = applyValue;
    }

    public String getApplyUnit() {
        return applyUnit;
    }

    public void setApplyUnit(String applyUnit) {
        this.applyUnit = applyUnit;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<QTBillEntryDealDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<QTBillEntryDealDetail> detailList) {
        this.detailList = detailList;
    }

    @Override
    public String toString() {
        // Omits the ids and dates.
        return "QTBillEntryDeal{billEntryId=" + billEntryId + ", applyValue=" + applyValue + ", detailList=" + detailList + "}";
    }
}
