// Stand-in of the platform class: the result of a quota apply request for one bill.
package kd.wtc.wtbs.common.deduction;

import java.io.Serializable;
import java.util.List;

public class QTApplyResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private String frozenResult;
    private String errCode;
    private String errMsg;
    private String causeFrom;
    private List<QTBillApplyResult> qtBillApplyResList;

    public void setId(long id) {
        this.id = id;
    }

    public String getFrozenResult() {
        return frozenResult;
    }

    public void setFrozenResult(String frozenResult) {
        this.frozenResult = frozenResult;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setCauseFrom(String causeFrom) {
        this.causeFrom = causeFrom;
    }

    public List<QTBillApplyResult> getQtBillApplyResList() {
        return qtBillApplyResList;
    }

    public void setQtBillApplyResList(List<QTBillApplyResult> qtBillApplyResList) {
        this.qtBillApplyResList = qtBillApplyResList;
    }
}
