// Stand-in of the platform class: checks a rule condition: every condition has a param and a known
// operator, every expression line names a condition, and the brackets balance.
package kd.bos.ext.hr.ruleengine.utils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;

public class RuleValidateUtil {
    public static RuleValidateInfo validCondition(String conditions, boolean checkExpress) {
        RuleValidateInfo info = new RuleValidateInfo();
        RuleConditionInfo rule = JSON.parseObject(conditions, RuleConditionInfo.class);
        List<ConditionInfo> list = rule.getConditionList();
        for (ConditionInfo condition : list) {
            if (condition.getParam() == null || condition.getParam().isEmpty()) {
                info.getMsgList().add("condition " + condition.getName() + " has no param");
            }
            if (RuleOperatorEnum.getEnum(condition.getOperators()) == null) {
                info.getMsgList().add("condition " + condition.getName() + " has an unknown operator " + condition.getOperators());
            }
        }
        if (checkExpress && rule.getConditionExpressList() != null) {
            Set<String> names = list.stream().map(ConditionInfo::getName).collect(Collectors.toSet());
            int depth = 0;
            for (ConditionExpressInfo line : rule.getConditionExpressList()) {
                if (!names.contains(line.getName())) {
                    info.getMsgList().add("expression names an unknown condition " + line.getName());
                }
                depth += count(line.getLeftBracket(), '(') - count(line.getRightBracket(), ')');
            }
            if (depth != 0) {
                info.getMsgList().add("brackets do not balance");
            }
        }
        return info;
    }

    private static int count(String text, char c) {
        return text == null ? 0 : (int) text.chars().filter(ch -> ch == c).count();
    }
}
