/*
 * Supplies the localized texts that validate period deadline rules: the required fields, deleting
 * a period scheme that a rule references, and the two bounds on a period's deadline. periodName
 * fills the quoted {0}.
 */
package kd.wtc.wtp.common.kdstring;

import kd.bos.dataentity.resource.ResManager;

/**
 * 期末规则多语言文本
 */
public class PeriodDeadLineRuleKDString {
    private static final String PROJECT = "wtc-wtp-business";

    public static String getPeriodNeedFillKDString() {
        return ResManager.loadKDString("请填写期间方案、浮动值、单位和浮动时间。", "PeriodDeadLineRuleKDString_0", PROJECT);
    }

    public static String getPeriodDelKDString() {
        return ResManager.loadKDString("期间方案已被期末规则引用，无法删除。", "PeriodDeadLineRuleKDString_1", PROJECT);
    }

    /**
     * Upper bound: a period's deadline may not be later than the next period's deadline.
     */
    public static String geNextEndDateKDString(String periodName) {
        return ResManager.loadKDString("期间“{0}”的截止日期不能晚于下一期间的截止日期。", "PeriodDeadLineRuleKDString_2", PROJECT, periodName);
    }

    /**
     * Lower bound: a period's deadline may not be earlier than that period's own end date.
     */
    public static String geCurEndDateKDString(String periodName) {
        return ResManager.loadKDString("期间“{0}”的截止日期不能早于该期间的结束日期。", "PeriodDeadLineRuleKDString_3", PROJECT, periodName);
    }
}
