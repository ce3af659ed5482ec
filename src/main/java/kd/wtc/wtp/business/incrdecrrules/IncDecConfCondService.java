/*
 * Builds the condition and result texts of increase/decrease rule rows. Relation combos are shown
 * by their captions: result relations "1" increase and "2" decrease, condition relations ">",
 * ">=", "=", "<", "<=". Conditions are joined by the row's logic type: "1" all (and), "2" any
 * (or), otherwise the logic string, whose condition numbers are replaced by the conditions' texts.
 */
package kd.wtc.wtp.business.incrdecrrules;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * description: 增减规则条件与结果显示服务
 */
public class IncDecConfCondService {

    /**
     * Resource app name used by every ResManager.loadKDString lookup in this class.
     */
    private static final String APP = "wtc-wtp-business";

    /**
     * Each run of digits in a logic string is taken as one limit number, so in "12 或 3" the runs
     * are "12" and "3", never "1" and "2".
     */
    private static final Pattern LIMIT_NO = Pattern.compile("\\d+");

    /**
     * Single shared instance. Callers on many threads may reach the lazy fill in caption, which is
     * why comboCaptionMap is a ConcurrentHashMap.
     */
    private static final IncDecConfCondService INSTANCE = new IncDecConfCondService();

    /**
     * 下拉值与显示文本
     */
    private final Map<String, String> comboCaptionMap = new ConcurrentHashMap<>(16);

    public static IncDecConfCondService getInstance() {
        return INSTANCE;
    }

    /**
     * 按当前语言加载下拉显示文本
     */
    public void initComboData() {
        // Puts all seven captions in the current request's language. Calling it again overwrites
        // the same keys, so the map never grows beyond seven entries.
        comboCaptionMap.put("1", ResManager.loadKDString("增加", "IncDecConfCondService_0", APP));
        comboCaptionMap.put("2", ResManager.loadKDString("减少", "IncDecConfCondService_1", APP));
        comboCaptionMap.put(">", ResManager.loadKDString("大于", "IncDecConfCondService_2", APP));
        comboCaptionMap.put(">=", ResManager.loadKDString("大于等于", "IncDecConfCondService_3", APP));
        comboCaptionMap.put("=", ResManager.loadKDString("等于", "IncDecConfCondService_4", APP));
        comboCaptionMap.put("<", ResManager.loadKDString("小于", "IncDecConfCondService_5", APP));
        comboCaptionMap.put("<=", ResManager.loadKDString("小于等于", "IncDecConfCondService_6", APP));
    }

    /**
     * The map is filled only when it is empty. Its texts stay in the language of the call that
     * filled it until initComboData runs again.
     */
    private String caption(String value) {
        if (comboCaptionMap.isEmpty()) {
            initComboData();
        }
        // A null relation gives an empty caption. A value with no caption is shown as it stands,
        // e.g. "3" stays "3".
        return value == null ? "" : comboCaptionMap.getOrDefault(value, value);
    }

    /**
     * stripTrailingZeros alone would turn 100.00 into 1E+2; toPlainString turns that back into
     * "100", and 8.500 into "8.5". A null value gives "".
     */
    private static String valueStr(BigDecimal value) {
        return value == null ? "" : value.stripTrailingZeros().toPlainString();
    }

    /**
     * 一条结果：项目 关系 值
     */
    public String getOneResultStr(DynamicObject resultSubRow) {
        // A result sub row keeps its item, relation and value in resultitem, resultrel and
        // resultvalue.
        return resultShowOfTime(resultSubRow.getDynamicObject("resultitem"), resultSubRow.getString("resultrel"),
            resultSubRow.getBigDecimal("resultvalue"));
    }

    /**
     * 连续限制的结果：取分录行自身的项目、关系与值
     */
    public String resultShow(DynamicObject entryRow) {
        // The localized "连续" is put directly before the row's own result text, with no space
        // between them.
        return ResManager.loadKDString("连续", "IncDecConfCondService_7", APP) + resultShowOfTime(
            entryRow.getDynamicObject("curattitem"), entryRow.getString("indecrrel"), entryRow.getBigDecimal("indecrvalue"));
    }

    public String resultShowOfTime(DynamicObject attItem, String rel, BigDecimal value) {
        // Gives "name caption value", joined by single spaces. With item Late, relation ">=" and
        // value 2.50 the text is "Late" plus the ">=" caption plus "2.5". A missing item leaves
        // the text starting with a space.
        String name = attItem == null ? "" : attItem.getString("name");
        return String.format(Locale.ROOT, "%s %s %s", name, caption(rel), valueStr(value));
    }

    public String condShow(int regularTime) {
        // The localized template takes the hours through %s. Locale.ROOT keeps the formatting the
        // same whatever the user's locale.
        return String.format(Locale.ROOT, ResManager.loadKDString("规律班时长 %s", "IncDecConfCondService_8", APP), regularTime);
    }

    public String condShow(DynamicObjectCollection condSubRows, String logicStr, String logicType) {
        // With no condition rows, the shared "无" text is shown instead of any join.
        if (condSubRows == null || condSubRows.isEmpty()) {
            return IncDecConfKDStringHelper.empty();
        }
        // A later row with the same limit number replaces the earlier one here, but condStrList
        // still keeps every row in order.
        Map<String, String> limitNoToStr = new HashMap<>(condSubRows.size());
        List<String> condStrList = new ArrayList<>(condSubRows.size());
        for (DynamicObject row : condSubRows) {
            // A row with several attendance items lists their names joined by "、" before its
            // relation and value.
            String items = row.getDynamicObjectCollection("condattitem").stream()
                .map(item -> item.getString("fbasedataid.name")).collect(Collectors.joining("、"));
            String condStr = String.format(Locale.ROOT, "%s %s %s", items, caption(row.getString("condrel")),
                valueStr(row.getBigDecimal("condvalue")));
            limitNoToStr.put(row.getString("limitno"), condStr);
            condStrList.add(condStr);
        }
        // Type "1" joins with "且". Type "2", or an empty logic string, joins with "或", so a custom
        // logic type without a string still shows something.
        if (HRStringUtils.equals("1", logicType)) {
            return String.join(ResManager.loadKDString(" 且 ", "IncDecConfCondService_9", APP), condStrList);
        }
        if (HRStringUtils.equals("2", logicType) || HRStringUtils.isEmpty(logicStr)) {
            return String.join(ResManager.loadKDString(" 或 ", "IncDecConfCondService_10", APP), condStrList);
        }
        // Each number in the logic string is replaced by that row's text, and numbers with no row
        // stay as they are. For "1 或 2", with rows 1 "A > 3" and 2 "B < 1", the result is "A 大于 3
        // 或 B 小于 1" in captions.
        Matcher matcher = LIMIT_NO.matcher(logicStr);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement is needed because a text containing $ or \ would otherwise be read
            // as a group reference. Replaced texts go to sb and are not scanned again.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(limitNoToStr.getOrDefault(matcher.group(), matcher.group())));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
