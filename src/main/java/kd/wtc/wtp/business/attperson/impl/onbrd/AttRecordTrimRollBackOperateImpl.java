/*
 * Sets up one onboarding rollback operation by passing 70 and "wtte_attrecordtrim" to the base
 * class, with no extra logic.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的考勤记录整理数据
 */
public class AttRecordTrimRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public AttRecordTrimRollBackOperateImpl() {
        super(70, "wtte_attrecordtrim");
    }
}
