// Stand-in of the remote service brm/IBRMRuleService: runs the requested policies (brm_policy_edit) on the input
// parameters. The enabled rules of "entryrulelist" are tried in ruleorder; a rule matches when all conditions of
// its filtercondition (conditionList: param "<input>.<object>.<property path>", operators, value) hold on the
// input object, and gives its filterresult (JSON: output -> value). With no match the policy gives its
// "defaultresults" (JSON) when retrundefault is set. A policy that does not exist fails the call (code 500).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.daterange.access.AccessDto;
import kd.wtc.wtbs.business.daterange.access.ConditionDto;

public class BRMRuleService {
    private static final Map<String, String> OPERATORS = new HashMap<>();

    static {
        OPERATORS.put("equal", "=");
        OPERATORS.put("not_equal", "!=");
        OPERATORS.put("in", "in");
        OPERATORS.put("not_in", "not in");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> callRuleEngine(Map<String, Object> request) {
        Map<String, Object> inputParams = (Map<String, Object>) request.get("inputParams");
        List<Map<String, Object>> policyResults = new ArrayList<>();
        for (Object policyId : (List<Object>) request.get("executePolicyIds")) {
            DynamicObject policy = new HRBaseServiceHelper("brm_policy_edit").loadSingle(policyId);
            if (policy == null) {
                Map<String, Object> failed = new HashMap<>();
                failed.put("responseCode", "500");
                failed.put("responseDesc", "policy " + policyId + " does not exist");
                return failed;
            }
            Map<String, Object> policyResult = new HashMap<>();
            List<Map<String, Object>> ruleResults = new ArrayList<>();
            policy.getDynamicObjectCollection("entryrulelist").stream().filter(rule -> rule.getBoolean("ruleenable"))
                .sorted(Comparator.comparingInt(rule -> rule.getInt("ruleorder")))
                .filter(rule -> matches(rule.getString("filtercondition"), inputParams)).findFirst()
                .ifPresent(rule -> {
                    Map<String, Object> ruleResult = new HashMap<>();
                    ruleResult.put("ruleNumber", rule.getString("rulenumber"));
                    ruleResult.put("matchResults", JSON.parseObject(rule.getString("filterresult"), Map.class));
                    ruleResults.add(ruleResult);
                });
            policyResult.put("policyId", policyId);
            policyResult.put("ruleResults", ruleResults);
            policyResult.put("defaultResults", policy.getBoolean("retrundefault") && policy.getString("defaultresults") != null
                ? JSON.parseObject(policy.getString("defaultresults"), Map.class) : Collections.emptyMap());
            policyResults.add(policyResult);
        }
        Map<String, Object> response = new HashMap<>();
        response.put("responseCode", "200");
        response.put("responseDesc", "success");
        response.put("policyResults", policyResults);
        return response;
    }

    private static boolean matches(String filterCondition, Map<String, Object> inputParams) {
        AccessDto accessDto = JSON.parseObject(filterCondition, AccessDto.class);
        if (accessDto == null || accessDto.getConditionList() == null) {
            return true;
        }
        for (ConditionDto condition : accessDto.getConditionList()) {
            String[] path = condition.getParam().split("\\.", 3);
            Object input = inputParams.get(path[0]);
            if (!(input instanceof DynamicObject) || path.length < 3
                || !new QFilter(path[2], OPERATORS.get(condition.getOperators()), condition.getValue()).test((DynamicObject) input)) {
                return false;
            }
        }
        return true;
    }
}
