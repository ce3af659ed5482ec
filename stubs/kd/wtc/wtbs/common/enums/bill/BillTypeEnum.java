// Stand-in of the platform enum: the attendance bill types, by bill entity and display name.
package kd.wtc.wtbs.common.enums.bill;

public enum BillTypeEnum {
    EVECTIONBILL("wtp_evectionbill", "出差"),
    OVERTIMEBILL("wtp_overtimebill", "加班"),
    VACATIONBILL("wtp_vacationbill", "休假"),
    VACATIONBILLBATCH("wtp_vacationbillbatch", "批量休假"),
    SUPPLEMENTBILL("wtp_supplementbill", "补签"),
    ADJUSTMENTBILL("wtp_adjustmentbill", "调班");

    private final String billEntity;
    private final String billName;

    BillTypeEnum(String billEntity, String billName) {
        this.billEntity = billEntity;
        this.billName = billName;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public String getBillName() {
        return billName;
    }
}
