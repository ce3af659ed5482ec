/*
 * Runs coordination operations on attendance files (wtp_attfilebase) and their schedule records:
 * saving new file versions, modifying current versions, discarding, and syncing person, company,
 * fertility and position data. The add and update paths take a distributed lock keyed on the first
 * record's person id and run their main step in a new transaction. They then reconcile later
 * history slices and schedule rows, split into time-history kinds (versioned by bsed/bsled) and
 * non-time kinds (ranged by startdate/enddate). Every file and schedule operation goes through
 * executeCoordinationOp, which lets an extension plugin replace the operation and records the
 * success primary keys per entity in the TranChangeWrapper.
 */
package kd.wtc.wtp.business.coordination.execute;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wtp.business.coordination.CoordinationExecuteExtPlugin;
import kd.sdk.wtc.wtp.business.coordination.CoreCoordinationParam;
import kd.sdk.wtc.wtp.business.coordination.ExecutingCoordinationEvent;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.business.history.service.WTCCommonHisService;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtp.business.attfile.AttFileHelper;
import kd.wtc.wtp.business.attfile.AttFileServiceImpl;
import kd.wtc.wtp.business.attfile.schedule.AttFileScheduleBusiness;
import kd.wtc.wtp.business.coordination.helper.CoordinationHelper;
import kd.wtc.wtp.business.coordination.wrapper.TranChangeWrapper;
import kd.wtc.wtp.common.kdstring.AttConfirmKDString;
import kd.wtc.wtp.common.kdstring.CoordinationKDString;
import kd.wtc.wtp.common.model.coordination.CoordinationConfigModel;
import kd.wtc.wtp.enums.coordination.CoordinationConfTypeEnums;

/**
 * 执行协同任务的操作，并记录已成功的单据
 */
public class CoordinationOperateExecutor {

    private static final Log LOG = LogFactory.getLog(CoordinationOperateExecutor.class);

    /**
     * Returns the container bean rather than a new object, so every caller shares the same managed
     * instance; discardAttFile also calls back through it.
     */
    public static CoordinationOperateExecutor getInstance() {
        return WTCAppContextHelper.getBean(CoordinationOperateExecutor.class);
    }

    /**
     * Delegates with a null message and null wrapper. The config model list given here is not
     * forwarded, so the save step works with an empty config list and no success ids are recorded
     * on any wrapper.
     */
    public OperationResult addAttFile(List<DynamicObject> attFileDyList,
                                      List<CoordinationConfigModel> coordinationConfigModelList) {
        return addAttFile(attFileDyList, null, null);
    }

    /**
     * Saves new file versions, then pushes data forward into existing later versions of the same
     * employees. Every record first gets an open-ended bsed/bsled range, and the later versions
     * are read before the lock. The save runs in its own transaction under the person lock.
     * Afterwards each later version, in ascending bsed order, is copied onto the saved record,
     * which is then submitted as file_modify. Throws KDBizException when the lock is not obtained
     * or the save throws.
     */
    public OperationResult addAttFile(List<DynamicObject> attFileDyList, DynamicObject messageDy, TranChangeWrapper tranChangeWrapper) {

        // Every new version is made open-ended with the history helper's max end date; bsed
        // follows startdate only when startdate is set, otherwise the caller's bsed stays.
        Date maxEndDate = WTCHisServiceHelper.getMaxEndDate();
        for (DynamicObject attFileSetEffStartDate : attFileDyList) {
            attFileSetEffStartDate.set("bsled", maxEndDate);
            if (attFileSetEffStartDate.getDate("startdate") != null) {
                attFileSetEffStartDate.set("bsed", attFileSetEffStartDate.getDate("startdate"));
            }
        }

        // Logs the fields of the first record only, and only when info logging is on.
        if (LOG.isInfoEnabled() && WTCCollections.isNotEmpty(attFileDyList) && null != attFileDyList.get(0)) {
            final DynamicObject dyLog = attFileDyList.get(0);
            AttFileHelper.logAttFileField(dyLog, "addAttFile", LOG);
        }

        // 锁住异动人员
        long personId = getPersonId(attFileDyList);
        Set<Long> employeeIdSet = attFileDyList.stream().map(d -> WTCDynamicObjectUtils.getBaseDataId(d, "employee")).collect(Collectors.toSet());
        // 补充历史逻辑：验证db中是否已经存在历史数据
        Optional<Date> min = attFileDyList.stream().map(d -> d.getDate("bsed")).min(Date::compareTo);
        Date startQuery = min.orElseGet(WTCHisServiceHelper::getMinEndDate);
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam(false);
        attFileQueryParam.setBeCurrent(Boolean.FALSE);
        attFileQueryParam.setEmpPersonSetIds(employeeIdSet);
        // Only non-current versions starting strictly after the earliest new bsed are loaded. For
        // example, with a new bsed of day 10 and existing versions at day 5 and day 20, only the
        // day 20 version comes back.
        attFileQueryParam.setqFilter(new QFilter("bsed", ">", startQuery));
        // This query's result, grouped by employee, is the only source of the later slices updated
        // after the save, so a version starting on the same day as the new one is never touched.
        List<DynamicObject> files = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam);
        Map<Long, List<DynamicObject>> existFileEmployeeMap = files.stream()
                .collect(Collectors.groupingBy(d -> WTCDynamicObjectUtils.getBaseDataId(d, "employee")));
        // 消息号与动作类型的映射
        Map<String, Long> msgNumberToActionTypeMap = getMsgNumberToActionTypeMap(files);
        // The lock key is built from the first record's person id alone, so a mixed-person batch
        // is serialized under that one person; an empty list yields person id 0.
        // Try-with-resources closes the lock on every exit path, including the exceptions thrown
        // inside.
        try (DLock dLock = DLock.create(getLockKey(personId))) {
            // tryLock is given 60 * 1000 as its wait; if it returns false, no save happens and the
            // caller gets a localized business exception saying another coordination task is
            // running for this person.
            if (!dLock.tryLock(60 * 1000)) {
                LOG.warn("CoordinationOperate addAttFile  can not get lock");
                throw new KDBizException(
                        ResManager.loadKDString("此人已存在正在执行的其他协同任务。",
                                "CoordinationOperateExecutor_0", "wtc-wtp-business", new Object[0]));
            }
            OperationResult addAttFileOperationResult;
            // requiresNew gives the save its own transaction. Any exception marks it for rollback,
            // and the original error is only logged before a generic system-error message is
            // thrown. The transaction ends when this handle closes, so the follow-up modifications
            // below run after it, outside it.
            try (TXHandle required = TX.requiresNew()) {
                try {
                    addAttFileOperationResult = getAddAttFileOperationResult(attFileDyList, messageDy, tranChangeWrapper);
                } catch (Exception exception) {
                    LOG.error(exception);
                    required.markRollback();
                    throw new KDBizException(AttConfirmKDString.getSystemErrorTips());
                }
            }
            List<Object> successPkIds = addAttFileOperationResult.getSuccessPkIds();
            if (WTCCollections.isNotEmpty(successPkIds)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("addAttFile successPkIds {}", JSON.toJSONString(successPkIds));
                }
                Set<Long> saveSuccessFileBoId = successPkIds.stream().map(Long.class::cast).collect(Collectors.toSet());
                AttFileQueryParam attFileQueryParamNewBo = new AttFileQueryParam();
                attFileQueryParamNewBo.setSetBoIds(saveSuccessFileBoId);
                attFileQueryParamNewBo.setAuthCheck(false);
                // Re-reads the saved files by bo id with the auth check turned off, so the
                // follow-up works on the stored form rather than on the input objects.
                List<DynamicObject> saveSuccessFileList = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParamNewBo);
                // Nothing further happens when no later version existed for any employee.
                if (WTCCollections.isNotEmpty(existFileEmployeeMap)) {
                    // Keys in this set are skipped when a later version is copied onto the saved
                    // record, so the saved record keeps its own history fields, boid, org, number
                    // and startdate.
                    Set<String> hisIgnoreKeysSet = WTCHisServiceHelper.getHisIgnoreKeysSet();
                    hisIgnoreKeysSet.add("boid");
                    hisIgnoreKeysSet.add("org");
                    //新建切片成功记录变更人员的number是相同的
                    hisIgnoreKeysSet.add("number");
                    hisIgnoreKeysSet.add("startdate");
                    for (DynamicObject saveSuccessFile : saveSuccessFileList) {
                        long employeeId = WTCDynamicObjectUtils.getBaseDataId(saveSuccessFile, "employee");
                        Date saveSuccessFileStartDate = saveSuccessFile.getDate("bsed");
                        // Snapshot of the saved record taken before the loop overwrites it; it
                        // supplies the position and org relation fields pushed into become-formal
                        // versions.
                        DynamicObject saveSuccessFileCopy = HRBaseServiceHelper.create("wtp_attfilebase").generateEmptyDynamicObject();
                        HRDynamicObjectUtils.copy(saveSuccessFile, saveSuccessFileCopy);
                        List<DynamicObject> existOtherBoFileList = existFileEmployeeMap.get(employeeId);
                        if (WTCCollections.isNotEmpty(existOtherBoFileList)) {
                            // Later versions of this employee with bsed strictly after the saved
                            // bsed, ascending. For example, with a saved bsed of day 10 and
                            // versions at day 5, 15 and 30, the loop visits day 15 then day 30.
                            List<DynamicObject> needExtendFileCollect = existOtherBoFileList.stream().filter(d -> d.getDate("bsed").after(saveSuccessFileStartDate)).sorted(Comparator.comparing(d -> d.getDate("bsed"))).collect(Collectors.toList());
                            if (WTCCollections.isNotEmpty(needExtendFileCollect)) {
                                // The saved record's org is captured once and written back after
                                // each copy, so every modify keeps the org from the save.
                                Object orgObj = saveSuccessFile.get("org");
                                for (DynamicObject dynamicObject : needExtendFileCollect) {
                                    // The later version's sourcetype is looked up among subscriber
                                    // message numbers; when it is not found, the action type is
                                    // null and no position reset happens.
                                    Long actionTypeId = msgNumberToActionTypeMap.get(dynamicObject.getString("sourcetype"));
                                    // 转正触发修改任职就需要调批量重算
                                    if (actionTypeId != null && CoordinationHelper.getInstance().isBecomeFormal(actionTypeId, dynamicObject.getString("sourcetype"))) {
                                        // 转正触发批量会重算中间数据
                                        // hisIgnoreKeysSet不包含任职信息，暂时只能用这种方式
                                        reSetEmpPosOrgRelData(saveSuccessFileCopy, dynamicObject);
                                    }
                                    // Copies the later version into the same saved record object
                                    // on each pass, so each file_modify submits that version's
                                    // data on the saved record's boid, and the last pass carries
                                    // the latest version.
                                    HRDynamicObjectUtils.copy(dynamicObject, saveSuccessFile, hisIgnoreKeysSet);
                                    saveSuccessFile.set("org", orgObj);
                                    // A fresh option per modify, with synFileVid set to false.
                                    OperateOption fileUpdateOperateOption = getIgnoreWarnOperateOption();
                                    fileUpdateOperateOption.setVariableValue("synFileVid", "false");
                                    // Each modify is a single-record mutable list through the
                                    // coordination funnel. Failures are only logged, and the
                                    // method still returns the original save result.
                                    OperationResult operationResult = executeCoordinationOp(tranChangeWrapper, messageDy, new ArrayList<>(Collections.singletonList(saveSuccessFile)), fileUpdateOperateOption, "file_modify", "wtp_attfilebase");
                                    if (operationResult != null && !operationResult.isSuccess() && LOG.isInfoEnabled()) {
                                        LOG.info("addAttFile modify fail {}", operationResult.toString());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // This is the save result from the transaction; the outcome of the forward
            // modifications does not change it.
            return addAttFileOperationResult;
        }
    }


    /**
     * Maps subscriber message numbers to action type ids for the non-empty sourcetype values of
     * the given versions, using hrcs_msgsubscriber. When a number appears twice, the first row's
     * action type is kept.
     */
    private Map<String, Long> getMsgNumberToActionTypeMap(List<DynamicObject> files) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
        Set<String> msgNumberSet = files.stream().filter(d -> WTCStringUtils.isNotEmpty(d.getString("sourcetype"))).map(d -> d.getString("sourcetype")).collect(Collectors.toSet());
        return Arrays.stream(hrBaseServiceHelper.query(
                "number,msgactiontype",
                new QFilter[]{new QFilter("number", "in", msgNumberSet)})).collect(Collectors.toMap(
                d -> d.getString("number"), d -> WTCDynamicObjectUtils.getBaseDataId(d, "msgactiontype"), (a, b) -> a));
    }

    /**
     * Runs inside the new transaction. It collects, for each configured schedule kind, the
     * schedule rows to carry over from each person's latest current file, and may fill or clear
     * schedule fields on the records before saving. It then saves the files under one event id.
     * After a save treated as successful, it links the carried rows to the saved files and writes
     * them as non-time history with that same event id.
     */
    private OperationResult getAddAttFileOperationResult(List<DynamicObject> attFileDyList, DynamicObject messageDy, TranChangeWrapper tranChangeWrapper) {
        //子协同任务，获取分组结果
        List<CoordinationConfigModel> coordinationConfigModelList = tranChangeWrapper == null ? Lists.newArrayListWithExpectedSize(10) : tranChangeWrapper.getCoordinationConfigModelList();
        //获取人员所在的档案最新变动信息日期
        Map<AttFileScheduleEnum, Map<Long, List<DynamicObject>>> scheduleEnumFileBoSchDyMap = Maps.newHashMapWithExpectedSize(16);
        // Holds, per schedule kind, person id to rows to write once the save succeeds; kinds with
        // no rows for anyone are left out.
        Map<AttFileScheduleEnum, Map<Long, List<DynamicObject>>> handlerSchDyMap = Maps.newHashMapWithExpectedSize(16);
        //获取档案最新版本的id
        Map<Long, Long> attFileExistMap = getLastFileBoSchDyMap(attFileDyList, coordinationConfigModelList, scheduleEnumFileBoSchDyMap);
        for (CoordinationConfigModel coordinationConfigModel : coordinationConfigModelList) {
            Boolean setEmpty = coordinationConfigModel.getSetEmpty();
            CoordinationConfTypeEnums coordinationConfTypeEnums = coordinationConfigModel.getCoordinationConfTypeEnums();
            // A config whose code has no matching schedule enum is skipped entirely.
            AttFileScheduleEnum attFileScheduleEnum = AttFileScheduleEnum.getAttFileScheduleEnumByKey(coordinationConfTypeEnums.getCode());
            if (attFileScheduleEnum == null) {
                continue;
            }
            String schKey = attFileScheduleEnum.getKey();
            //清空跳过
            if (setEmpty != null && !setEmpty) {
                // Only configs whose setEmpty is explicitly false reach here; null or true are
                // skipped.
                Map<Long, List<DynamicObject>> personSchDyMap = Maps.newHashMapWithExpectedSize(16);
                // This runs before the save, so any schedule value it fills in or clears on a file
                // record is part of what gets saved.
                putPersonSchDyMap(attFileDyList, scheduleEnumFileBoSchDyMap, attFileExistMap, attFileScheduleEnum, schKey, personSchDyMap);
                if (WTCCollections.isNotEmpty(personSchDyMap)) {
                    handlerSchDyMap.put(attFileScheduleEnum, personSchDyMap);
                }
            }
        }
        OperateOption ignoreWarnOperateOption = getIgnoreWarnOperateOption();


        //协同事件标识
        long eventId = ID.genLongId();
        ignoreWarnOperateOption.setVariableValue("event", String.valueOf(eventId));
        //标记来源类型
        String opTips = WTCStringUtils.isEmpty(attFileDyList.get(0).getString("sourcetype")) ? "sourcetype" : attFileDyList.get(0).getString("sourcetype");
        // The first record's sourcetype is passed to the save; when it is empty, the literal
        // "sourcetype" is passed instead.
        ignoreWarnOperateOption.setVariableValue("sourcetype", opTips);

        OperationResult operationResult = executeCoordinationOp(tranChangeWrapper, messageDy, attFileDyList, ignoreWarnOperateOption, "save", "wtp_attfilebase");
        LOG.info("CoordinationOperateExecute.addAttFile OperationResult {}", operationResult.toString());
        // The save may leave the value "E2001" under the variable "E2001" on the option. In that
        // case the code is set as the result's sponsor, and processing continues as if the save
        // had succeeded.
        boolean rosterSynErrCode =  "E2001".equals(ignoreWarnOperateOption.getVariables().get("E2001"));
        if (rosterSynErrCode) {
            operationResult.setSponsor("E2001");
        }
        // 异动管控走另一套流程
        if (!operationResult.isSuccess() && !rosterSynErrCode) {
            // A plain failure returns at once, and none of the collected schedule rows are
            // written.
            return operationResult;
        }
        // 成功保存的处理
        //将不同人员相同类型的多条记录抽取成一组对应档案
        Map<AttFileScheduleEnum, List<DynamicObject>> addSchDyMap = Maps.newHashMapWithExpectedSize(16);
        // Person id to the current version of each saved file; schedule rows for persons whose
        // file did not save are skipped below.
        Map<Long, DynamicObject> hasSaveFileDyMap = getHasSaveFileDyMap(operationResult);
        // 按人员匹配保存成功的档案信息
        for (Map.Entry<AttFileScheduleEnum, Map<Long, List<DynamicObject>>> enMapEntry : handlerSchDyMap.entrySet()) {
            // Each entry maps a person to the schedule rows built for that person under this kind.
            Map<Long, List<DynamicObject>> value = enMapEntry.getValue();
            AttFileScheduleEnum attFileScheduleEnum = enMapEntry.getKey();
            for (Map.Entry<Long, List<DynamicObject>> entry : value.entrySet()) {
                Long key = entry.getKey();
                DynamicObject hasSaveFileDy = hasSaveFileDyMap.get(key);
                if (hasSaveFileDy != null) {
                    reSetSchFileData(addSchDyMap, attFileScheduleEnum, entry, hasSaveFileDy);
                }
            }
        }
        for (Map.Entry<AttFileScheduleEnum, List<DynamicObject>> entries : addSchDyMap.entrySet()) {
            AttFileScheduleEnum key = entries.getKey();
            List<DynamicObject> value = entries.getValue();
            WTCCommonHisService.saveNotTimeHisModelData(value, null, key.getPageId(), eventId);
        }
        return operationResult;
    }

    /**
     * Links each carried schedule row to the saved file. attfileid gets an empty file object with
     * the boid as id, attfilevid gets one with the version id, and org and attendstatus are copied
     * from the saved current version. The rows are then appended under their schedule kind. The
     * two id holder objects are shared by every row of this entry.
     */
    private void reSetSchFileData(Map<AttFileScheduleEnum, List<DynamicObject>> addSchDyMap, AttFileScheduleEnum attFileScheduleEnum, Map.Entry<Long, List<DynamicObject>> entry, DynamicObject hasSaveFileDy) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtp_attfilebase");
        DynamicObject fileDyBo = hrBaseServiceHelper.generateEmptyDynamicObject();
        DynamicObject fileDyVersion = hrBaseServiceHelper.generateEmptyDynamicObject();
        for (DynamicObject schDy : entry.getValue()) {
            long baseDataId = WTCDynamicObjectUtils.getBaseDataId(hasSaveFileDy, "org");
            AttFileScheduleBusiness.setOrgDy(baseDataId, schDy);
            fileDyBo.set("id", hasSaveFileDy.getLong("boid"));
            fileDyVersion.set("id", hasSaveFileDy.getLong("id"));
            schDy.set("attfileid", fileDyBo);
            schDy.set("attfilevid", fileDyVersion);
            schDy.set("attendstatus", hasSaveFileDy.getString("atttag.attendstatus"));
            List<DynamicObject> dynamicObjects = addSchDyMap.computeIfAbsent(attFileScheduleEnum, val -> Lists.newArrayListWithExpectedSize(10));
            dynamicObjects.add(schDy);
        }
    }

    /**
     * Loads the current versions of the saved bos with only the properties needed for linking,
     * keyed by person id. If one person has several saved files, the first returned is kept.
     */
    private Map<Long, DynamicObject> getHasSaveFileDyMap(OperationResult operationResult) {
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        AttFileQueryParam hasSaveFileQueryParam = new AttFileQueryParam(false);
        hasSaveFileQueryParam.setProperties("id,boid,person,person.id,org,org.id,atttag,atttag.attendstatus");
        hasSaveFileQueryParam.setSetBoIds(successPkIds.stream().map(Long.class::cast).collect(Collectors.toSet()));
        hasSaveFileQueryParam.setBeCurrent(Boolean.TRUE);
        return AttFileQueryServiceImpl.getInstance().queryAttFiles(hasSaveFileQueryParam).stream().collect(Collectors.toMap(d -> d.getLong("person.id"), Function.identity(), (a, b) -> a));
    }

    /**
     * For each file record, takes the schedule rows of this kind from the person's latest current
     * file. Time-history kinds only fill an empty field on the record. Non-time kinds clear the
     * field and build fresh current copies of the rows still in force at startdate, keyed by
     * person. Records without bsed or without rows are skipped; startdate must be set whenever
     * rows exist.
     */
    private void putPersonSchDyMap(List<DynamicObject> attFileDyList, Map<AttFileScheduleEnum, Map<Long, List<DynamicObject>>> scheduleEnumFileBoSchDyMap, Map<Long, Long> attFileExistMap, AttFileScheduleEnum attFileScheduleEnum, String schKey, Map<Long, List<DynamicObject>> personSchDyMap) {
        for (DynamicObject fileDy : attFileDyList) {
            List<DynamicObject> lastFileSchDyList = getLastFileSchDyList(attFileExistMap, scheduleEnumFileBoSchDyMap, attFileScheduleEnum, fileDy);
            // The bsed check guards the record, while the comparisons below use startdate.
            if (WTCCollections.isNotEmpty(lastFileSchDyList) && null != fileDy.getDate("bsed")) {
                //兼容用户的起始时间的修改
                Date effStartDate = fileDy.getDate("startdate");
                // Time-history rows are matched inclusively. For example, rows covering day 1 to 9
                // and day 10 to 31 with a startdate of day 15 pick the second row.
                if (attFileScheduleEnum.isTimeHis()) {
                    Optional<DynamicObject> any = lastFileSchDyList.stream().filter(d -> d.getDate("bsed").compareTo(effStartDate) <= 0
                            && d.getDate("bsled").compareTo(effStartDate) >= 0).findAny();
                    if (any.isPresent()) {
                        DynamicObject timeSchDy = any.get();
                        // The row's value is copied onto the record only when the record has none,
                        // so a value the caller set is kept.
                        setFileSchDyValue(schKey, fileDy, timeSchDy);
                    }
                } else {
                    // Keeps non-time rows ending on or after startdate. With startdate day 15, a
                    // row ending day 9 is dropped and a row ending day 31 is kept.
                    List<DynamicObject> handlerSchNotTimeDyList = lastFileSchDyList.stream().filter(d -> d.getDate("enddate").compareTo(effStartDate) >= 0).collect(Collectors.toList());
                    //不是时间日期的档案拆出来的多个副本可能因为跨期结束时间落到了没有项目变动的时间段。 导致获取值为空。 只保留为空的档案失效即可
                    if (WTCCollections.isNotEmpty(handlerSchNotTimeDyList)) {
                        // The record's own field is cleared, so this kind's value then lives only
                        // in the carried rows.
                        fileDy.set(schKey, null);
                        List<DynamicObject> updateSchDyList = Lists.newArrayListWithExpectedSize(handlerSchNotTimeDyList.size());
                        for (DynamicObject handlerSchNotTimeDy : handlerSchNotTimeDyList) {
                            // A new empty object of the schedule page type, so each carried row is
                            // created as a new record rather than an update of the old one.
                            DynamicObject scheduleDy = new DynamicObject(MetadataServiceHelper.getDataEntityType(attFileScheduleEnum.getPageId()));
                            // 会从别的业务线进行入职转岗复职调岗等会跨档案段落， 跨档案段落时，新段落的startDate可能改了，所以得以此处为准
                            if (handlerSchNotTimeDy.getDate("startdate").compareTo(effStartDate) < 0) {
                                // A row starting before the new startdate is clipped. For example,
                                // a row from day 10 with a startdate of day 15 becomes a row from
                                // day 15.
                                handlerSchNotTimeDy.set("startdate", effStartDate);
                            }
                            Set<String> hisIgnoreKeysSet = WTCHisServiceHelper.getHisIgnoreKeysSet();
                            hisIgnoreKeysSet.add("sourcevid");
                            hisIgnoreKeysSet.add("boid");
                            HRDynamicObjectUtils.copy(handlerSchNotTimeDy, scheduleDy, hisIgnoreKeysSet);
                            // Carried copies are always current versions, whatever the source row
                            // was.
                            scheduleDy.set("iscurrentversion", true);
                            updateSchDyList.add(scheduleDy);
                        }
                        if (WTCCollections.isNotEmpty(updateSchDyList)) {
                            // Keyed by person id, so a later record of the same person in the list
                            // replaces an earlier one's rows.
                            personSchDyMap.put(fileDy.getLong("person.id"), updateSchDyList);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only records with a non-zero person contribute employee ids. Current files are sorted by
     * startdate and merged with last-wins, so each person maps to the boid of the latest-starting
     * current file. For example, person 7 with files starting day 1 (boid 100) and day 20 (boid
     * 200) maps to 200. Schedule rows are then loaded only for configs whose setEmpty is false.
     */
    private Map<Long, Long> getLastFileBoSchDyMap(List<DynamicObject> attFileDyList, List<CoordinationConfigModel> coordinationConfigModelList, Map<AttFileScheduleEnum, Map<Long, List<DynamicObject>>> scheduleEnumFileBoSchDyMap) {
        Set<Long> employeeSetIds = attFileDyList.stream().filter(d -> WTCDynamicObjectUtils.getBaseDataId(d, "person") != 0)
                .map(d -> WTCDynamicObjectUtils.getBaseDataId(d, "employee")).collect(Collectors.toSet());
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam(false);
        attFileQueryParam.setEmpPersonSetIds(employeeSetIds);
        attFileQueryParam.setBeCurrent(Boolean.TRUE);
        attFileQueryParam.setProperties("id,boid,person,person.id,startdate");
        Map<Long, Long> attFileExistMap = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam)
                .stream().sorted(Comparator.comparing(file -> file.getDate("startdate")))
                .collect(Collectors.toMap(d -> d.getLong("person.id"), d -> d.getLong("boid"), (a, b) -> b));
        // With no current files, no schedule rows are loaded, so nothing is carried over later.
        if (WTCCollections.isEmpty(attFileExistMap)) {
            return attFileExistMap;
        }
        AttFileScheduleQueryParam attFileScheduleQueryParam = new AttFileScheduleQueryParam();
        attFileScheduleQueryParam.setLoad(Boolean.TRUE);
        attFileScheduleQueryParam.setFileBoIdSet(new HashSet<>(attFileExistMap.values()));
        for (CoordinationConfigModel coordinationConfigModel : coordinationConfigModelList) {
            Boolean setEmpty = coordinationConfigModel.getSetEmpty();
            if (setEmpty != null && !setEmpty) {
                CoordinationConfTypeEnums coordinationConfTypeEnums = coordinationConfigModel.getCoordinationConfTypeEnums();
                AttFileScheduleEnum attFileScheduleEnum = AttFileScheduleEnum.getAttFileScheduleEnumByKey(coordinationConfTypeEnums.getCode());
                if (attFileScheduleEnum == null) {
                    continue;
                }
                // Schedule rows come back per file bo id, matching the values of attFileExistMap.
                Map<Long, List<DynamicObject>> fileBoSchDyMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(attFileScheduleEnum, attFileScheduleQueryParam);
                if (WTCCollections.isNotEmpty(fileBoSchDyMap)) {
                    scheduleEnumFileBoSchDyMap.put(attFileScheduleEnum, fileBoSchDyMap);
                }
            }
        }
        return attFileExistMap;
    }

    /**
     * Writes the row's value only when the record's value is null or an empty string and the row's
     * value is non-null, so a user-set value is never overwritten.
     */
    private void setFileSchDyValue(String schKey, DynamicObject fileDy, DynamicObject timeSchDy) {
        if ((fileDy.get(schKey) == null || strIsNull(schKey, fileDy)) && timeSchDy.get(schKey) != null) {
            fileDy.set(schKey, timeSchDy.get(schKey));
        }
    }

    /**
     * True only for a String value that is empty; any non-string value, including non-null
     * objects, gives false.
     */
    private boolean strIsNull(String schKey, DynamicObject fileDy) {
        return (fileDy.get(schKey) instanceof String && WTCStringUtils.isEmpty(fileDy.getString(schKey)));
    }

    /**
     * Resolves person to latest file boid to rows for this kind; any missing link yields an
     * immutable empty list.
     */
    private List<DynamicObject> getLastFileSchDyList(Map<Long, Long> attFileExistMap, Map<AttFileScheduleEnum, Map<Long, List<DynamicObject>>> scheduleEnumFileBoSchDyMap, AttFileScheduleEnum attFileScheduleEnum, DynamicObject fileDy) {
        Long lastFileBoId = attFileExistMap.get(fileDy.getLong("person.id"));
        Map<Long, List<DynamicObject>> fileBoSchDyMap = scheduleEnumFileBoSchDyMap.get(attFileScheduleEnum);
        if (WTCCollections.isNotEmpty(fileBoSchDyMap)) {
            List<DynamicObject> schDyList = fileBoSchDyMap.get(lastFileBoId);
            if (WTCCollections.isNotEmpty(schDyList)) {
                return schDyList;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Builds a new option on each call, so variables set for one operation never leak into
     * another; callers add their own variables on top of these three.
     */
    public OperateOption getIgnoreWarnOperateOption() {
        OperateOption ignoreWarnOperateOption = OperateOption.create();
        ignoreWarnOperateOption.setVariableValue("ignorewarn", "true");
        ignoreWarnOperateOption.setVariableValue("ishasright", "true");
        ignoreWarnOperateOption.setVariableValue("fromcoordination", "fromcoordination");
        return ignoreWarnOperateOption;
    }

    /**
     * 获取更新档案切片的当前版本
     *
     * @param dyList 待更新的档案
     */
    private List<DynamicObject> getUpdateAttFileCurrentData(List<DynamicObject> dyList) {
        // An input without a current version is dropped. The returned list follows input order and
        // holds the current versions with the input's fields copied in, except history keys.
        // Duplicate boids in the input make the same current object be updated and added twice.
        if (WTCCollections.isNotEmpty(dyList)) {
            AttFileQueryParam attFileQueryParam = new AttFileQueryParam(false);
            attFileQueryParam.setBeCurrent(Boolean.TRUE);
            attFileQueryParam.setSetBoIds(dyList.stream().map(d -> d.getLong("boid")).collect(Collectors.toSet()));
            Map<Long, DynamicObject> collect = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam).stream().collect(Collectors.toMap(
                    d -> d.getLong("boid"), Function.identity(), (o1, o2) -> o1));
            List<DynamicObject> hisCurrentData = Lists.newArrayListWithExpectedSize(collect.size());
            for (DynamicObject dynamicObject : dyList) {
                DynamicObject currentDy = collect.get(dynamicObject.getLong("boid"));
                if (currentDy != null) {
                    HRDynamicObjectUtils.copy(dynamicObject, currentDy, WTCHisServiceHelper.getHisIgnoreKeysSet());
                    hisCurrentData.add(currentDy);
                }
            }
            return hisCurrentData;
        }
        return Collections.emptyList();
    }

    /**
     * An empty or null list yields an unsuccessful result without running anything. With both a
     * message and a wrapper, the discard goes through the coordination funnel, so plugins apply
     * and success ids are recorded. Otherwise the plain operation service runs it.
     */
    public OperationResult discardAttFile(DynamicObject dy, TranChangeWrapper tranChangeWrapper, List<DynamicObject> dyList) {
        OperationResult operationResult;
        if (CollectionUtils.isEmpty(dyList)) {
            operationResult = new OperationResult();
            operationResult.setSuccess(false);
            return operationResult;
        }
        OperateOption operateOption = getIgnoreWarnOperateOption();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("fromcoordination", "fromcoordination");
        if (dy != null && tranChangeWrapper != null) {
            operationResult = CoordinationOperateExecutor.getInstance()
                    .executeCoordinationOp(tranChangeWrapper, dy, dyList, operateOption, "discard",
                            "wtp_attfilebase");
        } else {
            operationResult = OperationServiceHelper.executeOperate("discard",
                    "wtp_attfilebase", dyList.toArray(new DynamicObject[0]), operateOption);
        }
        // Only failures are logged; the result is returned in either case.
        if (operationResult != null && !operationResult.isSuccess()) {
            LOG.info("CoordinationOperateExecute.discardAttFile OperationResult {}", operationResult.toString());
        }
        return operationResult;
    }

    /**
     * 作废不需过度
     *
     * @param dyList 档案
     * @return OperationResult
     */
    @Deprecated
    public OperationResult discardAttFile(List<DynamicObject> dyList) {
        // Without a message or wrapper, this always takes the plain discard path.
        return discardAttFile(null, null, dyList);
    }

    /**
     * 批量更新档案和档案定时信息数据
     *
     * @param dyList 档案
     * @return OperationResult
     */
    public OperationResult updateAttFileAndSch(List<DynamicObject> dyList, List<CoordinationConfigModel> coordinationConfigModelList) {
        // Delegates with a null message and null wrapper; the config list given here is not
        // forwarded, so no schedule configs are used and no success ids are recorded.
        return updateAttFileAndSch(dyList, null, null);
    }

    /**
     * 批量更新档案和档案定时信息数据
     *
     * @param dyList 档案
     * @return OperationResult
     */
    public OperationResult updateAttFileAndSch(List<DynamicObject> dyList, DynamicObject messageDy, TranChangeWrapper tranChangeWrapper) {
        // An empty or null list yields an unsuccessful result without taking the lock.
        if (CollectionUtils.isEmpty(dyList)) {
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            return operationResult;
        }
        // step1.获取更新档案切片的当前版本
        List<DynamicObject> updateAttFileCurrentData = getUpdateAttFileCurrentData(dyList);

        // Logs the first merged current version, not the raw input.
        if (LOG.isInfoEnabled() && WTCCollections.isNotEmpty(updateAttFileCurrentData) && null != updateAttFileCurrentData.get(0)) {
            final DynamicObject dyLog = updateAttFileCurrentData.get(0);
            AttFileHelper.logAttFileField(dyLog, "updateAttFileAndSch", LOG);
        }

        // The lock key comes from the first input record and is shared with addAttFile, so adds
        // and updates for one person never run at the same time.
        long personId = getPersonId(dyList);
        try (DLock dLock = DLock.create(getLockKey(personId))) {
            if (!dLock.tryLock(60 * 1000)) {
                LOG.warn("CoordinationOperate updateAttFileAndSch  can not get lock");
                throw new KDBizException(
                        ResManager.loadKDString("此人已存在正在执行的其他协同任务。",
                                "CoordinationOperateExecutor_0", "wtc-wtp-business", new Object[0]));
            }
            try (TXHandle required = TX.requiresNew()) {
                try {
                    // The handle is passed down so the inner step can mark rollback on a schedule
                    // failure and still return that result instead of throwing.
                    return getUpdateAttFileAndSchOperationResult(messageDy, tranChangeWrapper, updateAttFileCurrentData, required);
                } catch (Exception exception) {
                    LOG.warn("getUpdateAttFileAndSchOperationResult Error", exception);
                    required.markRollback();
                    // Only unexpected exceptions reach here; the original is logged at warn level
                    // and a generic unknown-error message is thrown.
                    throw new KDBizException(CoordinationKDString.sysUnKnowError());
                }
            }
        }
    }

    /**
     * Modifies the merged current versions, cutting each one's bsled to end before its next later
     * version. Later become-formal versions get the updated position fields and are revised after
     * the modify. Schedule rows are then updated, invalidated and added in a fixed order, and the
     * first failure marks the transaction for rollback and returns.
     */
    private OperationResult getUpdateAttFileAndSchOperationResult(DynamicObject messageDy, TranChangeWrapper tranChangeWrapper, List<DynamicObject> updateAttFileCurrentData, TXHandle required) {
        //子协同任务，获取分组结果
        List<CoordinationConfigModel> coordinationConfigModelList = tranChangeWrapper == null ? Lists.newArrayListWithExpectedSize(10) : tranChangeWrapper.getCoordinationConfigModelList();
        // 人员信息更新需要通过档案接口进行更新
        OperateOption fileUpdateOperateOption = getIgnoreWarnOperateOption();
        // Set only on the file modify option; schedule writes choose their own synFileVid below.
        fileUpdateOperateOption.setVariableValue("synFileVid", "false");
        // Every merged version needs a non-null bsed here; an empty list falls back to the min end
        // date.
        Optional<Date> min = updateAttFileCurrentData.stream().map(d -> d.getDate("bsed")).min(Date::compareTo);
        Set<Long> fileBoIdSet = updateAttFileCurrentData.stream().map(d -> d.getLong("boid")).collect(Collectors.toSet());
        Date startQuery = min.orElseGet(WTCHisServiceHelper::getMinEndDate);
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam(false);
        attFileQueryParam.setBeCurrent(Boolean.FALSE);
        attFileQueryParam.setSetBoIds(fileBoIdSet);
        attFileQueryParam.setqFilter(new QFilter("bsed", ">", startQuery));
        List<DynamicObject> files = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam);
        Map<String, Long> msgNumberToActionTypeMap = getMsgNumberToActionTypeMap(files);
        Map<Long, List<DynamicObject>> existFileMap = files.stream().collect(Collectors.groupingBy(d -> d.getLong("boid")));
        List<DynamicObject> needReviseFileList = Lists.newArrayListWithExpectedSize(updateAttFileCurrentData.size());
        // 存在历史，从批量中提取数据写入当前文件
        if (WTCCollections.isNotEmpty(existFileMap)) {
            // Each merged version is compared only with later versions of its own bo.
            for (DynamicObject updateAttFileCurrentDatum : updateAttFileCurrentData) {
                long fileBoId = updateAttFileCurrentDatum.getLong("boid");
                Date updateAttFileCurrentStartDate = updateAttFileCurrentDatum.getDate("bsed");
                List<DynamicObject> existFileList = existFileMap.get(fileBoId);
                if (WTCCollections.isNotEmpty(existFileList)) {
                    List<DynamicObject> collect = existFileList.stream().filter(d -> d.getDate("bsed").after(updateAttFileCurrentStartDate)).sorted(Comparator.comparing(d -> d.getDate("bsed"))).collect(Collectors.toList());
                    if (WTCCollections.isNotEmpty(collect)) {
                        List<DynamicObject> needRevise = collect.stream().filter(d -> {
                            // A version counts for revision only when its sourcetype maps to an
                            // action type that the helper reports as become-formal; unmapped
                            // sourcetypes never do.
                            Long actionTypeId = msgNumberToActionTypeMap.get(d.getString("sourcetype"));
                            // 转正触发修改任职就需要调批量重算
                            if (actionTypeId != null && CoordinationHelper.getInstance().isBecomeFormal(actionTypeId, d.getString("sourcetype"))) {
                                // 转正触发批量会重算中间数据
                                // hisIgnoreKeysSet不包含任职信息，暂时只能用这种方式
                                return true;
                            }
                            return false;
                        }).collect(Collectors.toList());
                        if (WTCCollections.isNotEmpty(needRevise)) {
                            for (DynamicObject needReviseFile : needRevise) {
                                reSetEmpPosOrgRelData(updateAttFileCurrentDatum, needReviseFile);
                            }
                            needReviseFileList.addAll(needRevise);
                        }
                        // The earliest later version bounds this one. For example, with a bsed of
                        // day 10 and later versions at day 20 and day 40, bsled becomes day 19 at
                        // midnight, so the slices do not overlap.
                        Date date = collect.get(0).getDate("bsed");
                        updateAttFileCurrentDatum.set("bsled", WTCDateUtils.getZeroDate(WTCDateUtils.addDays(date, -1)));
                    }
                }
            }
        }
        // On failure the result is returned before any revision or schedule work.
        OperationResult operationResult = executeCoordinationOp(tranChangeWrapper, messageDy, updateAttFileCurrentData, fileUpdateOperateOption, "file_modify", "wtp_attfilebase");
        if (!operationResult.isSuccess()) {
            LOG.info("CoordinationOperateExecute.updateAttFileAndSch OperationResult {}", operationResult.toString());
            return operationResult;
        }

        if (WTCCollections.isNotEmpty(needReviseFileList)) {
            // Revision runs only after the modify succeeds, on the later versions already given
            // the updated position fields.
            AttFileServiceImpl.getInstance().attFileRevise(needReviseFileList.toArray(new DynamicObject[0]));
        }

        // 处理定时档案信息
        List<DynamicObject> schBaseAddDyList = Lists.newArrayListWithExpectedSize(updateAttFileCurrentData.size());
        // These lists are filled only by getHandlerData; entries that are updates are existing
        // schedule objects changed in place.
        List<DynamicObject> schBaseUpdateDyList = Lists.newArrayListWithExpectedSize(updateAttFileCurrentData.size());
        List<DynamicObject> schRuleAddDyList = Lists.newArrayListWithExpectedSize(updateAttFileCurrentData.size());
        List<DynamicObject> schRuleUpdateDyList = Lists.newArrayListWithExpectedSize(updateAttFileCurrentData.size());
        List<DynamicObject> cardAddDyList = Lists.newArrayListWithExpectedSize(updateAttFileCurrentData.size());
        List<DynamicObject> cardUpdateDyList = Lists.newArrayListWithExpectedSize(updateAttFileCurrentData.size());
        List<DynamicObject> schRuleInvalidDyList = Lists.newArrayListWithExpectedSize(updateAttFileCurrentData.size());
        // 数据处理
        getHandlerData(coordinationConfigModelList, updateAttFileCurrentData, schBaseAddDyList, schBaseUpdateDyList,
                schRuleAddDyList, schRuleUpdateDyList, cardAddDyList, cardUpdateDyList, schRuleInvalidDyList);
        // Adds merge base, rule and card adds; updates merge rule and card updates. Base updates
        // and invalidations are kept apart because they run with different option values.
        List<DynamicObject> addDyList = Lists.newArrayListWithExpectedSize(updateAttFileCurrentData.size());
        List<DynamicObject> updateDyList = Lists.newArrayListWithExpectedSize(updateAttFileCurrentData.size());
        addDyList.addAll(schBaseAddDyList);
        addDyList.addAll(schRuleAddDyList);
        addDyList.addAll(cardAddDyList);
        updateDyList.addAll(schRuleUpdateDyList);
        updateDyList.addAll(cardUpdateDyList);
        // One event id tags every schedule write of this call.
        long eventId = ID.genLongId();
        // 先更新时间定时数据，再处理失效数据
        OperationResult baseUpdateOperationResult = getAddUpdateOperationResult(tranChangeWrapper, messageDy, eventId, schBaseUpdateDyList, "false", null, "false");
        // Each step returns null when every record succeeded. The first failing record marks the
        // transaction for rollback, which also undoes the file modify and the steps already done,
        // and its result is returned.
        if (baseUpdateOperationResult != null) {
            required.markRollback();
            return baseUpdateOperationResult;
        }
        // Invalidations run with the explicit operation "invalid" and isAddNew "true", leaving
        // synFileVid unset.
        OperationResult invalidOperationResult = getAddUpdateOperationResult(tranChangeWrapper, messageDy, eventId, schRuleInvalidDyList, "true", "invalid", null);
        if (invalidOperationResult != null) {
            required.markRollback();
            return invalidOperationResult;
        }
        // 更新日期的时间数据（时间无论是否有效都需要更新）
        OperationResult updateOperationResult = getAddUpdateOperationResult(tranChangeWrapper, messageDy, eventId, updateDyList, "false", null, "false");
        // Rule and card updates run after invalidation, with isAddNew and synFileVid both "false".
        if (updateOperationResult != null) {
            required.markRollback();
            return updateOperationResult;
        }

        // 最后新增定时数据，需传isAddNew以新建保存
        OperationResult addOperationResult = getAddUpdateOperationResult(tranChangeWrapper, messageDy, eventId, addDyList, "true", null, "true");
        // Adds run last, with isAddNew "true" and synFileVid "true".
        if (addOperationResult != null) {
            required.markRollback();
            return addOperationResult;
        }
        // When all schedule steps succeed, the file modify result is what the caller sees.
        return operationResult;
    }

    /**
     * Overwrites the ten position and org relation fields of the second object with those of the
     * first and touches nothing else.
     */
    private void reSetEmpPosOrgRelData(DynamicObject updateAttFileCurrentDatum, DynamicObject needReviseFile) {
        needReviseFile.set("position", updateAttFileCurrentDatum.get("position"));
        needReviseFile.set("adminorg", updateAttFileCurrentDatum.get("adminorg"));
        needReviseFile.set("company", updateAttFileCurrentDatum.get("company"));
        needReviseFile.set("job", updateAttFileCurrentDatum.get("job"));
        needReviseFile.set("workplace", updateAttFileCurrentDatum.get("workplace"));
        needReviseFile.set("managingscope", updateAttFileCurrentDatum.get("managingscope"));
        needReviseFile.set("agreedlocation", updateAttFileCurrentDatum.get("agreedlocation"));
        needReviseFile.set("empposorgrel", updateAttFileCurrentDatum.get("empposorgrel"));
        needReviseFile.set("cmpemp", updateAttFileCurrentDatum.get("cmpemp"));
        needReviseFile.set("depemp", updateAttFileCurrentDatum.get("depemp"));
    }

    /**
     * Joins fixed segments and the person id into the lock key; every caller whose list was empty
     * shares the key for person 0.
     */
    private String getLockKey(long personId) {
        return WTCStringUtils.joinStr(
                "wtc", "_", "wtp", "_", "CoordinationOperateExecutor_", String.valueOf(personId));
    }

    /**
     * Returns 0 for an empty list or a null first element, otherwise the first record's person.id.
     */
    private long getPersonId(List<DynamicObject> dyList) {
        if (WTCCollections.isEmpty(dyList)) {
            return 0;
        }
        DynamicObject dynamicObject = dyList.get(0);
        if (dynamicObject == null) {
            return 0;
        }
        return dynamicObject.getLong("person.id");
    }

    /**
     * Runs each record as its own single-record operation in list order and stops at the first
     * failure, returning that result. It returns null when the list is empty, every record
     * succeeds, or a record's entity is not a schedule page. isAddNew and synFileVid are set only
     * when non-empty, and event only when non-zero.
     */
    private OperationResult getAddUpdateOperationResult(TranChangeWrapper tranChangeWrapper, DynamicObject messageDy, long eventId, List<DynamicObject> opDyList, String sign, String op, String synFileVid) {
        for (DynamicObject dynamicObject : opDyList) {
            OperateOption operateOption = getIgnoreWarnOperateOption();
            if (HRStringUtils.isNotEmpty(synFileVid)) {
                operateOption.setVariableValue("synFileVid", synFileVid);
            }
            if (HRStringUtils.isNotEmpty(sign)) {
                operateOption.setVariableValue("isAddNew", sign);
            }
            if (eventId != 0) {
                operateOption.setVariableValue("event", String.valueOf(eventId));
            }
            // The record's entity name selects the schedule kind; a record of any other entity is
            // skipped without an operation.
            AttFileScheduleEnum attFileScheduleEnum = AttFileScheduleEnum.getAttFileScheduleEnumByPageId(dynamicObject.getDataEntityType().getName());
            if (attFileScheduleEnum != null) {
                String relOp;
                if (HRStringUtils.isEmpty(op)) {
                    // With no explicit operation, time-history pages use "save" and the others use
                    // "saverule".
                    relOp = attFileScheduleEnum.isTimeHis() ? "save" : "saverule";
                } else {
                    relOp = op;
                }
                operateOption.setVariableValue("ishasright", "true");
                OperationResult operationResult = executeCoordinationOp(tranChangeWrapper, messageDy, new ArrayList<>(Collections.singletonList(dynamicObject)), operateOption, relOp, attFileScheduleEnum.getPageId());
                if (operationResult != null && !operationResult.isSuccess()) {
                    LOG.info("CoordinationOperateExecute.getAddUpdateOperationResult OperationResult {}", operationResult.toString());
                    return operationResult;
                }
            }
        }
        return null;
    }

    /**
     * 获取类型和成功的记录
     *
     * @param coordinationConfigModelList 协同配置
     * @param attFileDyList           更新的档案数据
     * @param schBaseAddDyList        定时数据新增
     * @param schBaseUpdateDyList     定时数据更新
     * @param schRuleAddDyList        非时间定时规则数据新增
     * @param schRuleUpdateDyList     非时间定时规则数据更新
     * @param cardAddDyList           考勤卡定时规则数据新增
     * @param cardUpdateDyList        考勤卡定时规则数据更新
     * @param schRuleInvalidDyList    非时间定时规则数据失效
     */
    private void getHandlerData(List<CoordinationConfigModel> coordinationConfigModelList, List<DynamicObject> attFileDyList,
                                List<DynamicObject> schBaseAddDyList,
                                List<DynamicObject> schBaseUpdateDyList,
                                List<DynamicObject> schRuleAddDyList,
                                List<DynamicObject> schRuleUpdateDyList,
                                List<DynamicObject> cardAddDyList,
                                List<DynamicObject> cardUpdateDyList,
                                List<DynamicObject> schRuleInvalidDyList) {
        // A null config list is treated as empty, so only files that carry a schedule value
        // produce rows.
        if (coordinationConfigModelList == null) {
            coordinationConfigModelList = Lists.newArrayListWithExpectedSize(10);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("getHandlerData coordinationConfigModelJson {}", SerializationUtils.toJsonString(coordinationConfigModelList));
        }

        // 此处不知道会有多少条schedule的数据，需全部查询过来，但档案ID肯定不会重复
        Set<Long> attFileIdSet = attFileDyList.stream().map(file -> file.getLong("boid")).collect(Collectors.toSet());

        // 查出协同中所有用到的档案的定时信息（时间+规则），提前查出并预存储起来
        Map<String, Map<Long, List<DynamicObject>>> scheduleEnumDyGroupMap = Maps.newHashMapWithExpectedSize(attFileDyList.size());
        // Loads schedule rows of every kind for all these files, including non-current versions,
        // grouped by file id; this is one query per schedule kind.
        for (AttFileScheduleEnum attFileScheduleEnum : AttFileScheduleEnum.values()) {
            AttFileScheduleQueryParam queryParam = new AttFileScheduleQueryParam();
            queryParam.setqFilter(new QFilter("attfileid", "in", attFileIdSet));
            queryParam.setLoad(Boolean.TRUE);
            queryParam.setIgnoreIsCurrentVersion(true);


            //获取定时档案信息
            List<DynamicObject> scheduleDyList = AttFileScheduleServiceImpl.getInstance().queryAttFileScheduleByList(attFileScheduleEnum, queryParam);
            // Groups by attfileid.id, which holds the file bo id, so lookups below use the
            // record's boid.
            Map<Long, List<DynamicObject>> scheduleDyGroupMap = scheduleDyList.stream().collect(Collectors.groupingBy(info -> info.getLong("attfileid.id")));
            scheduleEnumDyGroupMap.put(attFileScheduleEnum.getPageId(), scheduleDyGroupMap);
        }
        // Configs are keyed by their code and matched against each enum's key; duplicate codes
        // keep the first.
        Map<String, CoordinationConfigModel> coordinationConfigModelMap = coordinationConfigModelList.stream().collect(Collectors.toMap(d -> d.getCoordinationConfTypeEnums().getCode(), Function.identity(), (a, b) -> a));
        Date maxEndDate = WTCHisServiceHelper.getMaxEndDate();
        for (AttFileScheduleEnum attFileScheduleEnum : AttFileScheduleEnum.values()) {
            // 生成主键
            long[] idsArr = genPrimaryKeys(attFileDyList, attFileScheduleEnum);
            // Ids are generated per kind in the same count and order as the files, so idsArr[i]
            // belongs to the i-th file.
            String scheduleEnumKey = attFileScheduleEnum.getKey();
            CoordinationConfigModel coordinationConfigModel = coordinationConfigModelMap.get(scheduleEnumKey);
            for (int i = 0; i < attFileDyList.size(); i++) {
                DynamicObject fileEntity = attFileDyList.get(i);
                long fileBoId = fileEntity.getLong("boid");
                Date bsedDate = fileEntity.getDate("bsed");
                Date bsledDate = fileEntity.getDate("bsled");
                if (bsledDate == null) {
                    bsledDate = maxEndDate;
                }
                Date updateDate = WTCDateUtils.addDays(bsedDate, -1);
                Object curSchDy = fileEntity.get(scheduleEnumKey);
                Map<Long, List<DynamicObject>> longListMap = scheduleEnumDyGroupMap.getOrDefault(attFileScheduleEnum.getPageId(), new HashMap<>());
                List<DynamicObject> existSchDyList = longListMap.get(fileBoId);
                // When the file has no value for this kind, only a non-time kind whose config has
                // setEmpty TRUE and existing rows acts. It ends the rule row spanning bsed and
                // shifts the one spanning bsled, then invalidates the rows in between. Every other
                // case is skipped.
                if (HRObjectUtils.isEmpty(curSchDy)) {
                    if (coordinationConfigModel == null || coordinationConfigModel.getSetEmpty() == null || !Boolean.TRUE.equals(coordinationConfigModel.getSetEmpty()) || attFileScheduleEnum.isTimeHis() || kd.bos.orm.util.CollectionUtils.isEmpty(existSchDyList)) {
                        // 非清空或已有数据为空时跳过
                    } else {
                        // 非时间日期规则的需要处理无效和更新人员定时任务日期
                        notTimeSchUpdateDataAdd(schRuleUpdateDyList, bsedDate, bsledDate, updateDate, existSchDyList);
                        // 针对无效的人员
                        notTimeSchInvalidDataAdd(schRuleInvalidDyList, bsedDate, bsledDate, existSchDyList);
                    }
                } else {
                    // Time-history kinds create a first row when none exists, otherwise rewrite
                    // the current version.
                    if (attFileScheduleEnum.isTimeHis()) {
                        // 当前人员不存在定时档案
                        if (kd.bos.orm.util.CollectionUtils.isEmpty(existSchDyList)) {
                            // A null from the builder is skipped; card rows go to the card list
                            // because they are written with the other updates and adds.
                            DynamicObject scheduleDy = AttFileScheduleBusiness.genNewFileSchDy(attFileScheduleEnum, idsArr[i], fileEntity);
                            if (scheduleDy != null) {
                                if (AttFileScheduleEnum.CARD == attFileScheduleEnum) {
                                    cardAddDyList.add(scheduleDy);
                                } else {
                                    schBaseAddDyList.add(scheduleDy);
                                }
                            }
                        } else {
                            // 当前人员存在定时档案时
                            Optional<DynamicObject> first = existSchDyList.stream().filter(d -> !d.getBoolean("iscurrentversion") &&
                                    d.getDate("bsed").getTime() <= bsedDate.getTime() &&
                                    d.getDate("bsled").getTime() >= bsedDate.getTime()).findFirst();
                            // A non-current row must contain the file's bsed. For example, with a
                            // bsed of day 15 and a non-current row from day 10 to 20, that row's
                            // data, except history keys, is copied into the current row. The
                            // current row then takes the file's bsed, bsled and value. Nothing
                            // happens when no current row exists.
                            if (first.isPresent()) {
                                Optional<DynamicObject> currentDyOpt = existSchDyList.stream().filter(d -> d.getBoolean("iscurrentversion")).findAny();
                                if (currentDyOpt.isPresent()) {
                                    // 在现在时间段内，更新当前人员的时间日期数据
                                    DynamicObject updateSchDy = first.get();
                                    // The current version object is changed in place and submitted
                                    // as an update, so no new schedule record is created for time
                                    // kinds.
                                    DynamicObject currentDy = currentDyOpt.get();
                                    HRDynamicObjectUtils.copy(updateSchDy, currentDy, WTCHisServiceHelper.getHisIgnoreKeysSet());
                                    currentDy.set("bsed", bsedDate);
                                    currentDy.set("bsled", bsledDate);
                                    currentDy.set(scheduleEnumKey, fileEntity.get(scheduleEnumKey));
                                    if (AttFileScheduleEnum.CARD == attFileScheduleEnum) {
                                        cardUpdateDyList.add(currentDy);
                                    } else {
                                        schBaseUpdateDyList.add(currentDy);
                                    }
                                }
                            }
                        }
                    } else {
                        // 非时间日期规则的直接新增数据
                        if (kd.bos.orm.util.CollectionUtils.isEmpty(existSchDyList)) {
                            // With no existing rows, one new rule row is made for the file's
                            // range; a null result is not added.
                            DynamicObject scheduleDy = AttFileScheduleBusiness.genNewFileSchDy(attFileScheduleEnum, idsArr[i], fileEntity);
                            if (scheduleDy != null) {
                                schRuleAddDyList.add(scheduleDy);
                            }
                        } else {
                            // 非时间日期规则的需要处理老数据的截止日期
                            notTimeSchUpdateDataAdd(schRuleUpdateDyList, bsedDate, bsledDate, updateDate, existSchDyList);
                            // 新增当前数据
                            DynamicObject addSchDyObj = AttFileScheduleBusiness.genNewFileSchDy(attFileScheduleEnum, idsArr[i], fileEntity);
                            // Adding the new row after trimming neighbours means that, once
                            // written, the range has one row starting at bsed.
                            schRuleAddDyList.add(addSchDyObj);
                            // 针对无效的人员的无效日期数据
                            notTimeSchInvalidDataAdd(schRuleInvalidDyList, bsedDate, bsledDate, existSchDyList);
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks busistatus "0" on current rows lying wholly inside bsed..bsled; when bsled counts as
     * max, on all current rows starting on or after bsed. For example, with bsed day 10 and bsled
     * day 20, a row from day 12 to 18 is invalidated and a row from day 5 to 15 is not. These
     * never overlap the rows trimmed by notTimeSchUpdateDataAdd, which start before bsed or end
     * after bsled.
     */
    private void notTimeSchInvalidDataAdd(List<DynamicObject> schRuleInvalidDyList, Date bsedDate, Date bsledDate, List<DynamicObject> existSchDyList) {
        List<DynamicObject> invalidDyList;
        if (!bsledIsMax(bsledDate)) {
            invalidDyList = existSchDyList.stream().filter(d ->
                    d.getBoolean("iscurrentversion") &&
                    d.getDate("startdate").getTime() >= bsedDate.getTime() &&
                    d.getDate("enddate").getTime() <= bsledDate.getTime()).collect(Collectors.toList());
        } else {
            invalidDyList = existSchDyList.stream().filter(d ->
                    d.getBoolean("iscurrentversion") && d.getDate("startdate").getTime() >= bsedDate.getTime()).collect(Collectors.toList());
        }
        invalidDyList.forEach(dynamicObject -> dynamicObject.set("busistatus", "0"));
        schRuleInvalidDyList.addAll(invalidDyList);
    }

    /**
     * The current row starting strictly before bsed and ending on or after it gets its end set to
     * the day before bsed. When bsled is not max, the current row starting on or before bsled and
     * ending strictly after it starts the day after bsled. With bsed day 10 and bsled day 20, rows
     * from day 1 to 15 and from day 18 to 30 become day 1 to 9 and day 21 to 30.
     */
    private void notTimeSchUpdateDataAdd(List<DynamicObject> schRuleUpdateDyList, Date bsedDate, Date bsledDate, Date updateDate, List<DynamicObject> existSchDyList) {
        // 根据bsed匹配上一段数据，截止日期改为bsed前一天
        Optional<DynamicObject> first = existSchDyList.stream()
                .filter(d -> d.getBoolean("iscurrentversion") &&
                        d.getDate("startdate").getTime() < bsedDate.getTime() &&
                        d.getDate("enddate").getTime() >= bsedDate.getTime()).findFirst();
        // Only the first match is trimmed. Because the change is made before the second filter
        // runs, a single row covering both ends only has its end cut, for example day 1 to 30
        // becomes day 1 to 9.
        if (first.isPresent()) {
            DynamicObject updateSchDy = first.get();
            updateSchDy.set("enddate", updateDate);
            schRuleUpdateDyList.add(updateSchDy);
        }

        // 根据bsled匹配下一段数据，开始日期改为bsled后一天
        if (!bsledIsMax(bsledDate)) {
            // Adds one day to bsled, so the next row starts immediately after the new range.
            Date updateStartDate = WTCDateUtils.addDays(bsledDate, 1);
            Optional<DynamicObject> bsledOptional = existSchDyList.stream()
                    .filter(d -> d.getBoolean("iscurrentversion") &&
                            d.getDate("startdate").getTime() <= bsledDate.getTime() &&
                            d.getDate("enddate").getTime() > bsledDate.getTime()).findFirst();
            if (bsledOptional.isPresent()) {
                DynamicObject updateSchDy = bsledOptional.get();
                updateSchDy.set("startdate", updateStartDate);
                schRuleUpdateDyList.add(updateSchDy);
            }
        }
    }

    /**
     * 判断bsled是否是最大时间
     */
    private boolean bsledIsMax(Date bsledDate) {
        // A fixed cut-off date at the start of the day in the system time zone; a null bsled, or
        // one on or after this cut-off, is treated as open-ended.
        LocalDate localDate = LocalDate.of(2199, 12, 31);
        Date endDate = Date.from(localDate.atStartOfDay()
                .atZone(KDDateUtils.getSysTimeZone().toZoneId())
                .toInstant());
        return bsledDate == null || !bsledDate.before(endDate);
    }

    /**
     * Asks the ORM for one new long id per file for this schedule page, whether or not every id
     * ends up used.
     */
    private long[] genPrimaryKeys(List<DynamicObject> attFileDyList, AttFileScheduleEnum attFileScheduleEnum) {
        // 生成主键id
        return ORM.create().genLongIds(attFileScheduleEnum.getPageId(), attFileDyList.size());
    }


    /**
     * This and the three sync methods below call the operation service directly with the
     * ignore-warn options. They take no lock, use no plugin and record no success ids, and they
     * always log the result at info level.
     */
    public OperationResult synAttPersonDy(List<DynamicObject> attPersonDyList) {
        OperationResult operationResult = OperationServiceHelper.executeOperate("synattperson",
                "wtp_attendperson", attPersonDyList.toArray(new DynamicObject[0]), getIgnoreWarnOperateOption());
        LOG.info("CoordinationOperateExecute.synAttPersonDy OperationResult {}", operationResult.toString());
        return operationResult;
    }


    /**
     * Runs "synattcmp" on wtp_managescope.
     */
    public OperationResult synAttCmpDy(List<DynamicObject> cmpDyList) {
        OperationResult operationResult = OperationServiceHelper.executeOperate("synattcmp",
                "wtp_managescope", cmpDyList.toArray(new DynamicObject[0]), getIgnoreWarnOperateOption());
        LOG.info("AttFileAndPersonOperateService.synAttCmpDy OperationResult {}", operationResult.toString());
        return operationResult;
    }

    /**
     * Runs "synattfy" on wtp_fertilityinfo.
     */
    public OperationResult synAttFyDy(List<DynamicObject> cmpDyList) {
        OperationResult operationResult = OperationServiceHelper.executeOperate("synattfy",
                "wtp_fertilityinfo", cmpDyList.toArray(new DynamicObject[0]), getIgnoreWarnOperateOption());
        LOG.info("AttFileAndPersonOperateService.synAttFyDy OperationResult {}", operationResult.toString());
        return operationResult;
    }

    /**
     * Runs "synattempposorgrel" on wtp_depempjob.
     */
    public OperationResult synAttEmpPosOrgRelDy(List<DynamicObject> empPosOrgRelDyList) {
        OperationResult operationResult = OperationServiceHelper.executeOperate("synattempposorgrel",
                "wtp_depempjob", empPosOrgRelDyList.toArray(new DynamicObject[0]), getIgnoreWarnOperateOption());
        LOG.info("AttFileAndPersonOperateService.synAttEmpPosOrgRelDy OperationResult {}", operationResult.toString());
        return operationResult;
    }


    /**
     * When an extension plugin is present, it gets an event it may use to replace the operation
     * key, entity and record list. The event's core parameter is then serialized into the
     * "coordinationcoreparam" variable before the operation runs. Success ids are added under the
     * original entityNumber to those of earlier calls for that entity on the same wrapper, each
     * id once.
     */
    public OperationResult executeCoordinationOp(TranChangeWrapper tranChangeWrapper, DynamicObject messageDy, List<DynamicObject> exeOpDyList, OperateOption operateOption, String operationKey, String entityNumber) {
        WTCPluginProxy<CoordinationExecuteExtPlugin> coordinationExecuteExtPlugin = WTCPluginProxyFactory.create(CoordinationExecuteExtPlugin.class, "kd.sdk.wtc.wtp.business.coordination.CoordinationExecuteExtPlugin");
        OperationResult operationResult;
        if (coordinationExecuteExtPlugin.hasPlugin()) {
            ExecutingCoordinationEvent executingCoordinationEvent = getCoordinationExecuteParam(tranChangeWrapper, messageDy, exeOpDyList, operationKey, entityNumber);
            coordinationExecuteExtPlugin.invokeReplace(given -> given.executingCoordination(executingCoordinationEvent));
            CoreCoordinationParam coreCoordinationParam = executingCoordinationEvent.getCoreCoordinationParam();
            operateOption.setVariableValue("coordinationcoreparam", SerializationUtils.toJsonString(coreCoordinationParam));
            operationResult = OperationServiceHelper.executeOperate(executingCoordinationEvent.getOperationKey(),
                    executingCoordinationEvent.getEntityNumber(), executingCoordinationEvent.getExeOpDyList().toArray(new DynamicObject[0]), operateOption);
        } else {
            operationResult = OperationServiceHelper.executeOperate(operationKey,
                    entityNumber, exeOpDyList.toArray(new DynamicObject[0]), operateOption);
        }

        if (WTCStringUtils.isNotEmpty(entityNumber) && tranChangeWrapper != null) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            Map<String, List<Object>> successPkIdMap = tranChangeWrapper.getSuccessPkIdMap();
            List<Object> entityPkIds = successPkIdMap.computeIfAbsent(entityNumber, k -> new ArrayList<>());
            successPkIds.stream().filter(pkId -> !entityPkIds.contains(pkId)).forEach(entityPkIds::add);
        }
        return operationResult;
    }

    /**
     * Without a wrapper or message, the event is built without a core coordination parameter;
     * otherwise it carries the wrapper's one.
     */
    private ExecutingCoordinationEvent getCoordinationExecuteParam(TranChangeWrapper tranChangeWrapper, DynamicObject messageDy, List<DynamicObject> exeOpDyList, String operationKey, String entityNumber) {
        if (tranChangeWrapper == null || messageDy == null) {
            return new ExecutingCoordinationEvent(operationKey,
                    entityNumber, messageDy, exeOpDyList);
        }
        return new ExecutingCoordinationEvent(operationKey, entityNumber, tranChangeWrapper.getCoreCoordinationParam(), messageDy, exeOpDyList);
    }
}
