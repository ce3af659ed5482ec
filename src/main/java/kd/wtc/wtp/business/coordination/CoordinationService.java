/*
 * Fills a new attendance file from a coordination configuration by running business rule engine
 * policies, and lists the inputs those rule scenes need. getCoordinationMatchRes loads the
 * configuration's entries, resolves each policy's rule scene number and calls callRuleEngine once
 * per policy. Each response's output keys are translated through outParam2fileColumn into file
 * column names and collected in a shared map, which is finally written onto the file.
 * initNoMatchRules reads the same configuration to decide, for each configuration type, the
 * setEmpty flag handed to the wrapper. The QF type is left out of scene lookups and rule calls
 * whenever its grayscale switch is off.
 */
package kd.wtc.wtp.business.coordination;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.servicehelper.WTCServiceHelper;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCGrayscaleUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtp.business.coordination.wrapper.TranChangeWrapper;
import kd.wtc.wtp.common.kdstring.CoordinationKDString;
import kd.wtc.wtp.common.model.coordination.CoordinationConfigModel;
import kd.wtc.wtp.enums.coordination.CoordinationConfTypeEnums;

public class CoordinationService {
    /**
     * Single shared instance returned by getInstance. It keeps no per-call state; everything lives
     * in method locals and the static fields.
     */
    private final static CoordinationService cs = new CoordinationService();
    /**
     * Used only as an initial capacity hint for policyId2ColumnType.
     */
    private static final int SCENENUM = 17;

    private static final Log LOG = LogFactory.getLog(CoordinationService.class);

    /**
     * Maps a rule-engine output parameter key to the attendance file column it fills. The map is
     * filled once in the static block and only read afterwards. Keys missing from it translate to
     * a null column, which getCoordinationMatchRes skips when writing the file.
     */
    private static Map<String, String> outParam2fileColumn;
    /**
     * Helper for the coordination configuration entity, shared by getCoordinationMatchRes and
     * initNoMatchRules.
     */
    private static HRBaseServiceHelper CONF_HELPER = new HRBaseServiceHelper("wtp_coordinationconf");

    static {
        outParam2fileColumn = new HashMap<>();
        //人力资料字段
        outParam2fileColumn.put("hbss_empgroup", "empgroup");
        outParam2fileColumn.put("bd_country", "dependency");
        outParam2fileColumn.put("hbss_workplace", "workplace");
        outParam2fileColumn.put("wtbd_attendtag", "atttag");

        //基础方案
        outParam2fileColumn.put("wtbd_workschedule", AttFileScheduleEnum.WS.getKey());
        outParam2fileColumn.put("wtp_attperiod", "period");
        outParam2fileColumn.put("card", "card");
        outParam2fileColumn.put("mode", "mode");
        outParam2fileColumn.put("inte_timezone", AttFileScheduleEnum.TZ.getKey());

        // 规则方案
        outParam2fileColumn.put("wtp_vacationplan", AttFileScheduleEnum.VP.getKey());
        outParam2fileColumn.put("wtp_taplan", AttFileScheduleEnum.TP.getKey());
        outParam2fileColumn.put("wtp_otplan", AttFileScheduleEnum.OTP.getKey());
        outParam2fileColumn.put("wtp_suppleplan", AttFileScheduleEnum.AD.getKey());
        outParam2fileColumn.put("wtp_incdecplan", AttFileScheduleEnum.IDP.getKey());
        outParam2fileColumn.put("wtp_attendplan", AttFileScheduleEnum.ATT.getKey());
        outParam2fileColumn.put("wtp_qtscheme", AttFileScheduleEnum.QT.getKey());
        outParam2fileColumn.put("wtp_exscheme", AttFileScheduleEnum.EX.getKey());
        outParam2fileColumn.put("wtp_formulaplan",AttFileScheduleEnum.FM.getKey());
        outParam2fileColumn.put("wtp_swshiftplan",AttFileScheduleEnum.SWSHIFT.getKey());
        outParam2fileColumn.put("wtp_qtformulaplan",AttFileScheduleEnum.QF.getKey());

    }

    public static CoordinationService getInstance() {
        return cs;
    }


    public Map<String, Object> getCoordinationMatchRes(Long configId, Map<String, Object> paramMap, DynamicObject newAttFile) {

        // Resolves the login organisation's number for the request's buNumber. If no org row is
        // found, orgNumber falls back to an empty string instead of failing.
        final Object currentLogOrgId = paramMap.get("currentLogOrgId");
        final HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("bos_org");
        final DynamicObject dy = orgHelper.queryOne("number", currentLogOrgId);
        String orgNumber = dy == null ? "" : dy.getString("number");
        Map<String, Object> result = new HashMap<>(3);
        // Existence is checked with a light id-only query before the full loadSingle, so a deleted
        // configuration raises a business exception before loadSingle is reached.
        final DynamicObject configDynCheck = CONF_HELPER.queryOne("id", new QFilter[]{new QFilter("id", "=", configId)});
        if (configDynCheck == null) {
            throw new KDBizException(CoordinationKDString.coordinationConfDeleted());
        }
        final DynamicObject configDyn = CONF_HELPER.loadSingle(configId);
        final DynamicObjectCollection entryentity = configDyn.getDynamicObjectCollection("entryentity");
        // Keyed by policy id, so if two entries share a policy, the type of the entry iterated
        // later wins. QF entries are left out when the QF switch is off.
        Map<Long, String> policyId2ColumnType = new HashMap<>(SCENENUM);
        boolean qtFormulaOpen = WTCGrayscaleUtils.isQTFormulaOpen();
        entryentity.forEach(dyn -> {
            if (qtFormulaOpen) {
                policyId2ColumnType.put(dyn.getLong("policy"), dyn.getString("type"));
            } else {
                if (!CoordinationConfTypeEnums.QF.getCode().equals(dyn.getString("type"))) {
                    policyId2ColumnType.put(dyn.getLong("policy"), dyn.getString("type"));
                }
            }

        });

        // Scene ids of every configuration type, minus QF when its switch is off, are fetched in
        // one query and mapped to scene numbers. Grouping and then taking the first row keeps one
        // number per id, even if the query returned duplicates.
        final List<Long> sceneIds = Arrays.stream(CoordinationConfTypeEnums.values())
                .filter((typeEnum) -> qtFormulaOpen || CoordinationConfTypeEnums.QF != typeEnum)
                .map(CoordinationConfTypeEnums::getSceneId).collect(Collectors.toList());
        final HRBaseServiceHelper helperOfScene = new HRBaseServiceHelper("brm_scene");
        DynamicObject[] sceneDyns = helperOfScene.query("id,number", new QFilter[]{new QFilter("id", "in", sceneIds)});
        final Map<Long, String> sceneId2Number = Arrays.stream(sceneDyns).collect(Collectors.groupingBy(dyn -> dyn.getLong("id"),
                Collectors.collectingAndThen(Collectors.toList(), (value) -> value.get(0).getString("number"))));
        Map<String, Object> column2Value = new HashMap<>();
        Iterator<Map.Entry<Long, String>> iterator = policyId2ColumnType.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, String> next = iterator.next();
            final Long policyId = next.getKey();
            // Entries whose policy id is 0 are skipped, so no rule call is made for them.
            if (policyId == 0L) {
                continue;
            }
            // If getEnumByCode returns null for an entry's type code, requireNonNull throws a
            // NullPointerException here.
            final String sceneNumber = sceneId2Number.get(Objects.requireNonNull(CoordinationConfTypeEnums.getEnumByCode(next.getValue())).getSceneId());
            Map<String, Object> requestMap = new HashMap<>(5);
            requestMap.put("bizApp", "wtp");
            requestMap.put("sceneNumber", sceneNumber);
            requestMap.put("buNumber", orgNumber);
            // Each request runs exactly one policy, which is why callRuleEngine reads only the
            // first policy result of the response.
            List<Long> policyIds = new ArrayList<>(1);
            policyIds.add(policyId);
            requestMap.put("executePolicyIds", policyIds);
            requestMap.put("inputParams", paramMap);
            // All calls share column2Value and result. A column filled by two policies keeps the
            // value from whichever call ran last, and the HashMap's iteration order decides which
            // call that is.
            callRuleEngine(column2Value, requestMap, result);
        }
        // Null keys come from output keys absent from outParam2fileColumn and are dropped here.
        // The file is only changed after every rule call has returned, since a failing call throws
        // before this point.
        column2Value.forEach((k, v) -> {
            if (k != null) {
                newAttFile.set(k, v);
            }
        });
        result.put("data", newAttFile);
        return result;
    }

    public void callRuleEngine(Map<String, Object> column2Value, Map<String, Object> requestMap, Map<String, Object> result) {
        // Only a responseCode of 200, compared as a string, counts as success. Any other code
        // throws a business exception and aborts the whole matching run.
        final Map<String, Object> responseMap = WTCServiceHelper.invokeHRMPService("brm", "IBRMRuleService", "callRuleEngine", new Object[]{requestMap});
        if (HRStringUtils.equals(String.valueOf(responseMap.get("responseCode")), "200")) {
            final List<Map<String, Object>> policyResults = (List<Map<String, Object>>) responseMap.get("policyResults");
            LOG.info("CoordinationService.callRuleEngine:sceneNumber={},policyId={},policyResults.size={}", requestMap.get("sceneNumber"), ((List) requestMap.get("executePolicyIds")).get(0), policyResults.size());
            // Only the first policy result is read, matching the single policy id each request
            // carries. If it has rule results, the first rule's matchResults are used; otherwise
            // the policy's defaultResults are copied. Example: defaultResults {wtp_attperiod: 9}
            // sets column period to 9.
            if (WTCCollections.isNotEmpty(policyResults)) {
                List<Map<String, Object>> ruleResults = (List<Map<String, Object>>) policyResults.get(0).get("ruleResults");
                if (ruleResults != null && ruleResults.size() > 0) {
                    final Map<String, Object> stringObjectMap = ruleResults.get(0);
                    putRes(column2Value, stringObjectMap);
                } else {
                    final Map<String, Object> defaultResults = (Map<String, Object>) policyResults.get(0).get("defaultResults");
                    defaultResults.forEach((key, value) -> column2Value.put(outParam2fileColumn.get(key), value));
                }

            }
            if (HRStringUtils.equals("200", String.valueOf(responseMap.get("responseCode")))) {
                result.put("responseCode", "200");
            }
            // responseDesc is overwritten on every call, so result ends up holding the description
            // from the last policy called.
            result.put("responseDesc", responseMap.get("responseDesc"));
        } else {
            throw new KDBizException(CoordinationKDString.callRuleEngineFailTips());
        }
    }


    /**
     * Copies one rule's matchResults into column2Value, translating each output key through
     * outParam2fileColumn. An unmapped key lands under a null key.
     */
    private void putRes(Map<String, Object> column2Value, Map<String, Object> stringObjectMap) {
        final Map<String, Object> matchResults = (Map<String, Object>) stringObjectMap.get("matchResults");
        matchResults.forEach((key, value) -> column2Value.put(outParam2fileColumn.get(key), value));
    }

    /**
     * Makes one remote call per scene to fetch that scene's input parameters. It returns a map
     * from each parameter number to the property numbers of its input object.
     */
    public Map<String, Set<String>> getSceneInputParam() {
        final boolean qtFormulaOpen = WTCGrayscaleUtils.isQTFormulaOpen();
        List<Long> sceneIds = Arrays.stream(CoordinationConfTypeEnums.values()).map(CoordinationConfTypeEnums::getSceneId).collect(Collectors.toList());

        sceneIds.removeIf(sceneId -> !qtFormulaOpen && CoordinationConfTypeEnums.QF.getSceneId().equals(sceneId));
        Map<String, Set<String>> res = new HashMap<>(17);
        for (Long sceneId : sceneIds) {
            final List<Map<String, Object>> response = WTCServiceHelper.invokeHRMPService("brm", "IBRMSceneParamService", "getSceneInputParams", new Object[]{sceneId});
            for (Map<String, Object> map : response) {
                final String number = (String) map.get("number");
                // Only parameters whose input object is a DynamicObject contribute property
                // numbers, and computeIfAbsent merges the sets for the same parameter number
                // across scenes. Any other parameter stores an empty set only when no earlier
                // scene gathered one for that number.
                if (map.get("inputobject") != null && map.get("inputobject") instanceof DynamicObject) {
                    List<Map<String, String>> inputdynprop = (List<Map<String, String>>) map.get("inputdynprop");
                    final Set<String> propColumns = res.computeIfAbsent(number, e -> new HashSet<>());
                    for (Map<String, String> prop : inputdynprop) {
                        propColumns.add(prop.get("number"));
                    }
                    res.put(number, propColumns);
                } else {
                    res.putIfAbsent(number, new HashSet<>());
                }
            }
        }
        // The JSON serialisation runs only when debug logging is enabled, so its cost is skipped
        // otherwise.
        if (LOG.isDebugEnabled()) {
            LOG.debug("CoordinationService.getSceneInputParam:{}", JSON.toJSONString(res));
        }
        return res;
    }

    public Map<String, String> checkSchedule(long orgId, Map<String, Set<Long>> scheduleIdMap) {
        return Maps.newHashMapWithExpectedSize(0);
    }


    // 按协同配置为每种类型决定未命中规则时是否清空对应字段
    public void initNoMatchRules(DynamicObject newAttFile, TranChangeWrapper tranChangeWrapper) {

        // Entries are keyed by type, keeping the first entry when two share a type. Each distinct
        // policy id's retrundefault flag is loaded in a single query, for use when an entry has no
        // policy JSON.
        final DynamicObject dynamicObject = CONF_HELPER.loadSingle(tranChangeWrapper.getConfigId());
        final DynamicObjectCollection entryDys = dynamicObject.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> map = entryDys.stream().collect(Collectors.toMap(entryDy -> entryDy.getString("type"), entryDy -> entryDy, (a, b) -> a));
        final HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_policy_edit");
        final Object[] array = entryDys.stream().map(entryDy -> entryDy.getLong("policy")).distinct().toArray();
        DynamicObject[] policyDys = helper.queryOriginalArray("id, retrundefault", new QFilter[]{new QFilter("id", "in", array)});
        final Map<Long, Boolean> policyMap = Arrays.stream(policyDys).collect(Collectors.toMap((policyDy) -> policyDy.getLong("id"), policyDy -> policyDy.getBoolean("retrundefault"), (a, b) -> a));
        List<CoordinationConfigModel> list = Lists.newArrayListWithExpectedSize(10);
        // One model is produced for every configuration type, QF included regardless of its
        // switch, and its setEmpty ends up null, TRUE or FALSE by the branches below.
        for (CoordinationConfTypeEnums typeEnums : CoordinationConfTypeEnums.values()) {
            CoordinationConfigModel model = new CoordinationConfigModel();
            model.setCoordinationConfTypeEnums(typeEnums);
            final DynamicObject scheduleDy = map.get(typeEnums.getCode());
            if (scheduleDy != null) {
                final String policyJson = scheduleDy.getString("policyjson");
                final long policyId = scheduleDy.getLong("policy");
                // This branch runs when the entry has policy JSON or a non-zero policy id. The
                // JSON's defaultresultap takes precedence over the stored policy's retrundefault
                // flag.
                if (!(HRStringUtils.isEmpty(policyJson) && policyId == 0L)) {
                    Object defaultResultAp;
                    if (HRStringUtils.isNotEmpty(policyJson)) {
                        defaultResultAp = ((Map<String, Object>) JSON.parseObject(policyJson, Map.class)).get("defaultresultap");
                    } else {
                        defaultResultAp = policyMap.get(policyId);
                    }

                    final String fieldStr = CoordinationConfTypeEnums.getRightDependencyFieldStr(typeEnums.getCode());
                    // setEmpty stays null when the default flag is TRUE or the file already holds
                    // a value in the type's dependency field. Example: with the flag false and
                    // that field empty, nomatchrules B gives TRUE, and any other value gives
                    // FALSE.
                    if (Boolean.TRUE.equals(defaultResultAp) || !ObjectUtils.isEmpty(newAttFile.get(fieldStr))) {
                        model.setSetEmpty(null);
                    } else {
                        if ("B".equals(scheduleDy.getString("nomatchrules"))) {
                            model.setSetEmpty(Boolean.TRUE);
                        } else {
                            model.setSetEmpty(Boolean.FALSE);
                        }
                    }
                } else {
                    // With neither policy JSON nor a policy id, nomatchrules alone decides: B
                    // gives TRUE, anything else gives FALSE.
                    if ("B".equals(scheduleDy.getString("nomatchrules"))) {
                        model.setSetEmpty(Boolean.TRUE);
                    } else {
                        model.setSetEmpty(Boolean.FALSE);
                    }
                }
            } else {
                // Types with no entry in the configuration always get FALSE.
                model.setSetEmpty(Boolean.FALSE);
            }
            list.add(model);
        }
        // Handed to the wrapper in enum declaration order, one model per configuration type.
        tranChangeWrapper.setCoordinationConfigModelList(list);
    }
}
