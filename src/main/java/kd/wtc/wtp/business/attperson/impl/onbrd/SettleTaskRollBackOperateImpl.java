/*
 * Sets up one onboarding rollback operation by passing 110 and "wtte_settletask" to the base
 * class, with no extra logic.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的结算任务明细
 */
public class SettleTaskRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public SettleTaskRollBackOperateImpl() {
        super(110, "wtte_settletask");
    }
}
