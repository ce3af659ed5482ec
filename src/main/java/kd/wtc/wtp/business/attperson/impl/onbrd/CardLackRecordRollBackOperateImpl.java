/*
 * Sets up one onboarding rollback operation by passing 210 and "wtam_cardlackrecord" to the base
 * class, with no extra logic.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的缺卡记录
 */
public class CardLackRecordRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public CardLackRecordRollBackOperateImpl() {
        super(210, "wtam_cardlackrecord");
    }
}
