/*
 * Sets up one onboarding rollback operation by passing 60 and "wtte_attrecordcountmsg" to the base
 * class, with no logic of its own.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的考勤记录统计消息
 */
public class AttRecordCountMsgRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public AttRecordCountMsgRollBackOperateImpl() {
        super(60, "wtte_attrecordcountmsg");
    }
}
