/*
 * Sets up one onboarding rollback operation by passing 20 and "wtte_attcaldetail" to the base
 * class.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的核算明细结果
 */
public class AttCalDetailRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public AttCalDetailRollBackOperateImpl() {
        super(20, "wtte_attcaldetail");
    }
}
