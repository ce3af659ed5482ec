// Stand-in of the platform class: one entry of a bill's quota apply request, with its date splits.
package kd.wtc.wtbs.common.deduction;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class BillApplyEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    private long entryId;
    private long deductionRuleId;
    private boolean disposable;
    private boolean nonQuota;
    private String entryUnit;
    private Date startDate;
    private Date endDate;
    private BigDecimal vaTimeDay = BigDecimal.ZERO;
    private BigDecimal vaTimeHour = BigDecimal.ZERO;
    private Object vacationType;
    private List<BillEntryDateSplit> splitList = new ArrayList<>();

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public long getDeductionRuleId() {
        return deductionRuleId;
    }

    public void setDeductionRuleId(long deductionRuleId) {
        this.deductionRuleId = deductionRuleId;
    }

    public boolean getDisposable() {
        return disposable;
    }

    public void setDisposable(boolean disposable) {
        this.disposable = disposable;
    }

    public boolean getNonQuota() {
        return nonQuota;
    }

    public void setNonQuota(boolean nonQuota) {
        this.nonQuota = nonQuota;
    }

    public String getEntryUnit() {
        return entryUnit;
    }

    public void setEntryUnit(String entryUnit) {
        this.entryUnit = entryUnit;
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

    public BigDecimal getVaTimeDay() {
        return vaTimeDay;
    }

    public void setVaTimeDay(BigDecimal vaTimeDay) {
        this.vaTimeDay = vaTimeDay;
    }

    public BigDecimal getVaTimeHour() {
        return vaTimeHour;
    }

    public void setVaTimeHour(BigDecimal vaTimeHour) {
        this.vaTimeHour = vaTimeHour;
    }

    public Object getVacationType() {
        return vacationType;
    }

    public List<BillEntryDateSplit> getSplitList() {
        return splitList;
    }

    public BillEntryDateSplit getDateSplitByDate(Date date) {
        return splitList.stream().filter(split -> split.getDate().equals(date)).findFirst().orElse(null);
    }

    public void sortSplitList() {
        splitList.sort(Comparator.comparing(BillEntryDateSplit::getDate));
    }
}
