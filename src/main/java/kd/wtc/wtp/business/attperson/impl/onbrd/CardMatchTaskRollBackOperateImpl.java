/*
 * Sets up one onboarding rollback operation by passing 200 and "wtam_cardmatchtask" to the base
 * class, with no extra logic.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

/**
 * 入职回滚：删除考勤人员的取卡任务明细
 */
public class CardMatchTaskRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public CardMatchTaskRollBackOperateImpl() {
        super(200, "wtam_cardmatchtask");
    }
}
