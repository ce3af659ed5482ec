// Stand-in of the platform class: the usable, frozen and used quota of a person under one deduction rule.
package kd.wtc.wtbs.common.deduction.usable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class UsableQuotaQueryResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long deductionRuleId;
    private String unit;
    private BigDecimal usable;
    private BigDecimal frozen;
    private BigDecimal canBeOverdraft;
    private BigDecimal used;
    private BigDecimal srcBillFrozen;
    private BigDecimal srcBillUsed;
    private List<UsableQuotaInfo> useableQuotaInfos;

    public void setDeductionRuleId(Long deductionRuleId) {
        this.deductionRuleId = deductionRuleId;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getUsable() {
        return usable;
    }

    public void setUsable(BigDecimal usable) {
        this.usable = usable;
    }

    public BigDecimal getFrozen() {
        return frozen;
    }

    public void setFrozen(BigDecimal frozen) {
        this.frozen = frozen;
    }

    public void setCanBeOverdraft(BigDecimal canBeOverdraft) {
        this.canBeOverdraft = canBeOverdraft;
    }

    public void setUsed(BigDecimal used) {
        this.used = used;
    }

    public BigDecimal getSrcBillFrozen() {
        return srcBillFrozen;
    }

    public void setSrcBillFrozen(BigDecimal srcBillFrozen) {
        this.srcBillFrozen = srcBillFrozen;
    }

    public void setSrcBillUsed(BigDecimal srcBillUsed) {
        this.srcBillUsed = srcBillUsed;
    }

    public List<UsableQuotaInfo> getUseableQuotaInfos() {
        return useableQuotaInfos;
    }

    public void setUseableQuotaInfos(List<UsableQuotaInfo> useableQuotaInfos) {
        this.useableQuotaInfos = useableQuotaInfos;
    }
}
