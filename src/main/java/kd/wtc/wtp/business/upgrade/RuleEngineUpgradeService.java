/*
 * Copies business-rule policies from seven old scenes to their "_v2" scenes and rewrites each
 * rule's filter conditions along the way. startUpgradeTask looks up the old and new scenes by
 * number. It then loads the old scenes' policies and the association records with ruleset "2" that
 * point at them. For each referenced policy it builds a request through getPolicyMap and
 * getEntryRuleList, whose conditions are remapped by genConditionDto using FIELD_MAP. The request
 * goes to the remote addPolicy service, and on success the association record is repointed at the
 * returned policy id and saved.
 */
package kd.wtc.wtp.business.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.daterange.access.AccessDto;
import kd.wtc.wtbs.business.daterange.access.ConditionDto;
import kd.wtc.wtbs.business.servicehelper.WTCServiceHelper;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtp.business.ruleenging.RuleEngingService;
import kd.wtc.wtp.common.constants.RuleEngingConstants;
import kd.wtc.wtp.constants.upgrade.UpgradeKDString;

/**
 * ruleEngine升级，新建策略
 */
public class RuleEngineUpgradeService implements RuleEngingConstants {
    private static final Log LOG = LogFactory.getLog(RuleEngineUpgradeService.class);
    private static final String PAGE_BRM_SCENE = "brm_scene";
    private static final String BRM_POLICY_EDIT = "brm_policy_edit";
    private static final String WTP_RULEASSOCIATION = "wtp_ruleassociation";
    /**
     * Maps a condition's param path in the old scenes to the path used in the new scenes, and
     * several old paths can map to one target. genConditionDto only reads it after the static
     * block fills it, and any param that is not a key here is treated as unmappable.
     */
    private static final Map<String, String> FIELD_MAP = Maps.newHashMapWithExpectedSize(128);


    static {
        //attfile
        FIELD_MAP.put("wtp_attfilebase.wtp_attfilebase.number", "wtp_attfilebase.wtp_attfilebase.number");
        // Each "_rule" variant maps to the same target as its plain key, so both old spellings end
        // up identical after the upgrade.
        FIELD_MAP.put("wtp_attfilebase_rule.wtp_attfilebase_rule.number", "wtp_attfilebase.wtp_attfilebase.number");
        FIELD_MAP.put("wtp_attfilebase.wtp_attfilebase.mode", "wtp_attfilebase.wtp_attfilebase.mode");
        FIELD_MAP.put("wtp_attfilebase_rule.wtp_attfilebase_rule.mode", "wtp_attfilebase.wtp_attfilebase.mode");
        // Admin org ids from four different source entities all converge on the attendance file's
        // adminorg path.
        FIELD_MAP.put("hrpi_depemp.hrpi_depemp.adminorg.id", "wtp_attfilebase.wtp_attfilebase.adminorg.id");
        FIELD_MAP.put("hrpi_depemp_rule.hrpi_depemp_rule.adminorg.id", "wtp_attfilebase.wtp_attfilebase.adminorg.id");
        FIELD_MAP.put("hrpi_empjobrel.hrpi_empjobrel.adminorg.id", "wtp_attfilebase.wtp_attfilebase.adminorg.id");
        FIELD_MAP.put("hrpi_empjobrel_rule.hrpi_empjobrel_rule.adminorg.id", "wtp_attfilebase.wtp_attfilebase.adminorg.id");
        FIELD_MAP.put("wtp_attfilebase.wtp_attfilebase.org.id", "wtp_attfilebase.wtp_attfilebase.org.id");
        FIELD_MAP.put("wtp_attfilebase_rule.wtp_attfilebase_rule.org.id", "wtp_attfilebase.wtp_attfilebase.org.id");
        FIELD_MAP.put("wtp_attfilebase.wtp_attfilebase.affiliateadminorg.id", "wtp_attfilebase.wtp_attfilebase.affiliateadminorg.id");
        FIELD_MAP.put("wtp_attfilebase_rule.wtp_attfilebase_rule.affiliateadminorg.id", "wtp_attfilebase.wtp_attfilebase.affiliateadminorg.id");
        FIELD_MAP.put("wtp_attfilebase.wtp_attfilebase.dependency.id", "wtp_attfilebase.wtp_attfilebase.dependency.id");
        FIELD_MAP.put("wtp_attfilebase_rule.wtp_attfilebase_rule.dependency.id", "wtp_attfilebase.wtp_attfilebase.dependency.id");
        FIELD_MAP.put("wtp_attfilebase.wtp_attfilebase.dependencytype.id", "wtp_attfilebase.wtp_attfilebase.dependencytype.id");
        FIELD_MAP.put("wtp_attfilebase_rule.wtp_attfilebase_rule.dependencytype.id", "wtp_attfilebase.wtp_attfilebase.dependencytype.id");

        //attendperson
        FIELD_MAP.put("hrpi_pernontsprop.hrpi_pernontsprop.nationality.id", "wtp_attendperson.wtp_attendperson.nationality.id");
        // Person attributes from several HR entities converge on wtp_attendperson; for example,
        // laborreltype from both hrpi_employee and hrpi_depemp_rule lands on one path.
        FIELD_MAP.put("hrpi_pernontsprop_rule.hrpi_pernontsprop_rule.nationality.id", "wtp_attendperson.wtp_attendperson.nationality.id");
        FIELD_MAP.put("hrpi_employee.hrpi_employee.laborreltype.id", "wtp_attendperson.wtp_attendperson.laborreltype.id");
        FIELD_MAP.put("hrpi_depemp_rule.hrpi_depemp_rule.laborreltype.id", "wtp_attendperson.wtp_attendperson.laborreltype.id");
        FIELD_MAP.put("hrpi_empjobrel.hrpi_empjobrel.joblevel.id", "wtp_attendperson.wtp_attendperson.joblevel.id");
        FIELD_MAP.put("hrpi_empjobrel_rule.hrpi_empjobrel_rule.joblevel.id", "wtp_attendperson.wtp_attendperson.joblevel.id");
        FIELD_MAP.put("hrpi_empjobrel.hrpi_empjobrel.jobgrade.id", "wtp_attendperson.wtp_attendperson.jobgrade.id");
        FIELD_MAP.put("hrpi_empjobrel_rule.hrpi_empjobrel_rule.jobgrade.id", "wtp_attendperson.wtp_attendperson.jobgrade.id");
        FIELD_MAP.put("hrpi_pernontsprop.hrpi_pernontsprop.gender.id", "wtp_attendperson.wtp_attendperson.gender.id");
        FIELD_MAP.put("hrpi_pernontsprop_rule.hrpi_pernontsprop_rule.gender.id", "wtp_attendperson.wtp_attendperson.gender.id");
        // Identity entry, like the attfilebase number entry above: a condition already on the new
        // path keeps its param instead of being replaced by the placeholder.
        FIELD_MAP.put("wtp_attendperson.wtp_attendperson.gender.id", "wtp_attendperson.wtp_attendperson.gender.id");

        //depempjob
        FIELD_MAP.put("hrpi_depemp.hrpi_depemp.postype.id", "wtp_depempjob.wtp_depempjob.postype.id");
        // Position comes from five source entities, including wtp_attfilebase_rule, and all of
        // them map to wtp_depempjob.
        FIELD_MAP.put("hrpi_depemp_rule.hrpi_depemp_rule.postype.id", "wtp_depempjob.wtp_depempjob.postype.id");
        FIELD_MAP.put("hrpi_depemp.hrpi_depemp.position.id", "wtp_depempjob.wtp_depempjob.position.id");
        FIELD_MAP.put("hrpi_empjobrel.hrpi_empjobrel.position.id", "wtp_depempjob.wtp_depempjob.position.id");
        FIELD_MAP.put("wtp_attfilebase_rule.wtp_attfilebase_rule.position.id", "wtp_depempjob.wtp_depempjob.position.id");
        FIELD_MAP.put("hrpi_depemp_rule.hrpi_depemp_rule.position.id", "wtp_depempjob.wtp_depempjob.position.id");
        FIELD_MAP.put("hrpi_empjobrel_rule.hrpi_empjobrel_rule.position.id", "wtp_depempjob.wtp_depempjob.position.id");
        FIELD_MAP.put("hrpi_empjobrel.hrpi_empjobrel.company.id", "wtp_depempjob.wtp_depempjob.company.id");
        FIELD_MAP.put("hrpi_empjobrel_rule.hrpi_empjobrel_rule.company.id", "wtp_depempjob.wtp_depempjob.company.id");
        FIELD_MAP.put("hrpi_empjobrel.hrpi_empjobrel.job.id", "wtp_depempjob.wtp_depempjob.job.id");
        FIELD_MAP.put("wtp_attfilebase_rule.wtp_attfilebase_rule.job.id", "wtp_depempjob.wtp_depempjob.job.id");
        FIELD_MAP.put("hrpi_empjobrel_rule.hrpi_empjobrel_rule.job.id", "wtp_depempjob.wtp_depempjob.job.id");
    }

    /**
     * 页面升级按钮升级调用
     */
    public void startUpgradeTask() {
        LOG.info("RuleEngineUpgradeTask, start");
        //查询老的场景

        HRBaseServiceHelper helper = new HRBaseServiceHelper(PAGE_BRM_SCENE);
        // The seven old scene numbers to migrate; the query below returns only those that exist.
        Set<String> sceneNumbers = new HashSet<>(16);
        sceneNumbers.add("wtc_scene_idp");
        sceneNumbers.add("wtc_scene_vacation");
        sceneNumbers.add("wtc_scene_exception");
        sceneNumbers.add("wtc_scene_ad");
        sceneNumbers.add("wtc_scene_attendplan");
        sceneNumbers.add("wtc_scene_otp");
        sceneNumbers.add("wtc_scene_tp");
        DynamicObject[] sceneDys = helper.query("id,number", new QFilter[]{new QFilter("number", "in", sceneNumbers)});
        // If none of the old scenes exists, nothing is migrated and policies are never read.
        if (sceneDys.length < 1) {
            LOG.info("RuleEngineUpgradeTask, scene not found");
            return;
        }
        //场景id，场景number
        Map<Long, String> sceneMap = new HashMap<>(sceneDys.length);
        for (DynamicObject scene : sceneDys) {
            // The value is the old number plus "_v2", which is the key used in newSceneMap; e.g.
            // scene id 10 numbered "wtc_scene_tp" gives 10 -> "wtc_scene_tp_v2".
            sceneMap.put(scene.getLong("id"), scene.getString("number") + "_v2");
        }
        Set<Long> sceneIds = Arrays.stream(sceneDys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());

        //查询新的场景号
        Set<String> newSceneNumbers = new HashSet<>(16);
        //新的场景号
        newSceneNumbers.add("wtc_scene_idp_v2");
        newSceneNumbers.add("wtc_scene_vacation_v2");
        newSceneNumbers.add("wtc_scene_exception_v2");
        newSceneNumbers.add("wtc_scene_ad_v2");
        newSceneNumbers.add("wtc_scene_attendplan_v2");
        newSceneNumbers.add("wtc_scene_otp_v2");
        newSceneNumbers.add("wtc_scene_tp_v2");

        //查询新的场景id
        DynamicObject[] newSceneDys = helper.query("id,number", new QFilter[]{new QFilter("number", "in", newSceneNumbers)});
        // Keyed by number so that the "_v2" name taken from sceneMap resolves straight to the new
        // scene id.
        Map<String, Long> newSceneMap = new HashMap<>(sceneDys.length);
        for (DynamicObject scene : newSceneDys) {
            newSceneMap.put(scene.getString("number"), scene.getLong("id"));
        }

        //查询老的策略
        HRBaseServiceHelper brmHelper = new HRBaseServiceHelper(BRM_POLICY_EDIT);
        // Whole policy objects are loaded because getPolicyMap reads their entry collections
        // entryrulelist and entrybulist.
        DynamicObject[] policyDys = brmHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("scene.id", "in", sceneIds)});
        if (policyDys.length < 1) {
            LOG.info("RuleEngineUpgradeTask, policy not found");
            return;
        }
        //策略id
        Set<Long> policyIds = Arrays.stream(policyDys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());

        //查询记录表里的引用策略的记录
        HRBaseServiceHelper associationHelper = new HRBaseServiceHelper(WTP_RULEASSOCIATION);
        // Only association records with ruleset "2" that reference one of these policies drive the
        // copy; a policy with no such record is never copied.
        DynamicObject[] associationDys = associationHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("policyid", "in", policyIds),
                new QFilter("ruleset", "=", "2")});
        if (associationDys.length < 1) {
            LOG.info("RuleEngineUpgradeTask, wtp_ruleassociation not found");
            return;
        }

        // Every policy is compared with every association, so a policy referenced by two records
        // is submitted to addPolicy twice, and each record ends up pointing at its own new policy.
        for (DynamicObject policyDy : policyDys) {
            long policyId = policyDy.getLong("id");
            long sceneId = policyDy.getLong("scene.id");
            String sceneNumber = sceneMap.get(sceneId);
            // Skips a policy whose scene id has no entry in sceneMap.
            if (StringUtils.isEmpty(sceneNumber)) {
                continue;
            }
            // Resolves the new scene id from the "_v2" number computed for the old scene; a policy
            // whose "_v2" scene does not exist yet is skipped and keeps its associations.
            Long newSceneId = newSceneMap.get(sceneNumber);
            if (newSceneId == null) {
                LOG.info("RuleEngineUpgradeTask, new scene not found[{}]", sceneNumber);
                continue;
            }
            for (DynamicObject associationDy : associationDys) {
                long asPolicyId = associationDy.getLong("policyid");
                //同一个策略的话
                if (policyId == asPolicyId) {
                    // A fresh request is built for each matching association, so each copy gets a
                    // new code-rule suffix on its name and number.
                    Map<String, Object> policyMap = getPolicyMap(policyDy, newSceneId);
                    LOG.info("RuleEngineUpgradeTask.invoke interface.requestMap:{}", policyMap);
                    // Calls addPolicy on the brm IBRMPolicyService with the map as the only
                    // argument; the result is read as a map carrying resultCode, errorMsg and
                    // policyId.
                    Map<String, Object> resultMap = WTCServiceHelper.invokeHRMPService("brm", "IBRMPolicyService", "addPolicy", new Object[]{policyMap});
                    // A missing resultCode or a code of 500 counts as failure, and the association
                    // then keeps its old policy id; any other code is taken as success.
                    if (!resultMap.containsKey("resultCode") || ((int) resultMap.get("resultCode")) == 500) {
                        LOG.info("RuleEngineUpgradeTask, invoke interface fail,message[{}]", resultMap.get("errorMsg"));
                        continue;
                    }
                    Long newPolicyId = (Long) resultMap.get("policyId");
                    // Repoints the association to the new policy, and updateOne saves it at once,
                    // one record per call.
                    associationDy.set("policyid", newPolicyId);
                    LOG.info("RuleEngineUpgradeTask, invoke interface success,policy[{}],new policy[{}]", policyId, newPolicyId);
                    Object result = associationHelper.updateOne(associationDy);
                    LOG.info("RuleEngineUpgradeTask, update association size[{}]", null == result ? 0 : result);
                }
            }
        }
        LOG.info("RuleEngineUpgradeTask, end");
    }

    /**
     * 组装条件DTO
     */
    private boolean genConditionDto(List<ConditionDto> list, boolean flag, StringBuilder sbCondition) {
        // Rewrites each condition's param in place through FIELD_MAP. An unmapped condition is
        // first written to sbCondition as "displayParam operators displayValue；" and then turned
        // into a placeholder, so the rule still holds a well-formed condition. The return value is
        // true once any condition was unmapped; otherwise the passed-in flag comes back unchanged.
        for (ConditionDto conditionDto : list) {
            String param = conditionDto.getParam();
            String reParam = FIELD_MAP.get(param);
            if (HRStringUtils.isEmpty(reParam)) {
                //不存在替换，则失效
                sbCondition.append(conditionDto.getDisplayParam()).append(" ").append(conditionDto.getOperators()).append(" ")
                        .append(conditionDto.getDisplayValue()).append("；");
                flag = true;
                // The placeholder compares the attendance file number, as a string with "==",
                // against the invalid-condition text.
                reParam = "wtp_attfilebase.wtp_attfilebase.number";
                conditionDto.setDisplayParam(UpgradeKDString.attFile());
                conditionDto.setParamType("string");
                conditionDto.setOperators("==");
                conditionDto.setDisplayValue(UpgradeKDString.invalidCondition());
                conditionDto.setValue(UpgradeKDString.invalidCondition());
            }
            // Whether mapped or replaced, every condition leaves with a new-scene param.
            conditionDto.setParam(reParam);
        }
        return flag;
    }

    /**
     * Builds the addPolicy request from an old policy. The name is the text before the first "_"
     * plus a code-rule number; e.g. "Leave_old" with suffix "0012" gives "Leave0012". It copies
     * create unit, mode, app, results and description, sets the new scene and enable "1", and adds
     * rule and scope entries only when present.
     */
    private Map<String, Object> getPolicyMap(DynamicObject dy, long newSceneId) {
        Map<String, Object> policyMap = new HashMap<>(32);
        String name = dy.getString("name");
        // A name without any underscore is kept whole.
        String newName = name.split("_")[0];
        // The same suffix is used for name and number, but only the number is cut to length.
        String codeRuleNumber = RuleEngingService.getCodeRuleNumber();
        policyMap.put("name", newName + codeRuleNumber);
        String number = dy.getString("number");
        String newNumber = number + codeRuleNumber;
        // E.g. a 48-char number plus a 6-char suffix gives 54 chars, and only the first 50 are
        // kept.
        if (newNumber.length() > 50) {
            newNumber = newNumber.substring(0, 50);
        }
        policyMap.put("number", newNumber);
        policyMap.put("createbu", dy.getLong("createbu.id"));
        policyMap.put("policymode", dy.getString("policymode"));
        policyMap.put("bizappid", dy.getString("bizappid.id"));
        policyMap.put("scene", newSceneId);
        policyMap.put("enable", "1");
        policyMap.put("results", dy.getString("results"));
        policyMap.put("description", dy.getString("description"));

        //规则列表
        List<Map<String, Object>> entryRuleList = getEntryRuleList(dy);
        // With no rules, the entryrulelist key is left out instead of being sent as an empty list.
        if (!CollectionUtils.isEmpty(entryRuleList)) {
            policyMap.put("entryrulelist", entryRuleList);
        }

        //执行范围列表
        DynamicObjectCollection entryBuListDys = dy.getDynamicObjectCollection("entrybulist");
        if (CollectionUtils.isNotEmpty(entryBuListDys)) {
            List<Map<String, Object>> entryBuList = new ArrayList<>(2);
            for (DynamicObject object : entryBuListDys) {
                Map<String, Object> map = new HashMap<>(4);
                map.put("entitybu", object.getLong("entitybu.id"));
                map.put("containssub", object.getBoolean("containssub"));
                entryBuList.add(map);
            }
            policyMap.put("entrybulist", entryBuList);
        }
        return policyMap;
    }

    /**
     * 获取规则列表
     */
    private List<Map<String, Object>> getEntryRuleList(DynamicObject dy) {
        // Converts each rule row into a request map; the result is empty, never null, when the
        // policy has no rules.
        List<Map<String, Object>> entryRuleList = new ArrayList<>(8);
        DynamicObjectCollection entryRuleListDys = dy.getDynamicObjectCollection("entryrulelist");

        if (null == entryRuleListDys || entryRuleListDys.size() == 0) {
            return entryRuleList;
        }

        for (DynamicObject object : entryRuleListDys) {
            Map<String, Object> map = new HashMap<>(8);
            //规则描述
            OrmLocaleValue desc = (OrmLocaleValue) object.get("ruledescription");
            String condition = object.getString("filtercondition");
            OrmLocaleValue ruleName = (OrmLocaleValue) object.get("rulename");
            //解析
            AccessDto accessDto;
            try {
                // Any failure to parse filtercondition aborts the whole upgrade with a generic
                // "parse error"; the original exception is not attached.
                accessDto = SerializationUtils.fromJsonString(condition, AccessDto.class);
            } catch (Exception e) {
                throw new KDBizException("parse error");
            }

            List<ConditionDto> list = accessDto.getConditionList();
            // flag starts false, so genConditionDto's return alone tells whether this rule had an
            // unmappable condition.
            boolean flag = false;
            // The description starts with the condition prefix and then collects each invalid
            // condition.
            StringBuilder sbCondition = new StringBuilder(UpgradeKDString.condition());
            if (genConditionDto(list, flag, sbCondition)) {
                String description = sbCondition.toString();
                // The collected description is capped at 200 characters.
                if (sbCondition.length() > 200) {
                    description = description.substring(0, 200);
                }
                desc.setLocaleValue(description);
                // An invalid rule is renamed to the invalid prefix plus a fresh code-rule number.
                ruleName.setLocaleValue(UpgradeKDString.invalid() + RuleEngingService.getCodeRuleNumber());
            }
            // Any name over 50 characters is cut, whether it was renamed or not.
            if (ruleName.getLocaleValue().length() > 50) {
                ruleName.setLocaleValue(ruleName.getLocaleValue().substring(0, 50));
            }
            map.put("rulename", ruleName.getLocaleValue());
            map.put("rulenumber", object.getString("rulenumber"));
            map.put("ruleorder", object.getInt("ruleorder"));
            map.put("ruleenable", object.getBoolean("ruleenable"));
            map.put("ruledescription", desc.getLocaleValue());
            // Serialized after genConditionDto changed the condition list, so the remapped params
            // are what gets sent.
            String conditionStr = SerializationUtils.toJsonString(accessDto);
            map.put("filtercondition", conditionStr);
            map.put("filterresult", object.getString("filterresult"));
            entryRuleList.add(map);
        }
        return entryRuleList;
    }
}
