/*
 * Holds one quota detail row in memory as plain mutable state: dates, string status codes, many
 * amounts kept as BigDecimal, a separate long id for most amounts, and a list of QTLineDetailSign
 * rows. Almost every member reads or writes one field, and the few derived answers read fields on
 * each call and store nothing. getBid and recoverIdByOriginalId share one rule: an originalId
 * above zero wins over id. So getBid gives the same value before and after recovery. isEffect
 * reads busstatus and initstatus together, and isUsableDetailSource reads source.
 */
package kd.wtc.wtp.business.cumulate.trading.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.wtc.wtbs.common.util.WTCDateUtils;

/**
 * 定额明细（wtp_qtlinedetail 的一行）
 */
public class QTLineDetail {

    /**
     * 重新下发前的明细 ID；大于 0 时 flush 前把 id 还原为它
     */
    private long originalId;
    /**
     * Cycle id of the detail; like every long field here it reads 0 until its setter is called,
     * because the class declares no constructor that assigns fields.
     */
    private long pCycleId;
    /**
     * Created once with room for 4 entries and, being final with no setter, never replaced;
     * callers add or remove signs through the live list that getQtLineDetailSignList returns.
     */
    private final List<QTLineDetailSign> qtLineDetailSignList = new ArrayList<>(4);
    /**
     * Working id of the row; it can differ from originalId until recoverIdByOriginalId copies
     * originalId over it, while getBid already prefers originalId.
     */
    private long id;
    private long orgId;
    private long attFileBoId;
    private long attFileVid;
    private long qtTypeId;
    private int periodNum;
    /**
     * The date fields hold java.util.Date references as given: setters store the caller's object
     * and getters return that same object.
     */
    private Date genStartDate;
    private Date genEndDate;
    private Date useStartDate;
    private Date useEndDate;
    private String source;
    /**
     * Amount fields start as null rather than zero, and the getters return them unchanged, so
     * adding or comparing an amount that was never set throws NullPointerException.
     */
    private BigDecimal genValue;
    private BigDecimal ownValue;
    private BigDecimal ownOdValue;
    private BigDecimal noUseGenValue;
    private BigDecimal pastValue;
    private BigDecimal balance;
    private BigDecimal carryDownedValue;
    private BigDecimal cdCanBeOdValue;
    private BigDecimal usableValue;
    private BigDecimal freezeValue;
    private BigDecimal usedValue;
    private BigDecimal invalidValue;
    private BigDecimal fmCdInvalidValue;
    private BigDecimal canBeOdValue;
    private BigDecimal frozenOdValue;
    private BigDecimal useOdValue;
    private BigDecimal invalidOdValue;
    /**
     * Each id field pairs with an amount above by name, such as genValue with genValueId, and
     * stays 0 until set; nothing in this class keeps a pair in step.
     */
    private long genValueId;
    private Date orignUseStartDate;
    private Date orignEndStartDate;
    private long ownValueId;
    private long ownOdValueId;
    private long noUseGenValueId;
    private long pastValueId;
    private long balanceId;
    private long carryDownedValueId;
    private String vestType;
    private long usableValueId;
    private long freezeValueId;
    private long usedValueId;
    private long invalidValueId;
    private long fmCdInvalidValueId;
    private long canBeOdValueId;
    private long useOdValueId;
    private long genItemBid;
    private long ownValueItemBid;
    private Date crossStartdate;
    private Date crossEnddate;
    private long usableValueAttItemVid;
    private long usablevalueItemBid;
    private Date carryDownedStart;
    private Date carryDownedend;
    private BigDecimal departValue;
    private long departValueItemId;
    private long qtDetailAddId;
    /**
     * busstatus and initstatus are status codes compared as strings by isEffect; a null in either
     * makes the detail not effective.
     */
    private String busstatus;
    private String initstatus;
    private Date modifyTime;
    private Date createTime;
    private long creatorId;
    private long detailSourceId;
    private BigDecimal settlementValue;
    private long settlementValueId;
    private BigDecimal balanceUseOdValue;
    /**
     * dpConvert and settlement default to false; settlement is a flag of its own and is not
     * derived from settlementValue or settlementValueId.
     */
    private boolean dpConvert;
    private boolean settlement;
    private String genConditionStr;
    private BigDecimal canBeodInvlidvalue;
    private long invalidOdvalueId;

    public long getpCycleId() {
        return pCycleId;
    }

    public void setpCycleId(long pCycleId) {
        this.pCycleId = pCycleId;
    }

    /**
     * Returns the internal list itself, not a copy, so a change one caller makes is seen by every
     * later reader of this detail.
     */
    public List<QTLineDetailSign> getQtLineDetailSignList() {
        return qtLineDetailSignList;
    }

    public long getOriginalId() {
        return originalId;
    }

    /**
     * Only values above zero take part in getBid and recoverIdByOriginalId; 0 or a negative value
     * leaves id in charge.
     */
    public void setOriginalId(long originalId) {
        this.originalId = originalId;
    }

    /**
     * 还原为下发前的明细 ID
     */
    public void recoverIdByOriginalId() {
        // Strictly greater than zero: with originalId 0 the call does nothing, so it can be made
        // on every detail before persisting; with originalId 5 and id 9, id becomes 5.
        if (originalId > 0) {
            id = originalId;
        }
    }

    /**
     * @return 落库后的明细 ID：有原始 ID 时为原始 ID，否则为当前 ID
     */
    public long getBid() {
        // Same rule as recoverIdByOriginalId without changing state: originalId 5 and id 9 give 5,
        // originalId 0 and id 9 give 9, and after recovery both cases give the same answer.
        return originalId > 0 ? originalId : id;
    }

    /**
     * @return 使用截止日当天的最后时刻
     */
    public Date getUseEndDateDayLast() {
        // Computed from useEndDate through WTCDateUtils.getDayLastDate on every call and not
        // cached, so a later setUseEndDate changes the result.
        return WTCDateUtils.getDayLastDate(useEndDate);
    }

    /**
     * 兑付生成的明细（DT-005）不作为扣减来源
     */
    public boolean isUsableDetailSource() {
        // The constant sits on the left of equals, so a null source does not throw and counts as a
        // usable source; only the exact code DT-005 returns false.
        return !"DT-005".equals(source);
    }

    /**
     * 生效：业务状态 0 且初始化状态 2
     */
    public boolean isEffect() {
        // Both conditions must hold: busstatus "0" with initstatus "1" gives false, and null in
        // either field gives false instead of throwing.
        return "0".equals(busstatus) && "2".equals(initstatus);
    }

    public long getId() {
        return id;
    }

    /**
     * Setting id does not change getBid while originalId is above zero, because getBid returns
     * originalId in that case.
     */
    public void setId(long id) {
        this.id = id;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    public long getAttFileVid() {
        return attFileVid;
    }

    public void setAttFileVid(long attFileVid) {
        this.attFileVid = attFileVid;
    }

    public long getQtTypeId() {
        return qtTypeId;
    }

    public void setQtTypeId(long qtTypeId) {
        this.qtTypeId = qtTypeId;
    }

    public int getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(int periodNum) {
        this.periodNum = periodNum;
    }

    public Date getGenStartDate() {
        return genStartDate;
    }

    public void setGenStartDate(Date genStartDate) {
        this.genStartDate = genStartDate;
    }

    public Date getGenEndDate() {
        return genEndDate;
    }

    public void setGenEndDate(Date genEndDate) {
        this.genEndDate = genEndDate;
    }

    public Date getUseStartDate() {
        return useStartDate;
    }

    public void setUseStartDate(Date useStartDate) {
        this.useStartDate = useStartDate;
    }

    public Date getUseEndDate() {
        return useEndDate;
    }

    public void setUseEndDate(Date useEndDate) {
        this.useEndDate = useEndDate;
    }

    public String getSource() {
        return source;
    }

    /**
     * Feeds isUsableDetailSource, which compares the value exactly, with no trimming or case
     * folding.
     */
    public void setSource(String source) {
        this.source = source;
    }

    public BigDecimal getGenValue() {
        return genValue;
    }

    public void setGenValue(BigDecimal genValue) {
        this.genValue = genValue;
    }

    public BigDecimal getOwnValue() {
        return ownValue;
    }

    public void setOwnValue(BigDecimal ownValue) {
        this.ownValue = ownValue;
    }

    public BigDecimal getOwnOdValue() {
        return ownOdValue;
    }

    public void setOwnOdValue(BigDecimal ownOdValue) {
        this.ownOdValue = ownOdValue;
    }

    public BigDecimal getNoUseGenValue() {
        return noUseGenValue;
    }

    public void setNoUseGenValue(BigDecimal noUseGenValue) {
        this.noUseGenValue = noUseGenValue;
    }

    public BigDecimal getPastValue() {
        return pastValue;
    }

    public void setPastValue(BigDecimal pastValue) {
        this.pastValue = pastValue;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getCarryDownedValue() {
        return carryDownedValue;
    }

    public void setCarryDownedValue(BigDecimal carryDownedValue) {
        this.carryDownedValue = carryDownedValue;
    }

    public BigDecimal getCdCanBeOdValue() {
        return cdCanBeOdValue;
    }

    public void setCdCanBeOdValue(BigDecimal cdCanBeOdValue) {
        this.cdCanBeOdValue = cdCanBeOdValue;
    }

    public BigDecimal getUsableValue() {
        return usableValue;
    }

    public void setUsableValue(BigDecimal usableValue) {
        this.usableValue = usableValue;
    }

    public BigDecimal getFreezeValue() {
        return freezeValue;
    }

    public void setFreezeValue(BigDecimal freezeValue) {
        this.freezeValue = freezeValue;
    }

    public BigDecimal getUsedValue() {
        return usedValue;
    }

    public void setUsedValue(BigDecimal usedValue) {
        this.usedValue = usedValue;
    }

    public BigDecimal getInvalidValue() {
        return invalidValue;
    }

    public void setInvalidValue(BigDecimal invalidValue) {
        this.invalidValue = invalidValue;
    }

    public BigDecimal getFmCdInvalidValue() {
        return fmCdInvalidValue;
    }

    public void setFmCdInvalidValue(BigDecimal fmCdInvalidValue) {
        this.fmCdInvalidValue = fmCdInvalidValue;
    }

    public BigDecimal getCanBeOdValue() {
        return canBeOdValue;
    }

    public void setCanBeOdValue(BigDecimal canBeOdValue) {
        this.canBeOdValue = canBeOdValue;
    }

    public BigDecimal getFrozenOdValue() {
        return frozenOdValue;
    }

    public void setFrozenOdValue(BigDecimal frozenOdValue) {
        this.frozenOdValue = frozenOdValue;
    }

    public BigDecimal getUseOdValue() {
        return useOdValue;
    }

    public void setUseOdValue(BigDecimal useOdValue) {
        this.useOdValue = useOdValue;
    }

    public BigDecimal getInvalidOdValue() {
        return invalidOdValue;
    }

    public void setInvalidOdValue(BigDecimal invalidOdValue) {
        this.invalidOdValue = invalidOdValue;
    }

    public long getGenValueId() {
        return genValueId;
    }

    public void setGenValueId(long genValueId) {
        this.genValueId = genValueId;
    }

    public void setOrignUseStartDate(Date orignUseStartDate) {
        this.orignUseStartDate = orignUseStartDate;
    }

    public void setOrignEndStartDate(Date orignEndStartDate) {
        this.orignEndStartDate = orignEndStartDate;
    }

    public long getOwnValueId() {
        return ownValueId;
    }

    public void setOwnValueId(long ownValueId) {
        this.ownValueId = ownValueId;
    }

    public long getOwnOdValueId() {
        return ownOdValueId;
    }

    public void setOwnOdValueId(long ownOdValueId) {
        this.ownOdValueId = ownOdValueId;
    }

    public long getNoUseGenValueId() {
        return noUseGenValueId;
    }

    public void setNoUseGenValueId(long noUseGenValueId) {
        this.noUseGenValueId = noUseGenValueId;
    }

    public long getPastValueId() {
        return pastValueId;
    }

    public void setPastValueId(long pastValueId) {
        this.pastValueId = pastValueId;
    }

    public long getBalanceId() {
        return balanceId;
    }

    public void setBalanceId(long balanceId) {
        this.balanceId = balanceId;
    }

    public long getCarryDownedValueId() {
        return carryDownedValueId;
    }

    public void setCarryDownedValueId(long carryDownedValueId) {
        this.carryDownedValueId = carryDownedValueId;
    }

    public void setVestType(String vestType) {
        this.vestType = vestType;
    }

    public long getUsableValueId() {
        return usableValueId;
    }

    public void setUsableValueId(long usableValueId) {
        this.usableValueId = usableValueId;
    }

    public long getFreezeValueId() {
        return freezeValueId;
    }

    public void setFreezeValueId(long freezeValueId) {
        this.freezeValueId = freezeValueId;
    }

    public long getUsedValueId() {
        return usedValueId;
    }

    public void setUsedValueId(long usedValueId) {
        this.usedValueId = usedValueId;
    }

    public long getInvalidValueId() {
        return invalidValueId;
    }

    public void setInvalidValueId(long invalidValueId) {
        this.invalidValueId = invalidValueId;
    }

    public long getFmCdInvalidValueId() {
        return fmCdInvalidValueId;
    }

    public void setFmCdInvalidValueId(long fmCdInvalidValueId) {
        this.fmCdInvalidValueId = fmCdInvalidValueId;
    }

    public long getCanBeOdValueId() {
        return canBeOdValueId;
    }

    public void setCanBeOdValueId(long canBeOdValueId) {
        this.canBeOdValueId = canBeOdValueId;
    }

    public long getUseOdValueId() {
        return useOdValueId;
    }

    public void setUseOdValueId(long useOdValueId) {
        this.useOdValueId = useOdValueId;
    }

    public void setGenItemBid(long genItemBid) {
        this.genItemBid = genItemBid;
    }

    public void setOwnValueItemBid(long ownValueItemBid) {
        this.ownValueItemBid = ownValueItemBid;
    }

    public void setCrossStartdate(Date crossStartdate) {
        this.crossStartdate = crossStartdate;
    }

    public void setCrossEnddate(Date crossEnddate) {
        this.crossEnddate = crossEnddate;
    }

    public void setUsableValueAttItemVid(long usableValueAttItemVid) {
        this.usableValueAttItemVid = usableValueAttItemVid;
    }

    public void setUsablevalueItemBid(long usablevalueItemBid) {
        this.usablevalueItemBid = usablevalueItemBid;
    }

    public void setCarryDownedStart(Date carryDownedStart) {
        this.carryDownedStart = carryDownedStart;
    }

    public void setCarryDownedend(Date carryDownedend) {
        this.carryDownedend = carryDownedend;
    }

    public BigDecimal getDepartValue() {
        return departValue;
    }

    public void setDepartValue(BigDecimal departValue) {
        this.departValue = departValue;
    }

    public long getDepartValueItemId() {
        return departValueItemId;
    }

    public void setDepartValueItemId(long departValueItemId) {
        this.departValueItemId = departValueItemId;
    }

    public long getQtDetailAddId() {
        return qtDetailAddId;
    }

    public void setQtDetailAddId(long qtDetailAddId) {
        this.qtDetailAddId = qtDetailAddId;
    }

    public String getBusstatus() {
        return busstatus;
    }

    /**
     * Feeds isEffect, which needs "0" here for an effective detail.
     */
    public void setBusstatus(String busstatus) {
        this.busstatus = busstatus;
    }

    public String getInitstatus() {
        return initstatus;
    }

    /**
     * Feeds isEffect, which needs "2" here for an effective detail.
     */
    public void setInitstatus(String initstatus) {
        this.initstatus = initstatus;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public long getDetailSourceId() {
        return detailSourceId;
    }

    public void setDetailSourceId(long detailSourceId) {
        this.detailSourceId = detailSourceId;
    }

    public BigDecimal getSettlementValue() {
        return settlementValue;
    }

    public void setSettlementValue(BigDecimal settlementValue) {
        this.settlementValue = settlementValue;
    }

    public long getSettlementValueId() {
        return settlementValueId;
    }

    public void setSettlementValueId(long settlementValueId) {
        this.settlementValueId = settlementValueId;
    }

    public BigDecimal getBalanceUseOdValue() {
        return balanceUseOdValue;
    }

    public void setBalanceUseOdValue(BigDecimal balanceUseOdValue) {
        this.balanceUseOdValue = balanceUseOdValue;
    }

    public boolean isDpConvert() {
        return dpConvert;
    }

    public void setDpConvert(boolean dpConvert) {
        this.dpConvert = dpConvert;
    }

    public boolean isSettlement() {
        return settlement;
    }

    /**
     * Only the flag changes; settlementValue and settlementValueId keep whatever they held.
     */
    public void setSettlement(boolean settlement) {
        this.settlement = settlement;
    }

    public String getGenConditionStr() {
        return genConditionStr;
    }

    public void setGenConditionStr(String genConditionStr) {
        this.genConditionStr = genConditionStr;
    }

    public BigDecimal getCanBeodInvlidvalue() {
        return canBeodInvlidvalue;
    }

    public long getInvalidOdvalueId() {
        return invalidOdvalueId;
    }
}
