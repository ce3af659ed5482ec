/*
 * Mutable holder for the usable-quota info list gathered before an entry is frozen; the list is
 * null until it is set.
 */
package kd.wtc.wtp.business.cumulate.trading.model;

import java.util.List;

import kd.wtc.wtbs.common.deduction.usable.AffluentUsableQuotaInfo;

/**
 * 申请前的额度信息收集器
 */
public class QTApplyInventoryHolder {

    private List<AffluentUsableQuotaInfo> beforeFrozenEntryQTInfo;

    public List<AffluentUsableQuotaInfo> getBeforeFrozenEntryQTInfo() {
        return beforeFrozenEntryQTInfo;
    }

    public void setBeforeFrozenEntryQTInfo(List<AffluentUsableQuotaInfo> beforeFrozenEntryQTInfo) {
        this.beforeFrozenEntryQTInfo = beforeFrozenEntryQTInfo;
    }
}
