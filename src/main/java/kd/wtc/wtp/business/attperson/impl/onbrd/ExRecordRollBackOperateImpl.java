/*
 * Sets up one onboarding rollback operation by passing 50 and "wtte_exrecord" to the base class.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的异常记录
 */
public class ExRecordRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public ExRecordRollBackOperateImpl() {
        super(50, "wtte_exrecord");
    }
}
