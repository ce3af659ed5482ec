/*
 * Localized texts of the exception configuration form: check messages shown as tips, words used
 * in the rule and result texts, and format templates (String.format with Locale.ROOT).
 */
package kd.wtc.wtp.business.ex.helper;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;

/**
 * description: 异常配置多语言文本
 */
public class ExKDStringHelper {

    /**
     * Resource project key shared by every lookup below; each text is found by this key together
     * with its own key, ExKDStringHelper_0 through ExKDStringHelper_28.
     */
    private static final String APP = "wtc-wtp-business";

    private ExKDStringHelper() {
    }

    /**
     * Each method calls ResManager.loadKDString every time and caches nothing, so the returned
     * text follows the language in effect at that call.
     */
    public static String noConditionError() {
        return ResManager.loadKDString("时长区间存在重叠，请修改。", "ExKDStringHelper_0", APP);
    }

    /**
     * Returns a template with one %s for the card scheme name; the caller fills it, for example
     * with String.format.
     */
    public static String noConditionWithCardError() {
        return ResManager.loadKDString("打卡方案【%s】的时长区间存在重叠，请修改。", "ExKDStringHelper_1", APP);
    }

    public static String conditionError() {
        return ResManager.loadKDString("条件不限的时长区间存在重叠，请修改。", "ExKDStringHelper_2", APP);
    }

    public static String conditionWithCardError() {
        return ResManager.loadKDString("打卡方案【%s】中条件不限的时长区间存在重叠，请修改。", "ExKDStringHelper_3", APP);
    }

    public static String oneDataError() {
        return ResManager.loadKDString("非阶梯规则只能配置一条数据。", "ExKDStringHelper_4", APP);
    }

    public static String conditionCheckError() {
        return ResManager.loadKDString("请填写时长。", "ExKDStringHelper_5", APP);
    }

    public static String oneDataWithConditionError() {
        return ResManager.loadKDString("存在条件不限的数据时只能配置一条数据。", "ExKDStringHelper_6", APP);
    }

    public static String checkMinuteTimeValue() {
        // The range messages only return text; no value is checked in this class.
        return ResManager.loadKDString("指定值单位为分钟时，取值范围为1~1440。", "ExKDStringHelper_7", APP);
    }

    public static String checkHourTimeValue() {
        return ResManager.loadKDString("指定值单位为小时时，取值范围为1~24。", "ExKDStringHelper_8", APP);
    }

    public static String checkDayTimeValue() {
        return ResManager.loadKDString("指定值单位为天时，取值须大于0且不大于1。", "ExKDStringHelper_9", APP);
    }

    public static String compareValue() {
        return ResManager.loadKDString("时长下限须小于时长上限。", "ExKDStringHelper_10", APP);
    }

    public static String appointError() {
        return ResManager.loadKDString("指定值不能为负数。", "ExKDStringHelper_11", APP);
    }

    public static String orgItemCheck() {
        return ResManager.loadKDString("请选择原始项目。", "ExKDStringHelper_12", APP);
    }

    public static String gradeError() {
        return ResManager.loadKDString("条件不能分组，请修改。", "ExKDStringHelper_13", APP);
    }

    public static String getGreaterEqualStr() {
        return ResManager.loadKDString("大于等于", "ExKDStringHelper_14", APP);
    }

    public static String getGreaterStr() {
        return ResManager.loadKDString("大于", "ExKDStringHelper_15", APP);
    }

    public static String getLessStr() {
        return ResManager.loadKDString("小于", "ExKDStringHelper_16", APP);
    }

    public static String getLessEqualStr() {
        return ResManager.loadKDString("小于等于", "ExKDStringHelper_17", APP);
    }

    public static String getMinuteStr() {
        return ResManager.loadKDString("分钟", "ExKDStringHelper_18", APP);
    }

    public static String getSecondStr() {
        return ResManager.loadKDString("秒", "ExKDStringHelper_19", APP);
    }

    public static String getHourStr() {
        return ResManager.loadKDString("小时", "ExKDStringHelper_20", APP);
    }

    public static String getDayStr() {
        return ResManager.loadKDString("天", "ExKDStringHelper_21", APP);
    }

    /**
     * 无上限的规则：项目 关系 值 单位
     */
    public static String showRuleNotMaxValue(String name, String rel, int value, String unit) {
        // The only method here that formats its own template; with Locale.ROOT the int value
        // prints as plain digits, so with the default text name "A", rel "B", value 30 and unit
        // "C" give "A B 30 C".
        return String.format(Locale.ROOT, ResManager.loadKDString("%1$s %2$s %3$s %4$s", "ExKDStringHelper_22", APP),
            name, rel, value, unit);
    }

    /**
     * 项目 关系 下限 单位 且 关系 上限 单位
     */
    public static String getStepRuleStr() {
        // Takes seven positional arguments in the order of the Javadoc and is formatted by the
        // caller; because each is indexed (%1$s to %7$s), a translation may reorder them.
        return ResManager.loadKDString("%1$s %2$s %3$s %4$s 且 %5$s %6$s %7$s", "ExKDStringHelper_23", APP);
    }

    /**
     * 取整规则、结果项目
     */
    public static String getNoStepResultStr() {
        return ResManager.loadKDString("按取整规则【%1$s】取原始时长计入%2$s", "ExKDStringHelper_24", APP);
    }

    public static String getStepResultAStr() {
        // Same default text as getNoStepResultNotRoundRuleStr but a different key, so the two can
        // be translated apart.
        return ResManager.loadKDString("取原始时长计入%1$s", "ExKDStringHelper_25", APP);
    }

    /**
     * 取整规则、结果项目、指定值、单位
     */
    public static String getRoundFixV2() {
        // In %3$s%4$s the value and unit are joined with no space, so value 30 and unit 分钟 give
        // 30分钟 in the default text.
        return ResManager.loadKDString("按取整规则【%1$s】计入%2$s %3$s%4$s", "ExKDStringHelper_26", APP);
    }

    /**
     * 结果项目、指定值、单位
     */
    public static String getStepResultBStr() {
        return ResManager.loadKDString("计入%1$s %2$s%3$s", "ExKDStringHelper_27", APP);
    }

    public static String getNoStepResultNotRoundRuleStr() {
        return ResManager.loadKDString("取原始时长计入%1$s", "ExKDStringHelper_28", APP);
    }
}
