/*
 * Sets up one onboarding rollback operation by passing 300 and "wtp_roster" to the base class.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的排班
 */
public class RosterRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public RosterRollBackOperateImpl() {
        super(300, "wtp_roster");
    }
}
