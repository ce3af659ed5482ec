/*
 * Validates and describes the rows of an exception configuration entry shown in a form. It sorts
 * an exception attribute id into categories A, B and C, builds numbered action ids that tie a row
 * to its popup and parses them back, checks entry rows before they are confirmed or saved, and
 * formats readable rule and result text for a row. dataCheckCategoryA picks among
 * checkNoConditionAndNotStep, checkCount, dataCheckCategoryB and sectionCheck, depending on
 * whether the rule is stepped and whether condition configuration is shown. Each check stops at
 * the first failing row, shows a tip on the given view and returns false. The only shared state is
 * the constant id set.
 */
package kd.wtc.wtp.business.ex;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.predata.wtbd.PreDataExAttribute;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtp.business.ex.helper.ExKDStringHelper;
import kd.wtc.wtp.common.ex.rule.vo.ExEntryEntityAttItemVo;

/**
 * All members are static. The private constructor throws so that no instance can be created.
 */
public class ExConfigService {

    /**
     * Prefixes for action ids; the row index is appended as decimal digits. The abs prefix does
     * not begin with ACTIONID, so entryIndex returns -1 for abs ids instead of misreading them.
     */
    private static final String ACTIONID = "exconfigentryaction";
    private static final String ABS_ACTIONID = "absexconfigentryaction";
    private static final String EDIT_ACTIONID = "editexconfiguredetail";
    /**
     * Attribute ids that are not category A: 0, which getExAttributeId returns when no attribute
     * is set, plus the category B and category C ids.
     */
    private static final Set<Long> NO_CATEGORYA_EX = Sets.newHashSetWithExpectedSize(4);

    static {
        NO_CATEGORYA_EX.add(0L);
        NO_CATEGORYA_EX.add(PreDataExAttribute.PD_1050_S);
        NO_CATEGORYA_EX.add(PreDataExAttribute.PD_1060_S);
        NO_CATEGORYA_EX.add(PreDataExAttribute.PD_1030_S);
    }

    private ExConfigService(){
        throw new IllegalStateException("Utility class");
    }

    /**
     * Everything outside NO_CATEGORYA_EX counts as category A, so an unset attribute (0) is never
     * A.
     */
    public static boolean isCategoryA(Long ex) {
        return !NO_CATEGORYA_EX.contains(ex);
    }

    public static boolean isCategoryB(Long ex) {
        return Objects.equals(PreDataExAttribute.PD_1050_S, ex) || Objects.equals(PreDataExAttribute.PD_1060_S, ex);
    }

    public static boolean isCategoryC(Long ex) {
        return Objects.equals(ex, PreDataExAttribute.PD_1030_S);
    }

    /**
     * Example: index 3 gives "editexconfiguredetail3", and editEntryIndex turns that back into 3.
     */
    public static String getEditActionId(int idx) {
        return EDIT_ACTIONID + idx;
    }

    public static int editEntryIndex(String actionId) {
        // Unlike entryIndex, this does not test for null. Any other prefix gives -1, and a suffix
        // that is not an integer throws NumberFormatException.
        if (actionId.startsWith(EDIT_ACTIONID)) {
            return Integer.parseInt(actionId.substring(EDIT_ACTIONID.length()));
        }
        return -1;
    }

    /**
     * Example: 2 gives "exconfigentryaction2", which entryIndex parses back to 2.
     */
    public static String getActionId(int idx) {
        return ACTIONID + idx;
    }

    /**
     * Example: 2 gives "absexconfigentryaction2", which entryAbsIndex parses back to 2.
     */
    public static String getAbsActionId(int idx) {
        return ABS_ACTIONID + idx;
    }

    /**
     * 得到分录实际行号，必须是规则中的行号
     */
    public static int entryIndex(String actionId) {
        // Example: "exconfigentryaction12" gives 12, while null or another prefix gives -1.
        if (actionId != null && actionId.startsWith(ACTIONID)) {
            return Integer.parseInt(actionId.substring(ACTIONID.length()));
        }
        return -1;
    }

    public static int entryAbsIndex(String actionId) {
        // Example: "absexconfigentryaction5" gives 5, while null or another prefix gives -1.
        if (actionId != null && actionId.startsWith(ABS_ACTIONID)) {
            return Integer.parseInt(actionId.substring(ABS_ACTIONID.length()));
        }
        return -1;
    }

    public static long getExAttributeId(IDataModel dataModel) {
        DynamicObject exAttribute = dataModel.getDataEntity().getDynamicObject("exattribute");
        // 0 stands for "no attribute selected", and 0 is excluded from category A.
        return exAttribute != null ? exAttribute.getLong("id") : 0L;
    }
    
    public static boolean dataCheckCategoryA(IFormView view, DynamicObjectCollection entryData,boolean isStep, boolean isBeforeSave,String punchCardName) {
        //拿到确认配置弹窗中条件配置是否存在
        boolean showCondition = ExConditionFilterService.showCondition();
        // Four cases. No step and no condition: single-row check. Step without condition: stepped
        // category B check with the no-condition message. Condition without step: checkCount. Step
        // with condition: sectionCheck, with isNeed set so overlap checking depends on the
        // condition rows.
        if(!isStep && !showCondition){
            //如果既不是阶梯规则也没有条件配置，执行第一个校验方法
            return checkNoConditionAndNotStep(view,entryData,isBeforeSave);
        }else if(isStep && !showCondition){
            //如果是阶梯规则，但是没有条件配置，则进行时间段校验
            //存在打卡方案名称时，提示语中带上打卡方案名称
            String errorMsg;
            if(punchCardName == null){
                errorMsg = ExKDStringHelper.noConditionError();
            }else{
                // Locale.ROOT keeps formatting independent of the server locale; the punch card
                // name fills the message template.
                errorMsg = String.format(Locale.ROOT,ExKDStringHelper.noConditionWithCardError(),punchCardName);
            }
            return dataCheckCategoryB(view,entryData,true,isBeforeSave,errorMsg);
        }else if(!isStep){
            //存在条件配置，但不是阶梯规则
            return checkCount(view, entryData, isBeforeSave);
        }else{
            String errorMsg;
            if (punchCardName == null) {
                errorMsg = ExKDStringHelper.conditionError();
            }else{
                errorMsg = String.format(Locale.ROOT,ExKDStringHelper.conditionWithCardError(),punchCardName);
            }
            //存在条件，且存在阶梯规则
            //分录中(打卡项)能唯一确定打卡时间段
            return sectionCheck(view, true, entryData, isBeforeSave,errorMsg);
        }
    }

    /**
     * A类规则，不是阶梯规则且没有条件配置时的校验：最多一条分录，保存前分录的值不能为空
     */
    private static boolean checkNoConditionAndNotStep(IFormView view, DynamicObjectCollection entryData, boolean isBeforeSave) {
        // A null collection passes, because there is nothing to check.
        if(entryData == null){
            return true;
        }
        // More than one row is rejected before any values are read.
        if(entryData.size() > 1){
            view.showTipNotification(ExKDStringHelper.oneDataError());
            return false;
        }
        for (DynamicObject dy:entryData) {
            Object culValue = dy.get("culvalue");
            // A missing value only fails when saving; it is tolerated during earlier checks.
            if(culValue == null && isBeforeSave){
                view.showTipNotification(ExKDStringHelper.conditionCheckError());
                return false;
            }
        }
        return true;
    }

    /**
     * 存在条件配置但不是阶梯规则时的校验：保存前分录的值不能为空，存在条件不限时只能有一条分录
     */
    private static boolean checkCount(IFormView view, DynamicObjectCollection entryData,  boolean isBeforeSave) {
        // Set when any row displays the localized "unlimited" condition text, compared as the
        // shown string rather than a code.
        boolean haveUnLimit = false;
        for (DynamicObject dy:entryData) {
            String conditionShow = dy.getString("conditionfiltershow");
            if (HRStringUtils.equals(conditionShow,ExConditionFilterService.getUnLimitStr())) {
                // 本地化 条件不限
                haveUnLimit = true;
            }
            //如果点击确定保存按钮，则需要进行空值校验
            if(isBeforeSave){
                Object culValue = dy.get("culvalue");
                if(culValue == null){
                    view.showTipNotification(ExKDStringHelper.conditionCheckError());
                    return false;
                }
            }
        }
        //分录数大于1并且存在不限制条件
        if (haveUnLimit && entryData.size() > 1) {
            view.showTipNotification(ExKDStringHelper.oneDataWithConditionError());
            return false;
        }
        return true;
    }

    /**
     * B类规则
     */
    public static boolean dataCheckCategoryB(IFormView view, DynamicObjectCollection entryData,boolean isStep, boolean isBeforeSave,String errorMsg) {
        // Without steps, ranges are not compared; only empty values are checked, and only on save.
        if(!isStep){
            //如果没有阶梯规则，点击确定保存按钮时需要进行空值校验
            if(isBeforeSave){
                for (DynamicObject curDy:entryData) {
                    Object culValue = curDy.get("culvalue");
                    if(culValue == null){
                        view.showTipNotification(ExKDStringHelper.conditionCheckError());
                        return false;
                    }
                }
            }
            return true;
        }
        // isNeed is false here, so every row is collected and compared with all earlier rows.
        return sectionCheck(view,false,entryData,isBeforeSave,errorMsg);
    }

    public static boolean sectionCheck(IFormView view, boolean isNeed,DynamicObjectCollection entryData,boolean isBeforeSave,String errorMsg) {
        //存在条件，且存在阶梯规则
        //分录中(打卡项)能唯一确定打卡时间段
        boolean add=false;
        // Rows are accumulated for overlap checking only if some row has the unlimited condition.
        // Otherwise the list stays empty, and checkAttItem always gets an empty list.
        if (isNeed) {
            for (DynamicObject dy:entryData) {
                String conditionShow = dy.getString("conditionfiltershow");
                boolean isUnLimit = HRStringUtils.equals(conditionShow,ExConditionFilterService.getUnLimitStr());
                if (isUnLimit) {
                    add = true;
                    break;
                }
            }
        }else{
            add = true;
        }
        // Rows accepted so far. Each new row's range is passed with this list to
        // ExCommonService.checkAttItem, and a false result shows errorMsg.
        List<ExEntryEntityAttItemVo> list = Lists.newArrayListWithExpectedSize(entryData.size());
        for (DynamicObject dy:entryData) {
            // Checks that the row's lower bound lies below its upper bound before it is compared
            // with the other rows.
            boolean checkValueResult = checkValue(view,dy,isBeforeSave);
            if(!checkValueResult){
                return false;
            }
            String are = dy.getString("are");
            BigDecimal curValue = dy.getBigDecimal("culvalue");
            String curUnit = dy.getString("culunit");
            String bre = dy.getString("bre");
            BigDecimal maxValue = dy.getBigDecimal("maxvalue");
            String maxUnit = dy.getString("maxunit");
            boolean isNull = curValue == null || maxValue == null;
            if (isBeforeSave && isNull) {
                view.showTipNotification(ExKDStringHelper.conditionCheckError());
                return false;
            }
            //按指定值取值时，校验指定值是否在对应单位的允许范围内
            if (isBeforeSave && Objects.equals(dy.get("dealmethod"), "B")) {
                String unit = dy.getString("appointunit");
                BigDecimal value = dy.getBigDecimal("appointvalue");
                if (Objects.equals(unit, "minute") && (value.compareTo(new BigDecimal(24 * 60)) > 0 || value.compareTo(new BigDecimal(1)) < 0)) {
                    view.showTipNotification(ExKDStringHelper.checkMinuteTimeValue());
                    return false;
                } else if (Objects.equals(unit, "hour") && (value.compareTo(new BigDecimal(24)) > 0 || value.compareTo(new BigDecimal(1)) < 0)) {
                    view.showTipNotification(ExKDStringHelper.checkHourTimeValue());
                    return false;
                } else if (Objects.equals(unit, "day") && (value.compareTo(new BigDecimal(1)) > 0 || value.compareTo(new BigDecimal(0)) <= 0)) {
                    view.showTipNotification(ExKDStringHelper.checkDayTimeValue());
                    return false;
                }
            }
            // The row's bounds are wrapped with id 0 so that ExCommonService can compare them.
            ExEntryEntityAttItemVo vo = new ExEntryEntityAttItemVo(0L,are,curValue,curUnit,bre,maxValue,maxUnit);
            boolean result = ExCommonService.checkAttItem(list,vo);
            if(!result){
                view.showTipNotification(errorMsg);
                return false;
            }
            // Adding after the check means a row is only compared with earlier rows, never with
            // itself.
            if(add){
                list.add(vo);
            }
        }
        return true;
    }


    public static boolean checkValue(IFormView view, DynamicObject curDy,boolean isBeforeSave) {
        // When not saving, empty values are not rejected here and go on to the comparison below.
        Object culValueObj = curDy.get("culvalue");
        Object maxValueObj = curDy.get("maxvalue");
        boolean isNull = culValueObj == null || maxValueObj == null;
        if (isBeforeSave && isNull) {
            view.showTipNotification(ExKDStringHelper.conditionCheckError());
            return false;
        }
        //当前需要将分的值转为秒
        int culValue = curDy.getInt("culvalue");
        String unit = curDy.getString("culunit");
        int maxValue = curDy.getInt("maxvalue");
        String maxUnit = curDy.getString("maxunit");
        // Any unit other than "second" is treated as minutes and scaled to seconds. Example: 2
        // minutes against 90 seconds becomes 120 against 90, which fails.
        culValue = "second".equals(unit) ? culValue : culValue * 60;
        maxValue = "second".equals(maxUnit) ? maxValue : maxValue * 60;
        // A closed range such as >= 60 and <= 60 describes a single point and is the one case
        // where equal bounds are allowed.
        boolean re = HRStringUtils.equals(">=",curDy.getString("are")) && HRStringUtils.equals("<=",curDy.getString("bre"));
        if(re && maxValue == culValue){
            return true;
        }
        // Equal or inverted bounds are rejected for every other pair of operators.
        if(maxValue <= culValue){
            view.showTipNotification(ExKDStringHelper.compareValue());
            return false;
        }
        return true;
    }

    public static boolean durationDataCheck(IFormView view) {
        //确定的阶梯规则校验
        DynamicObjectCollection entryData = view.getModel().getEntryEntity("entryentity");
        // Reads the entry from the view's own model. Rows with a dealmethod other than "B" never
        // read appointvalue, because the && stops first.
        for (DynamicObject curDy:entryData) {
            String dealMethod = curDy.getString("dealmethod");
            BigDecimal appointValue = curDy.getBigDecimal("appointvalue");
            if (HRStringUtils.equals("B",dealMethod) && appointValue.compareTo(BigDecimal.ZERO) < 0) {
                view.showTipNotification(ExKDStringHelper.appointError());
                return false;
            }
        }
        return true;
    }


    public static boolean durationDataCheck(IFormView view, IFormView subView) {

        //确定的阶梯规则校验
        DynamicObjectCollection entryData = subView.getModel().getEntryEntity("entryentity");
        for (DynamicObject curDy:entryData) {
            BigDecimal appointValue = curDy.getBigDecimal("appointvalue");
            String dealMethod = curDy.getString("dealmethod");
            if (HRStringUtils.equals("B",dealMethod) && appointValue.compareTo(BigDecimal.ZERO) < 0) {
                view.showTipNotification(ExKDStringHelper.appointError());
                return false;
            }
        }
        return true;
    }

    public static boolean checkOriginalItemShowTwo(IFormView view, IFormView dataView) {
        //确定按钮校验判定
        DynamicObject oriDy = dataView.getModel().getDataEntity().getDynamicObject("originalitemshowtwo");
        // The confirm button needs an original item on the data view's header; the message goes to
        // the calling view.
        if (oriDy == null) {
            view.showTipNotification(ExKDStringHelper.orgItemCheck());
            return false;
        }
        return true;
    }

    public static String getStepRuleStr(DynamicObject dy) {
        String dealType = dy.getString("dealtype");
        // Returns null for an empty dealtype and for "A", which means not stepped.
        if (HRStringUtils.isEmpty(dealType)) {
            return null;
        }
        boolean noStep = HRStringUtils.equals("A", dealType);
        if (noStep) {
            return null;
        }
        //获得原始项目名称
        DynamicObject originalItem = dy.getDynamicObject("originalitem");
        String name = originalItem.getString("name");
        String aRe;
        // Any operator other than ">=" is shown as ">"; any unit other than "minute" is shown as
        // seconds.
        if (HRStringUtils.equals(">=",dy.getString("are"))) {
            aRe = ExKDStringHelper.getGreaterEqualStr();
        } else {
            aRe = ExKDStringHelper.getGreaterStr();
        }
        int culValue = dy.getInt("culvalue");
        String culUnit;
        if (HRStringUtils.equals("minute", dy.getString("culunit"))) {
            culUnit = ExKDStringHelper.getMinuteStr();
        } else {
            culUnit = ExKDStringHelper.getSecondStr();
        }
        boolean isNull = maxValueIsNull(dy);
        // An empty or oversized upper bound uses the open-ended wording with the lower bound only.
        if(isNull){
            return ExKDStringHelper.showRuleNotMaxValue(name,aRe,culValue,culUnit);
        }
        String bre;
        // Only "<" is shown as less than; every other value is shown as less than or equal.
        if (HRStringUtils.equals("<",dy.getString("bre"))) {
            bre = ExKDStringHelper.getLessStr();
        } else {
            bre = ExKDStringHelper.getLessEqualStr();
        }
        int maxValue = dy.getInt("maxvalue");
        String maxUnit;
        if (HRStringUtils.equals("minute", dy.getString("maxunit"))) {
            maxUnit = ExKDStringHelper.getMinuteStr();
        } else {
            maxUnit = ExKDStringHelper.getSecondStr();
        }
        String format = ExKDStringHelper.getStepRuleStr();
        return String.format(Locale.ROOT, format, name, aRe, culValue, culUnit, bre, maxValue, maxUnit);
    }

    private static boolean maxValueIsNull(DynamicObject dy) {
        Object maxValueObj = dy.get("maxvalue");
        // An upper bound counts as absent when it is missing or larger than 86400. The raw number
        // is compared whatever maxunit is, so 86401 counts as open-ended and 86400 does not.
        if(maxValueObj == null){//没有值
            return true;
        }
        return dy.getInt("maxvalue") > 24 * 60 * 60 ;//是否大于一天
    }

    public static String getStepResultStr(DynamicObject dy) {
        String dealType = dy.getString("dealtype");
        // Returns null for an empty dealtype and for "A", like getStepRuleStr.
        if (HRStringUtils.isEmpty(dealType)) {
            return null;
        }
        boolean noStep = HRStringUtils.equals("A", dealType);
        if (noStep) {
            return null;
        }
        //得到结果项目名称
        String resultItem = resultItem(dy);
        String dealMethod = dy.getString("dealmethod");
        DynamicObject roundRule = dy.getDynamicObject("roundrule");
        // Dealmethod "A" keeps the original duration. Any other method is treated as a specified
        // value.
        if (HRStringUtils.equals("A", dealMethod)) {
            //取原始时长，存在取整规则时带上取整规则名称
            if (roundRule != null) {
                return String.format(Locale.ROOT, ExKDStringHelper.getNoStepResultStr(), roundRule.getLocaleString("name"),resultItem);
            }
            return String.format(Locale.ROOT, ExKDStringHelper.getStepResultAStr(), resultItem);
        } else {
            //按指定值取值，存在取整规则时带上取整规则名称
            String appointUnit = dy.getString("appointunit");
            BigDecimal appointValue = dy.getBigDecimal("appointvalue");
            String appointValueStr;
            String appointUnitStr;
            if (HRStringUtils.equals("day", appointUnit)) {
                // setScale(2) has no rounding mode: 0.5 becomes "0.50", and a value with more than
                // two decimals throws ArithmeticException.
                appointValueStr = String.valueOf(appointValue.setScale(2));
                appointUnitStr = ExKDStringHelper.getDayStr();
            } else if (HRStringUtils.equals("hour", appointUnit)) {
                // stripTrailingZeros and then toPlainString turn 2.00 into "2" and keep 100 as
                // "100" rather than "1E+2".
                appointValueStr = appointValue.stripTrailingZeros().toPlainString();
                appointUnitStr = ExKDStringHelper.getHourStr();
            } else {
                appointValueStr = appointValue.stripTrailingZeros().toPlainString();
                appointUnitStr = ExKDStringHelper.getMinuteStr();
            }
            if (roundRule != null) {
                return String.format(Locale.ROOT, ExKDStringHelper.getRoundFixV2(), roundRule.getLocaleString("name"), resultItem, appointValueStr, appointUnitStr);
            }
            return String.format(Locale.ROOT, ExKDStringHelper.getStepResultBStr(), resultItem, appointValueStr, appointUnitStr);
        }
    }

    private static String resultItem(DynamicObject dy){
        DynamicObjectCollection list = dy.getDynamicObjectCollection("attitems");
        // Reads the localized name of each selected attendance item's base data and joins them
        // with the "、" separator.
        List<String> collect = list.stream().map(dd -> ((OrmLocaleValue)dd.get("fbasedataid.name")).getLocaleValue()).collect(Collectors.toList());
        return StringUtils.join(collect,"、");
    }

    public static String getNoStepRuleStr(DynamicObject dy) {
        String dealType = dy.getString("dealtype");
        // Returns null for an empty dealtype or "B"; every other dealtype, not only "A", is
        // formatted.
        if (HRStringUtils.isEmpty(dealType)) {
            return null;
        }
        boolean isStep = HRStringUtils.equals("B", dealType);
        if (isStep) {
            return null;
        }
        // Space-separated: item name, relation, lower value and unit. A non-stepped rule has no
        // upper bound.
        String format = "%s %s %s %s";
        DynamicObject originalItem = dy.getDynamicObject("originalitem");
        String name = originalItem.getString("name");
        int culValue = dy.getInt("culvalue");
        String aRe;
        if (HRStringUtils.equals(">=",dy.getString("are"))) {
            aRe = ExKDStringHelper.getGreaterEqualStr();
        } else {
            aRe = ExKDStringHelper.getGreaterStr();
        }
        String culUnit;
        if (HRStringUtils.equals("minute", dy.getString("culunit"))) {
            culUnit = ExKDStringHelper.getMinuteStr();
        } else {
            culUnit = ExKDStringHelper.getSecondStr();
        }
        return String.format(Locale.ROOT, format, name, aRe, culValue, culUnit);
    }

    public static String getNoStepResultStr(DynamicObject dy) {
        String dealType = dy.getString("dealtype");
        // Only an empty dealtype returns null; stepped rows are formatted here too.
        if (HRStringUtils.isEmpty(dealType)) {
            return null;
        }
        String resultItem = resultItem(dy);
        DynamicObject roundRule = dy.getDynamicObject("roundrule");
        // The round rule name comes from getString here, while getStepResultStr uses
        // getLocaleString.
        if (roundRule != null) {
            String format = ExKDStringHelper.getNoStepResultStr();
            return String.format(Locale.ROOT, format, roundRule.getString("name"),resultItem);
        }
        return String.format(Locale.ROOT,ExKDStringHelper.getNoStepResultNotRoundRuleStr(),resultItem);
    }

    public static Map<String, Object> getMapOfAbs(DynamicObject dy) {
        // The "punchcardshow" key takes the "punchcard" field. The values are the objects read
        // from dy, put into the map as they are.
        Map<String,Object> map = Maps.newHashMapWithExpectedSize(3);
        map.put("punchcardshow",dy.get("punchcard"));
        map.put("originalitem",dy.get("originalitem"));
        map.put("attitems",dy.get("attitems"));
        return map;
    }
}
