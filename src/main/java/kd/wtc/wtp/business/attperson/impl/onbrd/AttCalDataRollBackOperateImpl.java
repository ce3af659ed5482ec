/*
 * Sets up one onboarding rollback operation by passing 30 and "wtte_attcaldata" to the base class.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的核算结果
 */
public class AttCalDataRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public AttCalDataRollBackOperateImpl() {
        super(30, "wtte_attcaldata");
    }
}
