/*
 * Builds readable preview strings for rule conditions and rule results that are stored as JSON.
 * getConditionPreviewStr localizes and upgrades the JSON, deserializes it, and joins each
 * condition expression into one line: bracket, attribute, operator, value, bracket and connective.
 * Each expression's detail is looked up by name among the condition list. displayConditionPreview
 * runs this over every row of an entry and writes the text into a display field.
 * getResultPreviewStr does the same for result lists, ending each item with a semicolon.
 */
package kd.wtc.wtp.business.ruleenging;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleUtil;
import kd.bos.lang.Lang;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.rulecontrol.RuleCusControlHelper;

/**
 * @Description 规则预览工具类
 */
public class RulePreviewUtil {
	/**
	 * Operators whose display name holds "/" and "..." placeholders. Under Chinese locales these
	 * placeholders are rewritten rather than printed as they are.
	 */
	static Set<String> replaceOptSet;
	static {
		replaceOptSet=new HashSet<>(10);
		replaceOptSet.add(RuleOperatorEnum.IN.getValue());
		replaceOptSet.add(RuleOperatorEnum.NOT_IN.getValue());
		replaceOptSet.add(RuleOperatorEnum.IS_OR_IS_SUB.getValue());
		replaceOptSet.add(RuleOperatorEnum.STARTS_WITH.getValue());
		replaceOptSet.add(RuleOperatorEnum.ENDS_WITH.getValue());
	}
	/**
	 * Walks the entry rows by index so the preview lands on the same row through setValue. Rows
	 * that are null or have an empty condition are skipped and keep whatever display value they
	 * already had.
	 */
	public static void displayConditionPreview(IDataModel model,String entryKey,String conditionKey,String displayKey){
		DynamicObjectCollection dyCollDy = model.getDataEntity(true).getDynamicObjectCollection(entryKey);
		for(int i = 0; i < dyCollDy.size(); i++){
			DynamicObject dynamicObject = dyCollDy.get(i);
			if (dynamicObject != null) {
				String condition = dynamicObject.getString(conditionKey);
				if(!HRStringUtils.isEmpty(condition)){
					model.setValue(displayKey,getConditionPreviewStr(condition),i);
				}
			}

		}

	}
	/**
	 * 获取条件预览字符串
	 * @param conditions  条件str，json串
	 * @return  条件预览str
	 */
	public static String getConditionPreviewStr(String conditions) {
		// 转成国际化的条件属性数据
		conditions = RuleCusControlHelper.convertDisplayData2Locale(conditions);
		// 判断是否需要升级更新数据
		conditions = RuleUtil.getNewestConditionValue(conditions);
		// The localize and upgrade steps may yield an empty string, which gives an empty preview
		// instead of a parse error.
		if (StringUtils.isEmpty(conditions)) {
			return "";
		}
		RuleConditionInfo conditionInfo= SerializationUtils.fromJsonString(conditions, RuleConditionInfo.class);
		List<ConditionInfo> conditionList = conditionInfo.getConditionList();
		List<ConditionExpressInfo> conditionExpressList = conditionInfo.getConditionExpressList();
		if (CollectionUtils.isEmpty(conditionExpressList)) {
			return "";
		}
		StringBuilder previewSb = new StringBuilder();
		// Condition names key the lookup; if two conditions share a name, the first one wins.
		Map<String, ConditionInfo> conditionInfoMap = conditionList.stream().collect(
				Collectors.toMap(ConditionInfo::getName, condition ->condition, (o1, o2) -> o1));
		//多条件,最后一行逻辑为空
		if (!CollectionUtils.isEmpty(conditionExpressList)){
			// Clears the connective on the last expression so the preview never ends with a
			// dangling "and"/"or". This changes only the deserialized copy, not the stored JSON.
			ConditionExpressInfo lastInfo=conditionExpressList.get(conditionExpressList.size()-1);
			lastInfo.setLogical("");
		}
		conditionExpressList.forEach(conditionExpressInfo -> {
			//左括号
			String leftBracket = conditionExpressInfo.getLeftBracket();
			if (HRStringUtils.isNotEmpty(leftBracket)) {
				previewSb.append(leftBracket).append(' ');
			}
			ConditionInfo info =conditionInfoMap.get(conditionExpressInfo.getName());
			//条件属性
			previewSb.append(info.getDisplayParam()).append(' ');
			//操作符
			if (isReplaceOpt(info.getOperators())) {
				// The localized text ends in a full stop; substring drops that final character
				// before it replaces "/" in the operator name.
				String replacement = ResManager.loadKDString("或者是。","RulePreviewUtil_0",  "wtc-wtp-business");
				String name = RuleOperatorEnum.getEnum(info.getOperators()).getName();
				String displayValue = HRStringUtils.isEmpty(info.getDisplayValue()) ? "" : info.getDisplayValue();
				// 多语条件替换 拼接 逻辑项
				String content = name.replace("/", replacement.substring(0, replacement.length() - 1)).replace("...", displayValue);
				previewSb.append(content).append(' ');
			} else {
				// Other operators print their name and then the display value. The value is
				// omitted when empty, as for emptiness checks.
				previewSb.append(RuleOperatorEnum.getEnum(info.getOperators()).getName()).append(' ');
				String value = info.getDisplayValue();
				//除了为空性不用拼接值，其余都需要拼接转换值
				if (HRStringUtils.isNotEmpty(value)) {
					previewSb.append(value).append(' ');
				}
			}
			//右扩号
			String rightBracket = conditionExpressInfo.getRightBracket();
			if (HRStringUtils.isNotEmpty(rightBracket)) {
				previewSb.append(rightBracket).append(' ');
			}
			//逻辑
			String logical = conditionExpressInfo.getLogical();
			if (HRStringUtils.isNotEmpty(logical)) {
				// The connective is trimmed and localized. Any value other than "and" is shown as
				// the localized "or".
				previewSb.append(getLogicLocaleStr(logical)).append(' ');
			}
		});
		return previewSb.toString();
	}

	/**
	 * True only when the current language is zh_CN or zh_TW and the operator is in replaceOptSet.
	 * Every other locale uses the plain operator name.
	 */
	private static boolean isReplaceOpt(String opt) {
		return (Lang.zh_CN.equals(Lang.get())
				|| Lang.zh_TW.equals(Lang.get())) && replaceOptSet.contains(opt);
	}

	/**
	 * Unlike the condition preview, there is no empty check after localizing and upgrading. Each
	 * result becomes "param operator value ; ", so the string keeps a trailing space.
	 */
	public static String getResultPreviewStr(String results) {

		// 转成国际化的数据
		results = RuleCusControlHelper.convertRuleResult2Locale(results);
		// 根据系统升级信息，刷新数据
		results = RuleUtil.getNewestResultValue(results);
		RuleResultInfo resultInfo= SerializationUtils.fromJsonString(results, RuleResultInfo.class);
		List<ResultInfo> resultInfoList= resultInfo.getResultList();
		StringBuilder previewSb = new StringBuilder();
		resultInfoList.forEach(info ->{
			//条件属性
			previewSb.append(info.getDisplayParam()).append(' ');
			//操作符
			previewSb.append(RuleOperatorEnum.getEnum(info.getOperators()).getName()).append(' ');
			//值
			previewSb.append(info.getDisplayValue()).append(' ');
			//语句结束符
			previewSb.append(';').append(' ');
		});
		return previewSb.toString();
	}
	//逻辑符转本地语言
	private static String getLogicLocaleStr(String logic) {
		return  HRStringUtils.equals(logic.trim(),"and")?ResManager.loadKDString("并且","RulePreviewUtil_1",  "wtc-wtp-business"):ResManager.loadKDString("或者","RulePreviewUtil_2",  "wtc-wtp-business");
	}

}
