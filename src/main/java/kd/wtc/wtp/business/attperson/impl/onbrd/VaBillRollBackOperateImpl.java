/*
 * Sets up one onboarding rollback operation by passing 280 and "wtam_vabill" to the base class.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的休假单
 */
public class VaBillRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public VaBillRollBackOperateImpl() {
        super(280, "wtam_vabill");
    }
}
