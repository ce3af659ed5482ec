/*
 * Sets up one onboarding rollback operation by passing 270 and "wtam_otbill" to the base class.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的加班单
 */
public class OtBillRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public OtBillRollBackOperateImpl() {
        super(270, "wtam_otbill");
    }
}
