/*
 * Sets up one onboarding rollback operation by passing 230 and "wtam_signcard" to the base class.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的原始卡
 */
public class SignCardRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public SignCardRollBackOperateImpl() {
        super(230, "wtam_signcard");
    }
}
