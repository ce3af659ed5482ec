/*
 * Sets up one onboarding rollback operation by passing 330 and "wtp_attfilebase" to the base
 * class.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的考勤档案
 */
public class AttFileRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public AttFileRollBackOperateImpl() {
        super(330, "wtp_attfilebase");
    }
}
