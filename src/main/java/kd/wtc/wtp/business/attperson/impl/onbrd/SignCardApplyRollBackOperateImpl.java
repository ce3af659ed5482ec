/*
 * Sets up one onboarding rollback operation by passing 250 and "wtam_signcardapply" to the base
 * class, with no extra logic.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的打卡申请
 */
public class SignCardApplyRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public SignCardApplyRollBackOperateImpl() {
        super(250, "wtam_signcardapply");
    }
}
