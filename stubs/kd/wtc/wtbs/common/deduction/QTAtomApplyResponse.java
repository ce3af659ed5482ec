// Stand-in of the platform class: the result of an atomic quota apply, success or one error.
package kd.wtc.wtbs.common.deduction;

import java.io.Serializable;

public class QTAtomApplyResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean success;
    private final String errCode;
    private final String errMsg;
    private final BillApply errBill;

    private QTAtomApplyResponse(boolean success, String errCode, String errMsg, BillApply errBill) {
        this.success = success;
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.errBill = errBill;
    }

    public static QTAtomApplyResponse success() {
        return new QTAtomApplyResponse(true, null, null, null);
    }

    public static QTAtomApplyResponse error(String errCode, String errMsg, BillApply errBill) {
        return new QTAtomApplyResponse(false, errCode, errMsg, errBill);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrCode() {
        return errCode;
    }

    public BillApply getErrBill() {
        return errBill;
    }
}
