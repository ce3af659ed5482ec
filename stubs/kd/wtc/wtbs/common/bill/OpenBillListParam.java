// Stand-in of the platform class: what bill list to open, for which files, bills and dates.
package kd.wtc.wtbs.common.bill;

import java.util.Date;
import java.util.List;

import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;

public class OpenBillListParam implements java.io.Serializable {
    private final BillTypeEnum billType;
    private final BillApplyTypeEnum applyType;
    private final List<Long> attFileBoIds;
    private List<String> initBillNo;
    private Date startDate;
    private Date endDate;
    private String openSource;
    private String checkRightAppId;
    private boolean limitedBillStatus = true;

    public OpenBillListParam(BillTypeEnum billType, BillApplyTypeEnum applyType, List<Long> attFileBoIds) {
        this.billType = billType;
        this.applyType = applyType;
        this.attFileBoIds = attFileBoIds;
    }

    public BillTypeEnum getBillType() {
        return billType;
    }

    public BillApplyTypeEnum getApplyType() {
        return applyType;
    }

    public List<Long> getAttFileBoIds() {
        return attFileBoIds;
    }

    public List<String> getInitBillNo() {
        return initBillNo;
    }

    public void setInitBillNo(List<String> initBillNo) {
        this.initBillNo = initBillNo;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getOpenSource() {
        return openSource;
    }

    public void setOpenSource(String openSource) {
        this.openSource = openSource;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }

    public boolean isLimitedBillStatus() {
        return limitedBillStatus;
    }

    public void setLimitedBillStatus(boolean limitedBillStatus) {
        this.limitedBillStatus = limitedBillStatus;
    }
}
