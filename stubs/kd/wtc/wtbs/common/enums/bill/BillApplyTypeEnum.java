// Stand-in of the platform enum: who applied for a bill.
package kd.wtc.wtbs.common.enums.bill;

public enum BillApplyTypeEnum {
    OTHER
}
