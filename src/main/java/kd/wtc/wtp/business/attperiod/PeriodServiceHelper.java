/*
 * Saves per-person attendance period records and their cut-split data, reads and updates period
 * sync results, and back-fills cut-off dates on period entries from deadline rules. Saving loads
 * stored rows by id, changes only the status or storage flags of rows it finds, and creates rows
 * for the rest. It then marks the effective by-period confirmation records of periods now in
 * status "0" as invalid and sends a message for them. The cut-off fill takes a rule's float value,
 * unit and float seconds and adds them to each entry's end date, using natural days directly and
 * an extension plugin for any other unit. It then clamps the result between the entry's own end
 * date and the end date of the row above it. Every method builds its own HRBaseServiceHelper on a
 * fixed entity and keeps no state between calls.
 */
package kd.wtc.wtp.business.attperiod;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.wtc.wtp.business.attperiod.CutOffDayEvent;
import kd.sdk.wtc.wtp.business.attperiod.CutOffDayExtPlugin;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtbs.business.task.common.WTCTaskBusinessStatusEnum;
import kd.wtc.wtbs.business.util.BaseDataUtils;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.attperiod.PerAttPeriodQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.enums.DataStatus;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.Page;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.period.PerAttPeriod;
import kd.wtc.wtbs.common.model.period.PerAttPeriodQueryParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtp.business.attconfirm.AttConfirmHelper;
import kd.wtc.wtp.business.attconfirm.impl.AttConfirmQueryServiceImpl;
import kd.wtc.wtp.business.attperiod.task.model.PerPeriodEntity;
import kd.wtc.wtp.common.enums.DeadLineRuleUnitEnum;
import kd.wtc.wtp.common.enums.LooTypeEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordTypeEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConfirmDataStatusEnum;
import kd.wtc.wtp.common.kdstring.PeriodDeadLineRuleKDString;
import kd.wtc.wtp.enums.attperiod.PeriodCutTypeEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 考勤期间入口服务
 */
public class PeriodServiceHelper {

    private static final Log LOG = LogFactory.getLog(PeriodServiceHelper.class);

    /**
     * Returns the bean held by the application context, not a new object, so the self-calls below
     * that use it go through that managed instance.
     */
    public static PeriodServiceHelper getInstance(){
        return WTCAppContextHelper.getBean(PeriodServiceHelper.class);
    }

    /**
     * 结果保存(考勤期间和期间切分)
     * @param perPeriodEntityList   考勤期间数据
     * @param periodCutTypeEnumSetMap    考勤期间切分规则
     */
    public void savePerPeriodDynData(List<PerPeriodEntity> perPeriodEntityList, Map<PeriodCutTypeEnum, Set<Long>> periodCutTypeEnumSetMap) {
        // Each step runs only when its own input is non-empty, so either one can run alone; when
        // both run, period records are saved before cut data.
        PeriodServiceHelper instance = PeriodServiceHelper.getInstance();
        if(!CollectionUtils.isEmpty(perPeriodEntityList)){
            instance.savePerPeriodData(perPeriodEntityList);
        }

        if(!CollectionUtils.isEmpty(periodCutTypeEnumSetMap)){
            instance.savePeriodCutData(periodCutTypeEnumSetMap);
        }
    }

    private void savePeriodCutData(Map<PeriodCutTypeEnum, Set<Long>> periodCutTypeEnumSetMap) {

        // Each cut type is handed to PerAttPeriodDataService together with its id set, one call
        // per type.
        for (Map.Entry<PeriodCutTypeEnum, Set<Long>> mapEntry : periodCutTypeEnumSetMap.entrySet()) {
            PeriodCutTypeEnum key = mapEntry.getKey();
            PerAttPeriodDataService.getInstance().saveAndDeleteCutData(mapEntry, key);
        }
    }

    /**
     * 保存考勤期间部分结果，考勤期间状态=失效的去更新考勤确认状态也为失效
     * @param successDataList
     */
    public void savePerPeriodData(List<PerPeriodEntity> successDataList) {

        // Entities with business status "0" and update entities add their ids to this lookup, so only
        // those can match a stored row below; every other entity goes to the create branch.
        Set<Long> perPeriodIdSet = successDataList.stream().filter(d -> "0".equals(d.getBusinessStatus()) || d.isUpdate())
                .map(PerAttPeriod::getPrimaryId).collect(Collectors.toSet());

        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_perattperiod");
        // Full objects are loaded, not original-query rows, because they are changed in place and
        // passed back to save.
        DynamicObject[] perAttPeriodDys = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id","in",perPeriodIdSet)});
        // Keyed by id; if the same id came back twice, the first object is kept.
        Map<Long, DynamicObject> perPeriodMap = Arrays.stream(perAttPeriodDys)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (a, b) -> a));

        DynamicObject[] perPeriodDyArray = successDataList.stream().map(perPeriodEntity -> {
            Long primaryId = perPeriodEntity.getPrimaryId();
            DynamicObject perPeriodDy = perPeriodMap.get(primaryId);
            if(perPeriodDy != null){    // DB存在时,只更新业务状态和两个不存储标识
                // An update entity changes only the two storage flags and leaves the stored
                // business status as it is; any other entity found in the map changes only its
                // business status.
                if(perPeriodEntity.isUpdate()){
                    perPeriodDy.set("firstnotstorage",perPeriodEntity.isFirstNotStorage());
                    perPeriodDy.set("laststorage",perPeriodEntity.isLastStorage());
                }else {
                    perPeriodDy.set("busistatus",perPeriodEntity.getBusinessStatus());
                }
            }else {         // DB不存在时，新增数据
                // 创建动态对象 设置字段数据
                perPeriodDy = helper.generateEmptyDynamicObject();
                // A new row records both the file boid (attfileid) and the file version id
                // (attfilevid), and both the period entry id and the period id; the creator is the
                // user running the call.
                perPeriodDy.set("attfileid",perPeriodEntity.getFileBoId());
                perPeriodDy.set("attfilevid",perPeriodEntity.getFileId());
                perPeriodDy.set("attperson",perPeriodEntity.getPersonId());
                perPeriodDy.set("periodentry",perPeriodEntity.getAttPeriodId());
                perPeriodDy.set("startdate",perPeriodEntity.getPerAttBeginDate());
                perPeriodDy.set("enddate",perPeriodEntity.getPerAttEndDate());
                perPeriodDy.set("totaldays",perPeriodEntity.getTotalDays());
                perPeriodDy.set("busistatus",perPeriodEntity.getBusinessStatus());
                perPeriodDy.set("firstnotstorage",perPeriodEntity.isFirstNotStorage());
                perPeriodDy.set("laststorage",perPeriodEntity.isLastStorage());
                perPeriodDy.set("number",perPeriodEntity.getNumber());
                perPeriodDy.set("period",perPeriodEntity.getPeriodId());
                perPeriodDy.set("creator",UserServiceHelper.getCurrentUserId());
            }
            return perPeriodDy;
        }).toArray(DynamicObject[]::new) ;

        // One save call covers the updated and the newly built rows together.
        helper.save(perPeriodDyArray);

        // 获取业务状态为失效 且主键 不为0 的动态对象,筛选出主键集合 (在生成新数据时主键为0,需要过滤)
        Set<Long> invalidAttConfirmDataAttPerIdSet  = Arrays.stream(perPeriodDyArray)
                .filter(d -> d.getLong("id") != 0 && "0".equals(d.getString("busistatus")))
                .map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());

        // Only by-period confirmation records that are still effective and point at one of the
        // periods now in status "0" are selected.
        QFilter cusQFilter = new QFilter("type","=", AttConRecordTypeEnum.BY_PERIOD.getCode())
                .and(new QFilter("perattperiod", "in",invalidAttConfirmDataAttPerIdSet))
                .and(new QFilter("datastatus", "=", AttConfirmDataStatusEnum.EFFECT.getCode()));

        // The ids this returns are the records that were switched to invalid, and only they get
        // the message below.
        List<Long> attConRecordIds = AttConfirmQueryServiceImpl.getInstance().updateDataStatusAttConfirmRecord(cusQFilter, AttConfirmDataStatusEnum.INVALID);

        // 发送消息模板
        AttConfirmHelper.getInstance().sendMessageWhenAttConRecordInvalidity(attConRecordIds,null);

    }

    /**
     * 获取同步任务结果根据id 和 属性
     * @param pkValue
     * @param queryFields
     * @return
     */
    public DynamicObject getPeriodSynTaskByTaskId(Object pkValue,String queryFields) {
        // Reads one sync result by primary key, returning only the requested fields.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_periodsynresult");
        return helper.queryOriginalOne(queryFields, pkValue);
    }

    /**
     * 根据任务id,返回可以重新运行的考勤档案id
     * @param taskId 任务id
     * @param attFileBoIds 界面选择的考勤档案长整数 可为空
     * @return
     */
    public Set<Long> getReRunFileVidByTaskId(Object taskId, Set<Long> attFileBoIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_periodtaskdetail");

        // A non-empty selection from the caller is used as given; only when it is null or empty
        // are all file boids recorded in the task's detail rows collected.
        Set<Long> fileBoIdSet = attFileBoIds;
        if(CollectionUtils.isEmpty(attFileBoIds)){  // 若界面选择考勤档案为空,则查询任务下所有档案长整数
            DynamicObject[] taskDetailDys = helper.queryOriginalArray("attFileBoId", new QFilter[]{new QFilter("taskid", "=", taskId)});
            fileBoIdSet= Arrays.stream(taskDetailDys).
                    map(taskDetailDy -> taskDetailDy.getLong("attFileBoId"))
                    .collect(Collectors.toSet());
        }

        // 获取对应的所有有权限的考勤档案  这里需要权限过滤
        AttFileF7QueryParam queryParam = new AttFileF7QueryParam();
        queryParam.setSetBoIds(fileBoIdSet);
        queryParam.setProperties("id");
        // The permission check runs on the attfile field of the wtp_periodtaskdetail form in the
        // wtp app, so files the current user may not see drop out of the result.
        queryParam.setPermField("attfile");     // 权限字段不能为空
        queryParam.setFormId("wtp_periodtaskdetail");
        queryParam.setAppId("wtp");

        // Page 0 with a size of 1000000 is meant to return every permitted file in a single page.
        Page<DynamicObject> attFileDys = AttFileQueryServiceImpl.getInstance().queryAttFileF7WithPerm(queryParam, 0, 1000000);
        // The result is the id of each permitted file, not the boids passed in, and duplicates
        // collapse in the set.
        return attFileDys.getListRecords().stream().map(fileDy -> fileDy.getLong("id")).collect(Collectors.toSet());
    }

    public void updatePeriodSynStatus(String category, Long bizTaskId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtp_periodsynresult");
        // The sync result row is found by its periodsyntask link, not by its own id.
        DynamicObject periodSynDy = serviceHelper.loadDynamicObject(new QFilter[]{new QFilter("periodsyntask","=",bizTaskId)});
        if(periodSynDy != null){
            // The sign of the task's current business status, looked up by category and task id,
            // is copied into synstatus.
            WTCTaskBusinessStatusEnum wtcTaskBusinessStatusEnum = WTCTaskServiceHelper.getWTCTaskBusinessStatusEnumByTaskId(category,bizTaskId);
            periodSynDy.set("synstatus",wtcTaskBusinessStatusEnum.getSign());
            serviceHelper.updateOne(periodSynDy);
        }else {
            // No row to update is only logged; the caller gets no error.
            LOG.info("PeriodServiceHelper.updatePeriodSynStatus err, periodSynDy not exist");
        }
    }

    public DynamicObject getPeriodSynTask(QFilter qFilter, String queryFields) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_periodsynresult");
        // Same entity as getPeriodSynTaskByTaskId, but selected by any caller-built filter.
        return helper.queryOriginalOne(queryFields, qFilter);
    }


    public void updatePeriodSynResultDate(Long taskId, Date startDate, Date endDate) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_periodsynresult");
        // The row is found by its sync task link; when none exists, the dates are not written and
        // nothing is reported.
        DynamicObject dy = helper.loadDynamicObject(new QFilter("periodsyntask","=",taskId));
        if(dy != null){
            dy.set("startdate",startDate);
            dy.set("enddate",endDate);
            helper.updateOne(dy);
        }
    }

    /**
     * 期间是否被引用 是的话返回引用的值  反之取反
     * @param perAttPeriodIds
     * @return
     */
    public List<Object> checkPerAttPeriodReferences(Object[] perAttPeriodIds,boolean isExists) {
        Map<Object, BaseDataCheckRefrenceResult> map = BaseDataUtils.existReferences("wtp_perattperiod", perAttPeriodIds);
        // Keeps only the ids that the reference check flags as referenced.
        List<Object> list = map.entrySet().stream().filter(mapEntry -> mapEntry.getValue().isRefence()).map(Map.Entry::getKey).collect(Collectors.toList());
        // Example: ids 1, 2 and 3 with only 2 referenced give [2] when isExists is true and [1, 3]
        // in input order when it is false.
        if(isExists){
            return list;
        }else {
            return Arrays.stream(perAttPeriodIds).filter(id -> !list.contains(id)).collect(Collectors.toList());
        }
    }

    public Object[] updatePerAttPeriodBuSiStatus(List<Long> boIdList) {
        // An empty or null list returns an empty array without running any query.
        if(CollectionUtils.isEmpty(boIdList)){
            return new Object[0];
        }
        PerAttPeriodQueryParam req = new PerAttPeriodQueryParam();
        req.setProperties("id,busistatus,attfileid");
        // The set first holds attendance file boids for the query, then at the clear below it is
        // reused to hold the matching period record ids.
        Set<Long> boIdSet = new HashSet<>(boIdList);
        req.setAttFileBoIdSet(boIdSet);
        // Only periods currently in business status "1" for these files are picked, and each of
        // them is switched to "0" below.
        req.setBusiStatus("1");
        List<DynamicObject> tempPerAttPeriodList = PerAttPeriodQueryServiceImpl.getInstance().queryPerAttPeriodDy(req);
        boIdSet.clear();
        tempPerAttPeriodList.stream().map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy,"id")).forEach(boIdSet::add);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_perattperiod");
        QFilter[] qFilters = {new QFilter("id","in",boIdSet)};
        // The records are queried again by id so that the same properties can be changed and
        // written back with update.
        DynamicObject[] perAttPeriodDys = helper.query(req.getProperties(), qFilters);
        List<DynamicObject> perAttPeriodList = Arrays.stream(perAttPeriodDys).collect(Collectors.toList());
        perAttPeriodList.forEach(file -> file.set("busistatus","0"));
        Object[] update = helper.update(perAttPeriodList.toArray(new DynamicObject[0]));
        // Returns whatever helper.update returns for the changed records.
        return update;
    }
    /**
     * 期末规则回填
     * @param source
     * @param objDy
     * @param dataEntities
     */
    public void genDeadLineRuleEntity(String source, DynamicObject objDy, DynamicObject[] dataEntities) {
        // Nothing to fill for a null or empty array.
        if(null == dataEntities || dataEntities.length == 0){
            return;
        }
        // The loop type is read from the first entity only; an unknown code stops the whole fill
        // with no changes made.
        LooTypeEnum enumByCode = LooTypeEnum.getEnumByCode(dataEntities[0].getString("looptype"));
        if(null == enumByCode){
            return;
        }
        Long floatValue = objDy.getLong("floatvalue");
        String unit = objDy.getString("unit");
        // A float time of -1 counts as zero extra seconds.
        Long folatTimeV = objDy.getLong("folattime") == -1 ? 0 :objDy.getLong("folattime");

        // For source "1", each entry's cut-off is its own end date plus the rule offset, with none
        // of the clamping that fillCutOffDay applies.
        if("1".equals(source)){     //期间方案引用规则
            // 这里需要回填截止日期
            for (DynamicObject dy : dataEntities) {
                Date endDate = dy.getDate("attperiodentry.enddate");
                Date codEvDate = calcByLoopType(unit, endDate, floatValue, folatTimeV);
                dy.set("attperiodentry.cutoffdate",codEvDate);
            }
        }else {     //期末规则引用期间
            // The stored version of the rule's period is loaded so that comparePeriod can tell
            // which page entries kept their id and date range.
            Long periodId = objDy.getLong("period.id");
            Set<Long> idSets = new HashSet<>();
            idSets.add(periodId);
            List<DynamicObject> deadLineListFromDB = PeriodServiceHelper.getInstance().getPeriodByIds(idSets);
            for(DynamicObject dynamic: dataEntities) {
                DynamicObjectCollection dynamicObjectCollection = dynamic.getDynamicObjectCollection("attperiodentry");
                // Entries are ordered by begin date with the latest first and missing dates last,
                // so index i-1 is the later period and i+1 the earlier one; fillCutOffDay relies
                // on this order.
                dynamicObjectCollection.sort(Comparator.comparing(co->co.getDate("begindate"),Comparator.nullsLast(Comparator.reverseOrder())));
                for(int i=0; i< dynamicObjectCollection.size(); i++){
                    DynamicObject dy =  dynamicObjectCollection.get(i);
                    if(null == dy){
                        continue;
                    }
                    // A changed entry gets no cut-off here itself; only its neighbours are
                    // recomputed, while an unchanged entry is recomputed in the else branch.
                    if(!comparePeriod(objDy,deadLineListFromDB,dy)){    // 范围变动处理
                        if(((i - 1) >= 0)){     // 因为变动，要同步给上一个期间也赋值
                            DynamicObject perDy = dynamicObjectCollection.get(i - 1);
                            fillCutOffDay(floatValue, unit, folatTimeV, dynamicObjectCollection, i - 1, perDy);
                        }
                        if(((i + 1) < dynamicObjectCollection.size())){     // 因为变动，要同步给下一个期间也赋值
                            DynamicObject lastDy = dynamicObjectCollection.get(i + 1);
                            fillCutOffDay(floatValue, unit, folatTimeV, dynamicObjectCollection, i + 1, lastDy);
                        }
                    }else {
                        fillCutOffDay(floatValue, unit, folatTimeV, dynamicObjectCollection, i, dy);
                    }
                }
            }
        }
    }

    /**
     *  期末规则回填截止日期
     */
    private void fillCutOffDay(Long floatValue, String unit, Long folatTimeV, DynamicObjectCollection dynamicObjectCollection, int i, DynamicObject dy) {
        // The rule offset is added to this row's end date; a result earlier than the end date is
        // raised to it, so a cut-off never comes before its own period ends.
        Date endDate = dy.getDate("enddate");
        Date codEvDate = calcByLoopType(unit, endDate, floatValue, folatTimeV);
        if(null != codEvDate && null != endDate && codEvDate.before(endDate)){
            codEvDate = endDate;
        }

        // Index i-1 is the row above, which in the newest-first order is the later period.
        int nextIndex = i - 1;
        Date nextEndDate = null;
        if(nextIndex >= 0){
            DynamicObject dy2 = dynamicObjectCollection.get(nextIndex);
            if(null == dy2){
                // When the row above is null, the method returns before writing any cut-off to
                // this row.
                return;
            }
            nextEndDate = dy2.getDate("enddate");
        }
        // 处理上一行的截至日期必须小于下一行的结束日期
        if(null != codEvDate && null != nextEndDate && codEvDate.compareTo(nextEndDate) >= 0){
            // Example: end date D with 5 days gives D+5, which is kept if the row above ends at
            // D+28; with 40 days it would reach D+40 and is cut to D+28.
            codEvDate = nextEndDate;
        }
        dy.set("cutoffdate", codEvDate);
    }

    /**
     * 比较期间
     * @param cutOffDayByRuleObjFormPage  规则页面实体
     * @param deadLineListFromDB          规则数据库实体
     * @return
     */
    private boolean comparePeriod(DynamicObject cutOffDayByRuleObjFormPage, List<DynamicObject> deadLineListFromDB,DynamicObject dy) {
        // The rule's id on the page is used to load that same rule from the database, which is
        // then compared field by field in ifNotChange.
        long ruleId = WTCDynamicObjectUtils.getBaseDataId(cutOffDayByRuleObjFormPage,"id");
        DynamicObject cutOffDayByRuleObjFormDB = this.getCutOffDayByRuleId(ruleId);
        for(DynamicObject objectFromDB: deadLineListFromDB){
            // A match needs the same entry id and equal begin and end dates; compareTo is called
            // on these dates, so both the stored and the page dates must be set.
            long id = objectFromDB.getLong("attperiodentry.id");
            long periodOfId = dy.getLong("id");
            Date beginDate = objectFromDB.getDate("attperiodentry.begindate");
            Date endDate =  objectFromDB.getDate("attperiodentry.enddate");
            if(id == periodOfId
                    && beginDate.compareTo(dy.getDate("begindate")) == 0
                    && endDate.compareTo(dy.getDate("enddate")) == 0){
                // Only when float value, unit and float time are unchanged is the stored cut-off
                // copied onto the page entry; a rule not yet stored counts as changed.
                if(Boolean.TRUE.equals(ifNotChange(cutOffDayByRuleObjFormPage,cutOffDayByRuleObjFormDB))){
                    // 因为不变化的话，要拿数据库实体的值
                    Date codEvDateFromDB = objectFromDB.getDate("attperiodentry.cutoffdate");
                    dy.set("cutoffdate",codEvDateFromDB);
                }
                // 这个判断的是范围
                return true;
            }
        }
        // No stored entry with the same id and range was found, so the caller treats this entry as
        // changed.
        return false;
    }

    public String checkNeedFill(DynamicObject objDy){
        Object periodDy = objDy.get("period");
        Object floatvalue = objDy.get("floatvalue");
        Object unit = objDy.get("unit");
        Long folatTime = objDy.getLong("folattime");
        // Empty string means period, float value, unit and float time are all set; otherwise the
        // need-fill message is returned for display.
        if(null != periodDy && null != floatvalue && null != unit  && null != folatTime){
            return "";
        }
        return PeriodDeadLineRuleKDString.getPeriodNeedFillKDString();
    }

    /**
     * 根据期间方案循环属性计算日期
     * @param unit
     * @param endDate
     * @param floatValue
     * @param folatTime
     * @return
     */
    private Date calcByLoopType(String unit, Date endDate, Long floatValue,Long folatTime) {

        Date codEvDate = null;
        // The unit code picks the branch: only DAY is computed here, and every other unit goes to
        // the extension plugin.
        DeadLineRuleUnitEnum day = DeadLineRuleUnitEnum.getEnumByCode(unit);
        switch (day) {
            case DAY:           //   目前只支持自然日，其他扩展
                codEvDate = calcWithDay(endDate, floatValue, folatTime);
                break;
            default:
                codEvDate = calcWithExt(unit, endDate, floatValue, folatTime);
        }
        return codEvDate;
    }

    /**
     * 扩展机制计算
     * @param unit
     * @param endDate
     * @param floatValue
     * @return
     */
    private Date calcWithExt(String unit, Date endDate, Long floatValue,Long folatTime) {
        // The event carries the unit and float value to the plugin, which is expected to put the
        // offset in milliseconds back on the same event.
        CutOffDayEvent cutOffDayEvent = new CutOffDayEvent(unit, floatValue);
        WTCPluginProxy<CutOffDayExtPlugin> instance = WTCPluginProxyFactory.create(CutOffDayExtPlugin.class,"kd.sdk.wtc.wtp.business.attperiod.CutOffDayExtPlugin");
        instance.invokeReplace(plugin ->{
            if(LOG.isInfoEnabled()){
                LOG.info("cutOffDay,【二开埋点】替换单位开始,调用扩展类：{}",plugin.getClass().getName());
            }
            // 计算反写后期末日期
            plugin.genCutOffDayOfFloatValueByUnit(cutOffDayEvent);
        });
        // If no plugin set the millisecond offset, no cut-off date can be computed and null is
        // returned.
        Long floatValueInMilliseconds = cutOffDayEvent.getFloatValueInMilliseconds();
        if(null != floatValueInMilliseconds){
            // Example: 86400000 ms and 3600 seconds of float time give the end date plus one day
            // and one hour; seconds are multiplied by 1000 to match the millisecond timestamp.
            Long totalValue = endDate.getTime() + floatValueInMilliseconds + (folatTime * 1000);
            Date codEvDate = new Date(totalValue);
            return codEvDate;
        }
        return null;
    }

    /**
     * 计算是按天循环
     * @param endDate
     * @param floatValue
     * @return
     */
    private Date calcWithDay(Date endDate, Long floatValue,Long folatTime) {
        // The day count is added first and the seconds after; example: 2 days and 7200 seconds
        // give the end date plus two days and two hours.
        Date codEvDate = WTCDateUtils.addDays(endDate,floatValue.intValue());
        if(0 != folatTime){
            Long resLongValue = codEvDate.getTime() + (folatTime * 1000);       // 把浮动秒值统一转换到 毫秒
            codEvDate = new Date(resLongValue);
        }
        return codEvDate;
    }

    /**
     * The set holds rule numbers, not ids, and rules are matched on their number field.
     */
    public List<DynamicObject> getPeriodIdByRuleCode(Set<String> idSets) {
        if(CollectionUtils.isEmpty(idSets)){
            return Collections.emptyList();
        }
        // Rule fields come back together with every entry of the linked period, read with an
        // original query.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_cutoffdayrule");
        QFilter[] qFilters = {new QFilter("number", "in", idSets)};
        String selectFiles = "id,number,name,floatmode,unit,floatvalue,folattime,"
                +"period.number,period.name,period.looptype,"
                +"period.attperiodentry.periodname,"
                +"period.attperiodentry.periodcode,"
                +"period.attperiodentry.begindate,"
                +"period.attperiodentry.enddate,"
                +"period.attperiodentry.totaldays,"
                +"period.attperiodentry.backnumber";
        DynamicObject[] dynamicObjects = helper.queryOriginalArray(selectFiles, qFilters);
        // A null result from the query becomes an empty list, so callers never receive null.
        return dynamicObjects != null ? Arrays.stream(dynamicObjects).collect(Collectors.toList()):Collections.emptyList();
    }

    public List<DynamicObject> getPeriodByIds(Set<Long> idSets) {
        if(CollectionUtils.isEmpty(idSets)){
            return Collections.emptyList();
        }
        // Each returned row carries one period entry's id, dates and cut-off date under the
        // attperiodentry prefix.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_attperiod");
        QFilter idFilter = new QFilter("id","in",idSets);
        QFilter[] qFilters = {idFilter};
        String selectFiles = "id,number,name,looptype,attperiodentry.id,"
                +"attperiodentry.periodname,"
                +"attperiodentry.periodcode,"
                +"attperiodentry.begindate,"
                +"attperiodentry.enddate,"
                +"attperiodentry.totaldays,"
                +"attperiodentry.cutoffdate";
        DynamicObject[] dynamicObjects = helper.queryOriginalArray(selectFiles, qFilters);
        // Rows are sorted by entry end date, latest first and missing last, matching the entry
        // order used in genDeadLineRuleEntity.
        return dynamicObjects != null ? Arrays.stream(dynamicObjects).sorted(Comparator.comparing(d -> d.getDate("attperiodentry.enddate"),Comparator.nullsLast(Comparator.reverseOrder())))
                .collect(Collectors.toList()):Collections.emptyList();
    }

    public Map<Long,String> getDeadLineByPeriodId(List<DynamicObject> dys) {
        if(WTCCollections.isEmpty(dys)){
            return Collections.emptyMap();
        }
        // The id of each given object is used as a period id when looking up the rules bound to
        // those periods.
        List<Long> periodIdList = dys.stream().map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "id")).collect(Collectors.toList());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_cutoffdayrule");
        QFilter[] qFilters = {new QFilter("period.id", "in", periodIdList)};
        String selectFiles = "id,number,name,"
                +"period.number,period.name";
        Map<Long,String> resMap = new HashMap<>();
        DynamicObject[] dynamicObjects = helper.queryOriginalArray(selectFiles, qFilters);
        // Each rule found is keyed by its own id, and every key maps to the same period delete
        // message.
        Arrays.stream(dynamicObjects).forEachOrdered(dynamicObject -> {
            String periodDelKDString = PeriodDeadLineRuleKDString.getPeriodDelKDString();
            resMap.put(WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "id"),periodDelKDString);
        });
        return resMap;
    }

    public List<DynamicObject> getDeadLineRel(List<DynamicObject> dys) {
        if(WTCCollections.isEmpty(dys)){
            // Empty input returns null, not an empty list.
            return null;
        }
        // Each given rule must have its period set, since its id is read straight from the period
        // object.
        List<Long> periodIdList = dys.stream().map(dy -> dy.getDynamicObject("period").getLong("id")).collect(Collectors.toList());
        List<Long> ruleIdList = dys.stream().map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "id")).collect(Collectors.toList());

        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_cutoffdayrule");
        QFilter qFilter = new QFilter("period.id", "in", periodIdList);
        // Excluding the given rules leaves only the other rules that are bound to the same
        // periods.
        qFilter.and("id", "not in", ruleIdList);
        QFilter[] qFilters = {qFilter};
        String selectFiles = "id,number,name,"
                +"period.number,period.name";
        DynamicObject[] dynamicObjects = helper.queryOriginalArray(selectFiles, qFilters);
       return Arrays.stream(dynamicObjects).collect(Collectors.toList());
    }

    public DynamicObject getCutOffDayByPeriodId(Long periodId){
        // A null or zero period id returns null without running a query.
        if(null == periodId || 0 == periodId){
            return null;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_cutoffdayrule");
        QFilter[] qFilters = {new QFilter("period.id", "=", periodId)};
        String selectFiles = "id,number,name,floatmode,unit,floatvalue,folattime,"
                +"period.number,period.name,period.looptype,"
                +"period.attperiodentry.periodname,"
                +"period.attperiodentry.periodcode,"
                +"period.attperiodentry.begindate,"
                +"period.attperiodentry.enddate,"
                +"period.attperiodentry.totaldays,"
                +"period.attperiodentry.backnumber";
        // queryOne returns one rule linked to the period, with that period's entries.
        return helper.queryOne(selectFiles, qFilters);
    }

    public DynamicObject getCutOffDayByRuleId(Long ruleId){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_cutoffdayrule");
        // Unlike the period lookup, there is no guard for a null or zero id here.
        QFilter[] qFilters = {new QFilter("id", "=", ruleId)};
        String selectFiles = "id,number,name,floatmode,unit,floatvalue,folattime,"
                +"period.number,period.name,period.looptype,"
                +"period.attperiodentry.periodname,"
                +"period.attperiodentry.periodcode,"
                +"period.attperiodentry.begindate,"
                +"period.attperiodentry.enddate,"
                +"period.attperiodentry.totaldays,"
                +"period.attperiodentry.backnumber";
        return helper.queryOne(selectFiles, qFilters);
    }


    /**
     *  判断在页面和数据库中期末规则不变情况
     */
    public Boolean ifNotChange(DynamicObject cutOffDayByRuleObjFormPage ,DynamicObject cutOffDayByRuleObjFormDB){
        // Either rule being absent gives null, not false.
        if(null == cutOffDayByRuleObjFormPage){
            return null;
        }
        if(null == cutOffDayByRuleObjFormDB){
            return null;
        }
        Long floatValueNew = cutOffDayByRuleObjFormPage.getLong("floatvalue");
        String unitNew = cutOffDayByRuleObjFormPage.getString("unit");
        Long folatTimeNew = cutOffDayByRuleObjFormPage.getLong("folattime");
        Long floatValueOld = cutOffDayByRuleObjFormDB.getLong("floatvalue");
        String unitOld = cutOffDayByRuleObjFormDB.getString("unit");
        Long folatTimeOld = cutOffDayByRuleObjFormDB.getLong("folattime");
        // The rules count as unchanged only when float value, unit and float time are all equal;
        // the page unit must be non-null for this call.
        if( floatValueNew.equals(floatValueOld) &&
                unitNew.equals(unitOld) &&
                folatTimeNew.equals(folatTimeOld)){
            return true;
        }
        return false;
    }

    /**
     * Compares stored entry rows to page rows position by position, up to the shorter length.
     */
    public Boolean ifPeriodNotChange(List<DynamicObject> deadLineList, DynamicObjectCollection dynamicObjectCollection){
        Boolean aBoolean = true;
        int deadLineListSize = deadLineList.size();
        for (int i = 0; i< deadLineListSize; i++){
            DynamicObject rule = deadLineList.get(i);
            // Rows past the end of the page collection are not compared, so extra rows on either
            // side never make the result false.
            if(((dynamicObjectCollection.size()-1)) < i){
                break;
            }
            DynamicObject period = dynamicObjectCollection.get(i);
            long id = rule.getLong("attperiodentry.id");
            // The page row holds the entry id in attperiodentryid, while the stored row reads it
            // through attperiodentry.id.
            long periodOfId = period.getLong("attperiodentryid");
            // Any mismatch in id, begin date or end date sets false, and the loop keeps going
            // without stopping early.
            if(id != periodOfId){
                aBoolean = false;
            }else{
                Date beginDate = rule.getDate("attperiodentry.begindate");
                if(beginDate.compareTo(period.getDate("begindate")) != 0){
                    aBoolean = false;
                }else{
                    Date endDate = rule.getDate("attperiodentry.enddate");
                    if(endDate.compareTo(period.getDate("enddate")) != 0){
                        aBoolean = false;
                    }
                }
            }
        }
        return  aBoolean;
    }

    /**
     *  获取所有期末规则
     * @return
     */
    public List<DynamicObject> getDeadLineRulePeriodRef(){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_cutoffdayrule");
        String selectFiles = "id,number,name,floatmode,unit,floatvalue,folattime,"
                +"period.id,"
                +"period.number,period.name";
        // A null filter loads every deadline rule.
        DynamicObject[] allDeadLineRuleDys = helper.queryOriginalArray(selectFiles, null);
        return allDeadLineRuleDys != null ? Arrays.stream(allDeadLineRuleDys).collect(Collectors.toList()):Collections.emptyList();
    }

    /**
     * 期间方案期末规则解绑
     * @param periodId
     * @param dys
     * @return
     */
    public OperationResult updatePeriodByPeriodId(Long periodId, List<DynamicObject> dys) {
        // 让期末规则字段为空时，需要去期间分录期末规则进行更新操作
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_attperiod");
        QFilter[] qFilters = {new QFilter("id", "=", periodId)};
        DynamicObject dy = helper.loadDynamicObject(qFilters);
        // Returns null when the period is missing or has no entries; the caller gets no
        // OperationResult in these cases.
        if(dy == null){
            return null;
        }
        DynamicObjectCollection attperiodentry = dy.getDynamicObjectCollection("attperiodentry");
        if(CollectionUtils.isEmpty(attperiodentry)){
            return null;
        }
        // 周期未变化不需要保存
        if(CollectionUtils.isEmpty(dys) && null  != attperiodentry.get(0)
                && null == attperiodentry.get(0).get("cutoffdate")){
            return null;
        }
        // No rule entries clears every cut-off date; otherwise each entry takes the cut-off of the
        // rule entry with the same non-empty period code, an entry with no match keeps its value,
        // and when codes repeat the last match wins.
        for (DynamicObject dynamicObject : attperiodentry) {
            if(CollectionUtils.isEmpty(dys)){
                dynamicObject.set("cutoffdate",null);
            }else{
                for (DynamicObject obj : dys) {
                    String periodCode = obj.getString("periodcode");
                    String objPeriodCode = dynamicObject.getString("periodcode");
                    if(StringUtils.isNotEmpty(periodCode) && periodCode.equals(objPeriodCode)){
                        dynamicObject.set("cutoffdate",obj.getDate("cutoffdate"));
                    }
                }
            }
        }
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", "true");
        operateOption.setVariableValue("ishasright", "true");//设置是否校验权限
        // The period's current status is passed to the operation as a variable before the entity
        // itself is set to the save status.
        operateOption.setVariableValue("status", dy.getString("status"));
        dy.set("status", DataStatus.SAVE.getCode());
        operateOption.setVariableValue("op", "invokeOperation");
        // Runs the platform save operation on the period, with warnings ignored, and returns its
        // result.
        return OperationServiceHelper.executeOperate("save", "wtp_attperiod", new DynamicObject[]{dy}, operateOption);
    }

    /**
     * 校验截止日期：不能晚于上一行的截止日期，不能早于当前行的结束日期
     * @param StrOne
     * @param dy
     * @return
     */
    public String checkCodDate(String StrOne,DynamicObject dy,int rowIndex,Date dayLastDate) {
        DynamicObjectCollection dyColl;
        // "1" checks the deadline entry collection; any other value checks the period entry
        // collection.
        if("1".equals(StrOne)){
            dyColl = dy.getDynamicObjectCollection("deadlineattperiodentry");
        }else{
            dyColl = dy.getDynamicObjectCollection("attperiodentry");
        }
        String name = "";
        // The row is read before the size check below, so rowIndex must already be within the
        // collection.
        DynamicObject curDy = dyColl.get(rowIndex);
        if(null != curDy){
            name = curDy.getString("periodname");
        }

        if(dyColl.size() > rowIndex){
            if(((rowIndex - 1) >= 0)){
                DynamicObject netDy = dyColl.get(rowIndex-1);
                if(null != netDy){
                    Date nextEndDate = netDy.getDate("cutoffdate");
                    // A date later than the previous row's cut-off is rejected with the row name;
                    // a previous row without a cut-off is not compared.
                    if(null != dayLastDate && null != nextEndDate && dayLastDate.after(nextEndDate)){
                        String errMsg = PeriodDeadLineRuleKDString.geNextEndDateKDString(name);
                        return errMsg;
                    }
                }
            }
            if(null != curDy){
                Date curEndDate = curDy.getDate("enddate");
                // A current row without an end date returns the need-fill message before the date
                // is compared.
                if(null == curEndDate){
                    return  PeriodDeadLineRuleKDString.getPeriodNeedFillKDString();
                }
                // Example: with an end date of D, the date D-1 is rejected, while D or any later
                // date up to the previous row's cut-off passes and returns an empty string.
                if(null != dayLastDate && dayLastDate.before(curEndDate)){
                    String errMsg = PeriodDeadLineRuleKDString.geCurEndDateKDString(name);
                    return errMsg;
                }
            }
        }
        return "";
    }
}
