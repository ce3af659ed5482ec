// Stand-in of the platform class: the result of a quota apply request for one bill entry.
package kd.wtc.wtbs.common.deduction;

import java.io.Serializable;
import java.util.Map;

public class QTBillApplyResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private long entryId;
    private boolean success;
    private String resultMsg;
    private String errCode;
    private Map<String, Object> retData;

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public void setRetData(Map<String, Object> retData) {
        this.retData = retData;
    }
}
