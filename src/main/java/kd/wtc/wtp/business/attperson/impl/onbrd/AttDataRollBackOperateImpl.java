/*
 * Sets up one onboarding rollback operation by passing 40 and "wtte_attdata" to the base class.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的考勤数据
 */
public class AttDataRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public AttDataRollBackOperateImpl() {
        super(40, "wtte_attdata");
    }
}
