/*
 * Localized texts of the increase/decrease rule form: check messages and the condition text of a
 * row without a regular-time condition.
 */
package kd.wtc.wtp.business.incrdecrrules;

import kd.bos.dataentity.resource.ResManager;

/**
 * description: 增减规则多语言文本
 */
public class IncDecConfKDStringHelper {

    /**
     * Resource app name passed with each text key of this class.
     */
    private static final String APP = "wtc-wtp-business";

    /**
     * Holds only static texts, so it is never instantiated.
     */
    private IncDecConfKDStringHelper() {
    }

    public static String createOrg() {
        return ResManager.loadKDString("请先选择创建组织。", "IncDecConfKDStringHelper_0", APP);
    }

    /**
     * The limit of 10 rules appears only in this message text.
     */
    public static String resultMax() {
        return ResManager.loadKDString("最多只能配置10条规则。", "IncDecConfKDStringHelper_1", APP);
    }

    public static String condMax() {
        return ResManager.loadKDString("条件最多只能配置10个。", "IncDecConfKDStringHelper_2", APP);
    }

    /**
     * A prefix; the caller appends the details of the faulty condition.
     */
    public static String rangeDateError() {
        return ResManager.loadKDString("条件配置有误：", "IncDecConfKDStringHelper_3", APP);
    }

    /**
     * Shown by IncDecConfCondService.condShow when a row has no condition sub rows.
     */
    public static String empty() {
        return ResManager.loadKDString("无", "IncDecConfKDStringHelper_4", APP);
    }

    public static String emptyEntry() {
        return ResManager.loadKDString("请至少配置一条规则。", "IncDecConfKDStringHelper_5", APP);
    }

    public static String regularTime() {
        return ResManager.loadKDString("规律班时长不能为负数。", "IncDecConfKDStringHelper_6", APP);
    }

    public static String item() {
        return ResManager.loadKDString("请选择增减项目。", "IncDecConfKDStringHelper_7", APP);
    }

    /**
     * {0} is replaced by the item name given, so each message names the item whose start date is
     * after its effective date.
     */
    public static String itemBsEd(String itemName) {
        return ResManager.loadKDString("项目【{0}】的起算日期晚于生效日期，请修改。", "IncDecConfKDStringHelper_8", APP, itemName);
    }

    public static String indecRel() {
        return ResManager.loadKDString("请选择增减关系。", "IncDecConfKDStringHelper_9", APP);
    }

    public static String value() {
        return ResManager.loadKDString("请填写增减值。", "IncDecConfKDStringHelper_10", APP);
    }

    /**
     * The bounds are written into the text itself and are not computed from any field.
     */
    public static String incrDecrValue() {
        return ResManager.loadKDString("增减值须大于0且不大于9999999999.99。", "IncDecConfKDStringHelper_11", APP);
    }
}
