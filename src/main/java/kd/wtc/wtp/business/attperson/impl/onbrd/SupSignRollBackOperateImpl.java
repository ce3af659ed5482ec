/*
 * Sets up one onboarding rollback operation by passing 240 and "wtam_supsignbill" to the base
 * class.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的补签单
 */
public class SupSignRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public SupSignRollBackOperateImpl() {
        super(240, "wtam_supsignbill");
    }
}
