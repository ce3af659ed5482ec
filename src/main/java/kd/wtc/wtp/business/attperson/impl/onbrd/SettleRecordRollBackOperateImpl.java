/*
 * Sets up one onboarding rollback operation by passing 100 and "wtte_settlerecord" to the base
 * class, with no extra logic.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的结算记录
 */
public class SettleRecordRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public SettleRecordRollBackOperateImpl() {
        super(100, "wtte_settlerecord");
    }
}
