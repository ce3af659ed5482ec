/*
 * Sets up one onboarding rollback operation by passing 340, "wtp_attendperson" and the extra
 * argument "id" to the base class.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员本身
 */
public class AttPersonRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public AttPersonRollBackOperateImpl() {
        super(340, "wtp_attendperson", "id");
    }
}
