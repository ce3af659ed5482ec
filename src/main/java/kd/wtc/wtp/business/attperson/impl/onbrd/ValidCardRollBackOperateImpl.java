/*
 * Sets up one onboarding rollback operation by passing 220 and "wtam_validcard" to the base class.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的有效卡
 */
public class ValidCardRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public ValidCardRollBackOperateImpl() {
        super(220, "wtam_validcard");
    }
}
