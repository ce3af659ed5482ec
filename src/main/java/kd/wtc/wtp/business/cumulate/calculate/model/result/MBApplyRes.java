/*
 * Reports the result of applying one bill and holds the SBApplyRes result of each entry. error
 * leaves allSuccess false. correctFrozenResult turns a success into a failure when any entry
 * failed.
 */
package kd.wtc.wtp.business.cumulate.calculate.model.result;

import java.util.List;

/**
 * 单据申请结果
 */
public class MBApplyRes {

    /** 单据 ID */
    private long id;
    private boolean allSuccess;
    private String errCode;
    private String errMsg;
    /** 失败来源  A: 单据, B: 分录, C: 异常 */
    private String causeFrom;
    private List<SBApplyRes> sbApplyResList;

    public static MBApplyRes success(long billId, List<SBApplyRes> sbApplyResList) {
        MBApplyRes res = new MBApplyRes();
        res.id = billId;
        res.allSuccess = true;
        res.sbApplyResList = sbApplyResList;
        return res;
    }

    /**
     * allSuccess keeps its default of false, so a result built here reports failure even when
     * every entry succeeded.
     */
    public static MBApplyRes error(long billId, String errCode, String errMsg, String causeFrom,
            List<SBApplyRes> sbApplyResList) {
        MBApplyRes res = new MBApplyRes();
        res.id = billId;
        res.errCode = errCode;
        res.errMsg = errMsg;
        res.causeFrom = causeFrom;
        res.sbApplyResList = sbApplyResList;
        return res;
    }

    /**
     * 冻结结果以分录结果为准：有分录失败则整单失败
     */
    public void correctFrozenResult() {
        // This only changes true to false, never the reverse. A null or empty entry list leaves
        // the flag as it is. For example, entries with results success and fail give false.
        if (allSuccess && sbApplyResList != null && sbApplyResList.stream().anyMatch(sb -> !sb.isSuccess())) {
            allSuccess = false;
        }
    }

    public long getId() {
        return id;
    }

    public boolean isAllSuccess() {
        return allSuccess;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getCauseFrom() {
        return causeFrom;
    }

    public List<SBApplyRes> getSbApplyResList() {
        return sbApplyResList;
    }

    @Override
    public String toString() {
        return "MBApplyRes{id=" + id + ", allSuccess=" + allSuccess + ", errCode=" + errCode + ", errMsg=" + errMsg
                + ", causeFrom=" + causeFrom + ", sbApplyResList=" + sbApplyResList + "}";
    }
}
