// Stand-in of the platform class: a quota apply request, an operation on a list of bills.
package kd.wtc.wtbs.common.deduction;

import java.io.Serializable;
import java.util.List;

public class QTApplyReq implements Serializable {
    private static final long serialVersionUID = 1L;
    private String operateType;
    private List<BillApply> billApplyList;

    public QTApplyReq(String operateType, List<BillApply> billApplyList) {
        this.operateType = operateType;
        this.billApplyList = billApplyList;
    }

    public String getOperateType() {
        return operateType;
    }

    public List<BillApply> getBillApplyList() {
        return billApplyList;
    }
}
