// Stand-in of the rule engine's policy service (brm/IBRMPolicyService): addPolicy stores a brm_policy_edit
// row made from the request map (lists become entries, ids of base data become references, names become
// multi-language texts); a number already in use is refused with resultCode 500.
package kd.bos.stub;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BRMPolicyService {
    private static final List<String> BASE_DATA = Arrays.asList("createbu", "bizappid", "scene", "entitybu");
    private static final List<String> LOCALE = Arrays.asList("name", "description", "rulename", "ruledescription");
    private final HRBaseServiceHelper policyService = new HRBaseServiceHelper("brm_policy_edit");

    public Map<String, Object> addPolicy(Map<String, Object> request) {
        Map<String, Object> result = new HashMap<>();
        if (policyService.isExists(new QFilter[] {new QFilter("number", "=", request.get("number"))})) {
            result.put("resultCode", 500);
            result.put("errorMsg", "policy number " + request.get("number") + " exists");
            return result;
        }
        DynamicObject policy = policyService.generateEmptyDynamicObject();
        fill(policy, request);
        policyService.saveOne(policy);
        result.put("resultCode", 200);
        result.put("policyId", policy.getLong("id"));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject target, Map<String, Object> values) {
        values.forEach((name, value) -> {
            if (value instanceof List) {
                ((List<Map<String, Object>>) value).forEach(row -> fill(target.getDynamicObjectCollection(name).addNew(), row));
            } else if (BASE_DATA.contains(name)) {
                target.set(name + "_id", value);
            } else if (LOCALE.contains(name)) {
                OrmLocaleValue text = new OrmLocaleValue();
                text.setLocaleValue((String) value);
                target.set(name, text);
            } else {
                target.set(name, value);
            }
        });
    }
}
