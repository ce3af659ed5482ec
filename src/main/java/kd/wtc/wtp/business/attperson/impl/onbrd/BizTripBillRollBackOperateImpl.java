/*
 * Sets up one onboarding rollback operation by passing 260 and "wtam_biztripbill" to the base
 * class, with no extra logic.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的出差单
 */
public class BizTripBillRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public BizTripBillRollBackOperateImpl() {
        super(260, "wtam_biztripbill");
    }
}
