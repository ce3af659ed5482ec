// Stand-in of the platform class: a bill's quota apply request (the bill and its entries).
package kd.wtc.wtbs.common.deduction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class BillApply implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private long attFileBoId;
    private long parentId;
    private Date applyTime;
    private int billType;
    private String billNo;
    private List<BillApplyEntry> entryEntities = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public Date getApplyTime() {
        return applyTime;
    }

    public void setApplyTime(Date applyTime) {
        this.applyTime = applyTime;
    }

    public int getBillType() {
        return billType;
    }

    public void setBillType(int billType) {
        this.billType = billType;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public List<BillApplyEntry> getEntryEntities() {
        return entryEntities;
    }

    /** The deduction rule version ids of the entries, without the zero ones. */
    public List<Long> getNonZeroDeductRuleVidList() {
        return entryEntities.stream().map(BillApplyEntry::getDeductionRuleId).filter(vid -> vid != 0)
            .distinct().collect(Collectors.toList());
    }
}
