/*
 * Shared steps for upgrading plans into separate rules. It finds plan versions whose rule field is
 * still 0, loads current-version rules by boid, and builds a new rule header from one plan version
 * by copying the common fields.
 */
package kd.wtc.wtp.business.task.upgrade.billcommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 方案升级公共服务
 */
public class BillUpgradeCommonService {
    /**
     * 规则从方案带到新规则的表头字段
     */
    private static final String[] RULE_COMMON_FIELDS = {"name", "number", "description", "bsed", "bsled", "firstbsed",
        "bred", "enable", "status", "datastatus"};

    /**
     * 查询规则字段还未设置的方案，所有版本
     */
    public List<DynamicObject> queryNeedUpdatePlan(String entityNumber, String ruleFieldName) {
        // A rule field equal to 0 marks a plan not yet upgraded. There is no version filter, so
        // every version is returned.
        DynamicObject[] plans = new HRBaseServiceHelper(entityNumber)
            .loadDynamicObjectArray(new QFilter[]{new QFilter(ruleFieldName, "=", 0L)});
        // A null load gives an empty list. Copying into an ArrayList lets callers add and remove
        // entries.
        return plans == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(plans));
    }

    /**
     * 按boid查询当前版本的规则，boid -> 规则
     */
    public Map<Long, DynamicObject> getCurrentRuleByIds(Set<Long> ruleBoIds, String entityNumber) {
        DynamicObject[] rules = new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(new QFilter[]{
            new QFilter("boid", "in", ruleBoIds), new QFilter("iscurrentversion", "=", "1")});
        // If two current rules share a boid, the first loaded one is kept.
        return Arrays.stream(rules)
            .collect(Collectors.toMap(rule -> rule.getLong("boid"), Function.identity(), (o1, o2) -> o1));
    }

    /**
     * 由方案的一个版本生成新规则的表头，新规则的版本id为newRuleVid
     */
    public DynamicObject genRuleCommonInfo(String entityNumber, DynamicObject plan, long newRuleVid) {
        DynamicObject rule = new HRBaseServiceHelper(entityNumber).generateEmptyDynamicObject();
        for (String field : RULE_COMMON_FIELDS) {
            // Each common field is copied under the same name from the plan version into the new
            // rule.
            rule.set(field, plan.get(field));
        }
        // The id is always the given newRuleVid, never the plan's id.
        rule.set("id", newRuleVid);
        return rule;
    }
}
