// Stand-in of the platform class: a query for a person's usable quota under some deduction rules.
package kd.wtc.wtbs.common.deduction.usable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class UsableQuotaQueryReq implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private List<Long> deductionRuleIds;
    private Date startDate;
    private Date endDate;
    private long attFileBoId;
    private long attFileVId;
    private long personId;
    private long parentId;

    public long getId() {
        return id;
    }

    public List<Long> getDeductionRuleIds() {
        return deductionRuleIds;
    }

    public void setDeductionRuleIds(List<Long> deductionRuleIds) {
        this.deductionRuleIds = deductionRuleIds;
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

    public long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    public long getAttFileVId() {
        return attFileVId;
    }

    public long getPersonId() {
        return personId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }
}
