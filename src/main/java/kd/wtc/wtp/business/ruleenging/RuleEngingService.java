/*
 * Produces the next number from the code rule of the brm_policy_edit entity, for the organization
 * of the current request.
 */
package kd.wtc.wtp.business.ruleenging;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * @Description 规则引擎服务
 */
public class RuleEngingService {
    private static final String BRM_POLICY_EDIT = "brm_policy_edit";

    /**
     * 按策略的编码规则取下一个编号
     */
    public static String getCodeRuleNumber() {
        // A new, empty object of the same entity is passed as the record to number. The org id is
        // given as a string.
        return CodeRuleServiceHelper.getNumber(BRM_POLICY_EDIT, BusinessDataServiceHelper.newDynamicObject(BRM_POLICY_EDIT),
            String.valueOf(RequestContext.get().getOrgId()));
    }
}
