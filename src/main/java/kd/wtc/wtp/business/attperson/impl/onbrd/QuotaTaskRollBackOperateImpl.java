/*
 * Sets up one onboarding rollback operation by passing 90 and "wtte_quotatask" to the base class.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的定额生成任务明细
 */
public class QuotaTaskRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public QuotaTaskRollBackOperateImpl() {
        super(90, "wtte_quotatask");
    }
}
