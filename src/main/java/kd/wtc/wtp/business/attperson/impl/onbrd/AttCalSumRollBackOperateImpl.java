/*
 * Sets up one onboarding rollback operation by passing 10 and "wtte_attcalsum" to the base class.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的核算汇总结果
 */
public class AttCalSumRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public AttCalSumRollBackOperateImpl() {
        super(10, "wtte_attcalsum");
    }
}
