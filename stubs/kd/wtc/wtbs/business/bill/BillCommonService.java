// Stand-in of the platform class: builds the list of a bill type, limited to the given files, bills and dates.
package kd.wtc.wtbs.business.bill;

import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.wtc.wtbs.common.bill.OpenBillListParam;

public class BillCommonService {
    public static ListShowParameter openBillList(OpenBillListParam param) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(param.getBillType().getBillEntity());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("attFileBoIds", param.getAttFileBoIds());
        parameter.setCustomParam("applyType", param.getApplyType().name());
        parameter.setCustomParam("billNos", param.getInitBillNo());
        parameter.setCustomParam("startDate", param.getStartDate());
        parameter.setCustomParam("endDate", param.getEndDate());
        parameter.setCustomParam("openSource", param.getOpenSource());
        parameter.setCustomParam("checkRightAppId", param.getCheckRightAppId());
        parameter.setCustomParam("limitedBillStatus", param.isLimitedBillStatus());
        return parameter;
    }
}
