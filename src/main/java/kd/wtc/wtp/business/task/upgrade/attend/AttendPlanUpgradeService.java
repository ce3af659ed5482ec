/*
 * Converts the attendance rules referenced by attendance plan entries into new wtp_attendrule
 * records, one per plan version, and points each plan at its new rule. upgrade() loads the plans
 * to convert and fills the four instance maps in a fixed order: plan to rule boids, rule boid to
 * rule object, rule entry to custom attendance time, then data range rows. Only after that does it
 * call genNewRuleByPlan(), which reads these maps, so that method must not run before upgrade()
 * has set them. Plans are saved first, then the new rules are written through the time history
 * service, and a non-200 response becomes an exception.
 */
package kd.wtc.wtp.business.task.upgrade.attend;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.history.service.WTCCommonHisService;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtp.business.task.upgrade.billcommon.BillUpgradeCommonService;

/**
 * 考勤方案升级：将方案分录中的考勤规则转换为新的考勤规则
 */
public class AttendPlanUpgradeService {
    private final HRBaseServiceHelper planServiceHelper = new HRBaseServiceHelper("wtp_attendplan");
    /**
     * Keyed by plan id. Every plan passed to getPlanAndRuleEntryMap has an entry here, which is
     * empty when the plan lists no rule.
     */
    private Map<Long, Set<Long>> planAndRuleEntryMap;
    /**
     * Looked up by rule boid in genNewRuleByPlan. It holds the rules that getCurrentRuleByIds
     * returns for the boids collected from plan entries.
     */
    private Map<Long, DynamicObject> ruleIdAndBoDy;
    private Map<Long, Long> ruleEntryIAndAttCusTimeId;
    private DynamicObject[] dataRangeData;


    public void upgrade() {
        BillUpgradeCommonService commonService = new BillUpgradeCommonService();
        List<DynamicObject> needUpdatePlan = commonService.queryNeedUpdatePlan("wtp_attendplan", "attdencerule");
        if (CollectionUtils.isEmpty(needUpdatePlan)) {
            return;
        }
        // Maps each plan boid to its current-version row, so that converting another version can
        // also update that row. If two current rows share a boid, the first one is kept.
        Map<Long, DynamicObject> currentVersionMap = needUpdatePlan.stream()
            .filter(attendPlan -> attendPlan.getBoolean("iscurrentversion"))
            .collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity(), (o1, o2) -> o1));
        planAndRuleEntryMap = getPlanAndRuleEntryMap(needUpdatePlan);
        AttendRuleTimeTaskService service = new AttendRuleTimeTaskService();
        Set<Long> allRuleBoId = Sets.newHashSetWithExpectedSize(planAndRuleEntryMap.size());
        planAndRuleEntryMap.forEach((key, val) -> allRuleBoId.addAll(val));
        ruleIdAndBoDy = commonService.getCurrentRuleByIds(allRuleBoId, "wtp_attendrule");
        ruleEntryIAndAttCusTimeId = service.getEntryIdAndCustomAttId(ruleIdAndBoDy.keySet());
        Set<Long> dataRangeId = Sets.newHashSetWithExpectedSize(ruleIdAndBoDy.size());
        // Data range rows are looked up by each rule object's id field, not by the boid key of the
        // map.
        ruleIdAndBoDy.forEach((key, val) -> dataRangeId.add(val.getLong("id")));
        dataRangeData = service.getDataRangeData(dataRangeId);
        // 生成新的dy，准备分版本插入到考勤规则实体中
        List<DynamicObject> insertRule = Lists.newArrayListWithExpectedSize(10);
        // One id is reserved per plan as an upper bound. idIndex advances only when a rule is
        // produced, so the ids used are contiguous and any tail stays unused. With three plans
        // where the first is skipped, the second plan gets ruleIds[0] and the third gets
        // ruleIds[1].
        long[] ruleIds = DB.genGlobalLongIds(needUpdatePlan.size());
        int idIndex = 0;
        for (DynamicObject planDy : needUpdatePlan) {
            if (planDy.getBoolean("iscurrentversion") && "C".equalsIgnoreCase(planDy.getString("status"))) {
                continue;
            }
            DynamicObject newRule = genNewRuleByPlan(planDy, ruleIds[idIndex]);
            if (newRule == null) {
                continue;
            }
            insertRule.add(newRule);
            planDy.set("attdencerule_id", ruleIds[idIndex]);

            // 数据状态为1时，同步把当前版本计划的attdencerule_id设置为新规则
            String dataStatus = planDy.getString("datastatus");
            DynamicObject currentVersionDy = currentVersionMap.get(planDy.getLong("boid"));
            // When this version's datastatus is 1, the current-version row with the same boid also
            // points at the new rule, so both rows refer to the same id.
            if (currentVersionDy != null && HRStringUtils.equalsIgnoreCase(dataStatus, "1")) {
                currentVersionDy.set("attdencerule_id", ruleIds[idIndex]);
            }
            idIndex++;
        }
        // If no rule was generated, the method returns before any write, and the plans are not
        // saved either.
        if (CollectionUtils.isEmpty(insertRule)) {
            return;
        }
        // Every loaded plan is saved, including the skipped ones, before the rules they now refer
        // to are written.
        planServiceHelper.update(needUpdatePlan.toArray(new DynamicObject[0]));
        HisResponse<VersionChangeRespData> versionChangeRespDataHisResponse = WTCCommonHisService
            .saveTimeHisModelData(insertRule.toArray(new DynamicObject[0]), "wtp_attendrule", DB.genGlobalLongId(), Boolean.FALSE);
        if (!HRStringUtils.equals(versionChangeRespDataHisResponse.getCode(), "200")) {
            throw new KDBizException("error in update attplan case by saveTimeHisModelData ");
        }
    }

    private DynamicObject genNewRuleByPlan(DynamicObject plan, long newRuleVid) {
        // 查出来每个具体的考勤规则，将其转化为新规则的实体内容
        long planId = plan.getLong("id");
        Set<Long> ruleBoIdList = planAndRuleEntryMap.get(planId);
        if (CollectionUtils.isEmpty(ruleBoIdList)) {
            return null;
        }
        BillUpgradeCommonService commonService = new BillUpgradeCommonService();
        DynamicObject newRule = commonService.genRuleCommonInfo("wtp_attendrule", plan, newRuleVid);
        AttendRuleTimeTaskService service = new AttendRuleTimeTaskService();
        DynamicObjectCollection newRuleEntries = newRule.getDynamicObjectCollection("attendruleentity");
        int i = 0;
        // Entry order and seq follow the set's iteration order, not the plan entries' fseq. Null
        // or zero boids are skipped without using a seq, so seq runs 1, 2, 3 with no gaps.
        for (Long ruleBoId : ruleBoIdList) {
            if (ruleBoId == null || ruleBoId == 0) {
                continue;
            }
            DynamicObject entryDy = newRuleEntries.addNew();
            service.convertRuleDyToRuleCal(ruleIdAndBoDy.get(ruleBoId), entryDy, i, dataRangeData, ruleEntryIAndAttCusTimeId);
            entryDy.set("seq", i + 1);
            i++;
        }
        return newRule;
    }

    private Map<Long, Set<Long>> getPlanAndRuleEntryMap(List<DynamicObject> needQueryPlanDys) {
        Set<String> planIdStringSets =
            needQueryPlanDys.stream().map(dynamicObject -> dynamicObject.getLong("id") + "").collect(Collectors.toSet());
        Set<Long> planIdSets = needQueryPlanDys.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
        DBRoute dbRoute = getDBRoute();
        if (CollectionUtils.isEmpty(planIdSets)) {
            return Collections.emptyMap();
        }

        // Seeding an empty set for each plan makes result.get(fid) non-null for every row the
        // query can return, because its IN list contains exactly these ids.
        Map<Long, Set<Long>> result = Maps.newHashMapWithExpectedSize(planIdSets.size());
        for (Long planId : planIdSets) {
            result.put(planId, Sets.newHashSetWithExpectedSize(16));
        }

        String ids = String.join(",", planIdStringSets);
        // Only fid and fattruleid are read from the result. Rows with a null or zero rule id add
        // nothing.
        String sql = "SELECT fentryid, fseq, fattruleid, fentryboid, fid FROM t_wtp_attendplanentry where fid in (" + ids + ");";
        DataSet ruleEntrySet = HRDBUtil.queryDataSet("getPlanAndRuleEntryMap", dbRoute, sql);
        Iterator<Row> entry = ruleEntrySet.iterator();
        while (entry.hasNext()) {
            Row next = entry.next();
            Long fid = next.getLong("fid");
            Set<Long> attRuleIds = result.get(fid);
            Long fattruleid = next.getLong("fattruleid");
            if (fattruleid != null && fattruleid != 0) {
                attRuleIds.add(fattruleid);
            }
        }
        ruleEntrySet.close();

        return result;
    }

    /**
     * Sends the raw query to the database that stores wtp_attendplan, using the route key from
     * that entity's metadata.
     */
    private DBRoute getDBRoute() {
        IDataEntityType dataEntityType = planServiceHelper.generateEmptyDynamicObject().getDataEntityType();
        return DBRoute.of(dataEntityType.getDBRouteKey());
    }

}
