/*
 * Sets up one onboarding rollback operation by passing 320 and "wtp_perattperiod" to the base
 * class, with no extra logic.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的人员考勤期间
 */
public class PersonPeriodRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public PersonPeriodRollBackOperateImpl() {
        super(320, "wtp_perattperiod");
    }
}
