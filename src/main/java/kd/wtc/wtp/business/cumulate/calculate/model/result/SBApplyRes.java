/*
 * Reports the result of applying one bill entry, and is created only through static factories.
 * Every success overload leads to the four-argument form, which starts from the bare success() and
 * fills in id, message, deal and returned data. fail never sets the flag, so it stays false.
 */
package kd.wtc.wtp.business.cumulate.calculate.model.result;

import java.util.Map;

import kd.wtc.wtp.business.cumulate.trading.model.QTBillEntryDeal;

/**
 * 分录申请结果
 */
public class SBApplyRes {

    /** 分录 ID */
    private long billId;
    private boolean success;
    private String errCode;
    private String resultMsg;
    private QTBillEntryDeal billEntryDeal;
    private Map<String, Object> retData;

    /**
     * Bare success with id 0 and no message; the other success factories build on it.
     */
    public static SBApplyRes success() {
        SBApplyRes res = new SBApplyRes();
        res.success = true;
        return res;
    }

    public static SBApplyRes success(long entryId, String msg) {
        // Passes null for both the deal and the returned data.
        return success(entryId, msg, null, null);
    }

    public static SBApplyRes success(long entryId, String msg, QTBillEntryDeal billEntryDeal) {
        return success(entryId, msg, billEntryDeal, null);
    }

    public static SBApplyRes success(long entryId, String msg, QTBillEntryDeal billEntryDeal,
            Map<String, Object> retData) {
        SBApplyRes res = success();
        res.billId = entryId;
        res.resultMsg = msg;
        res.billEntryDeal = billEntryDeal;
        res.retData = retData;
        return res;
    }

    public static SBApplyRes fail(long entryId, String errCode, String msg) {
        return fail(entryId, errCode, msg, null);
    }

    /**
     * No deal is recorded on failure, so getBillEntryDeal returns null.
     */
    public static SBApplyRes fail(long entryId, String errCode, String msg, Map<String, Object> retData) {
        SBApplyRes res = new SBApplyRes();
        res.billId = entryId;
        res.errCode = errCode;
        res.resultMsg = msg;
        res.retData = retData;
        return res;
    }

    public long getBillId() {
        return billId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public QTBillEntryDeal getBillEntryDeal() {
        return billEntryDeal;
    }

    public Map<String, Object> getRetData() {
        return retData;
    }

    /**
     * retData is the only field that can change after creation.
     */
    public void setRetData(Map<String, Object> retData) {
        this.retData = retData;
    }

    @Override
    public String toString() {
        // billEntryDeal is left out of this text.
        return "SBApplyRes{billId=" + billId + ", success=" + success + ", errCode=" + errCode + ", resultMsg="
                + resultMsg + ", retData=" + retData + "}";
    }
}
