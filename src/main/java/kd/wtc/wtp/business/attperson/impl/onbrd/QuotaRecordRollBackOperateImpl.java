/*
 * Sets up one onboarding rollback operation by passing 80 and "wtte_quotarecord" to the base
 * class, with no extra logic.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的定额记录
 */
public class QuotaRecordRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public QuotaRecordRollBackOperateImpl() {
        super(80, "wtte_quotarecord");
    }
}
