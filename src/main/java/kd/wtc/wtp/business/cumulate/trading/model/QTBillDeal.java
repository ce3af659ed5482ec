/*
 * Plain mutable model of one deal record row and its entry deals. QTDealRecordDBService copies it
 * field by field to and from the stored entity. Its entry deal list starts empty and modifiable,
 * so load can append entry deals to it directly.
 */
package kd.wtc.wtp.business.cumulate.trading.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 单据处理记录（定额使用/冻结记录），一张单据一条
 */
public class QTBillDeal {

    /**
     * Row id. saveBD does not copy a newly assigned id back into this field.
     */
    private long id;
    private long srcID;
    private long srcPID;
    private long chainID;
    private String batchNum;
    private long attFileBoId;
    private long parentBillId;
    /**
     * Key used by loadBDByBillId, which keeps only the first record it loads for each bill.
     */
    private long billId;
    private String billNumber;
    /**
     * Holds a DealOperate name.
     */
    private String dealOperate;
    /**
     * Holds a DealStatus code, which DealStatus.get, isLock and isFrozen read.
     */
    private String dealState;
    private Date applyTime;
    /**
     * Starts as an empty ArrayList, so load can add entry deals without a null check.
     * setEntryDealList replaces the reference without copying.
     */
    private List<QTBillEntryDeal> entryDealList = new ArrayList<>(16);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSrcID() {
        return srcID;
    }

    public void setSrcID(long srcID) {
        this.srcID = srcID;
    }

    public long getSrcPID() {
        return srcPID;
    }

    public void setSrcPID(long srcPID) {
        this.srcPID = srcPID;
    }

    public long getChainID() {
        return chainID;
    }

    public void setChainID(long chainID) {
        this.chainID = chainID;
    }

    public String getBatchNum() {
        return batchNum;
    }

    public void setBatchNum(String batchNum) {
        this.batchNum = batchNum;
    }

    public long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    public long getParentBillId() {
        return parentBillId;
    }

    public void setParentBillId(long parentBillId) {
        this.parentBillId = parentBillId;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getDealOperate() {
        return dealOperate;
    }

    public void setDealOperate(String dealOperate) {
        this.dealOperate = dealOperate;
    }

    public String getDealState() {
        return dealState;
    }

    public void setDealState(String dealState) {
        this.dealState = dealState;
    }

    public Date getApplyTime() {
        return applyTime;
    }

    public void setApplyTime(Date applyTime) {
        this.applyTime = applyTime;
    }

    public List<QTBillEntryDeal> getEntryDealList() {
        return entryDealList;
    }

    public void setEntryDealList(List<QTBillEntryDeal> entryDealList) {
        this.entryDealList = entryDealList;
    }

    @Override
    public String toString() {
        // Prints the nested entry deals and their details, so the output grows with the entry
        // count.
        return "QTBillDeal{id=" + id + ", srcID=" + srcID + ", srcPID=" + srcPID + ", chainID=" + chainID
                + ", billId=" + billId + ", parentBillId=" + parentBillId + ", dealOperate=" + dealOperate
                + ", dealState=" + dealState + ", entryDealList=" + entryDealList + "}";
    }
}
