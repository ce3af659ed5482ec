/*
 * Moves a personnel-change message from the core HR services into the attendance files.
 * createExecute takes a distributed lock on the message-center id and rebuilds a TranChangeWrapper
 * from the log record. It then runs pre-checks that fetch the change detail and map it to an
 * attendance business org, creates a coordination task and runs it. callCoordination later runs
 * the chosen ICoordination and turns its OperationResults into a ResultMap. The wrapper is the
 * shared state: the checks write errors into it, and it is saved as JSON in the log's
 * contextobject field so the execution step can read it back. Fixed action-type ids decide which
 * branches run.
 */
package kd.wtc.wtp.business.coordination.helper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.wtc.wtis.business.coordination.AttFileSchemeDto;
import kd.sdk.wtc.wtis.business.coordination.EntryCoordinationParam;
import kd.sdk.wtc.wtis.business.coordination.NewAttFileCoordinationExpService;
import kd.sdk.wtc.wtp.business.coordination.CoreCoordinationParam;
import kd.wtc.wtbs.business.license.CertControlType;
import kd.wtc.wtbs.business.license.CertService;
import kd.wtc.wtbs.business.servicehelper.WTCServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.predata.hbss.PreDataBizType;
import kd.wtc.wtbs.common.predata.hbss.PreDataObjectType;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtp.business.attfile.AttFileCoreDataService;
import kd.wtc.wtp.business.attfile.cert.AttFileCertService;
import kd.wtc.wtp.business.coordination.CoordinationTask;
import kd.wtc.wtp.business.coordination.ICoordination;
import kd.wtc.wtp.business.coordination.impl.CoordinationConfServiceImpl;
import kd.wtc.wtp.business.coordination.impl.CoordinationDefaultFactory;
import kd.wtc.wtp.business.coordination.wrapper.TranChangeWrapper;
import kd.wtc.wtp.common.kdstring.AttFileKDString;
import kd.wtc.wtp.common.kdstring.CoordinationKDString;
import kd.wtc.wtp.common.model.ResultMap;
import kd.wtc.wtp.common.model.coordination.CoordinationTaskResponse;
import kd.wtc.wtp.common.model.file.FileSaveDto;
import kd.wtc.wtp.enums.coordination.CoordinationExecutionStatusEnum;
import kd.wtc.wtp.enums.coordination.SubscribeEnum;
import kd.wtc.wtp.enums.coordination.TaskCreateStatusEnum;

public class CoordinationHelper {

    /**
     * Message thrown by createExecute when the distributed lock cannot be taken within five
     * minutes.
     */
    private static final String TRY_LOG_TIME_OUT = "try lock timeout!";
    private static final Log LOG = LogFactory.getLog(CoordinationHelper.class);
    /**
     * Bound to the coordination log entity; saveLog(DynamicObject, String) saves through it,
     * unlike the one-argument saveLog, which goes through a remote service.
     */
    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtis_coordinationlog");
    /**
     * Shared fixed pool sized to the processor count plus one. callCoordination hands it the
     * message-center consume update, so the caller neither waits for that update nor sees its
     * failures.
     */
    public final static ThreadPool THREAD_POOL =
            ThreadPools.newFixedThreadPool("wtc_wtis_coordination",
                    Runtime.getRuntime().availableProcessors() + 1);

    /**
     * Returns the container-managed bean. Many methods here call one another through this instance
     * rather than through this.
     */
    public static CoordinationHelper getInstance() {
        return WTCAppContextHelper.getBean(CoordinationHelper.class);
    }

    /**
     * 调用核心人力云查询
     *
     * @param entityName 实体名称
     * @param boId       业务ID
     * @param <T>        结果
     * @return 结果
     */
    public <T> T invokeHRMPService(String entityName, Long boId) {
        // Calls listInfo on the hrpi person sync service with the entity name and boId, leaving
        // the two null slots as they are. The result is cast unchecked to the caller's T; callers
        // here treat it as a list of row maps that carry an iscurrentversion flag.
        return WTCServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonSyncService", "listInfo", new Object[]{entityName, null, boId, null});
    }

    /**
     * 调用核心人力云服务-按照行政组织和业务类型获取对应的人力业务组织
     *
     * @param orgId2BusinessType key为行政组织，value为业务类型
     * @param businessObjectId   业务对象ID
     * @return 根据行政获取的行政组织，每个行政组织可能对应多个人力业务组织
     */
    public List<Map<String, Long>> invokeHRMPIHRCSStrategyService(Map<Long, Set<Long>> orgId2BusinessType, Long businessObjectId) {
        // The remote result is taken unchecked as the return type; callers read only the hrBuId key of each map.
        return WTCServiceHelper.invokeHRMPService("hrcs", "IHRCSStrategyService", "getHrBuByBusinessType", new Object[]{orgId2BusinessType, businessObjectId});
    }

    public List<Map<String, Long>> invokeHRMPIHRCSStrategyServiceExt(Map<Long, Set<Long>> orgId2BusinessType, Long businessObjectId, Map<String, Object> extParams) {
        // Same strategy lookup as above, but through the ext method, which also receives
        // extParams; callers fill those with a region tag and the employee-related ids.
        return WTCServiceHelper.invokeHRMPService("hrcs", "IHRCSStrategyService", "getHrBuByBusinessTypeForExt", new Object[]{orgId2BusinessType, businessObjectId, extParams});
    }

    /**
     * 获取该变动类型下的boId字段
     *
     * @param item 单个变动查询对象
     * @return 该变动类型下的boId字段
     */
    private String getBoIdAttribute(Map<String, Object> item) {
        // A change row with chgmode "0" is looked up by its after-change id; any other mode, or a
        // missing one, uses idbefore. For example, chgmode "1" returns "idbefore".
        if ("0".equals(item.get("chgmode"))) {
            return "idafter";
        }
        return "idbefore";
    }

    /**
     * 获取变动数据,分层
     *
     * @param changeAll 所有变动数据
     * @return 该事务所涉及到的一级实体，二级实体的变动数据
     */
    public Map<String, Map<String, List<Map<String, Object>>>> getChangeContentByAll(Map<String, Map<String, Object>> changeAll) {
        // Only a raw cast with no copying or reshaping; getAttendNeedChange later expects the
        // nesting data -> data -> list of rows.
        return (Map) changeAll;
    }


    /**
     * 根据人员标识和传入时间获取员工档案当日的有效档案
     *
     * @param personId 人员标识
     * @param day      日期
     * @return 档案列表
     */
    public List<DynamicObject> queryAttListByPersonIdAndDay(Long personId, Date day) {
        // The file must be valid on that single day (start and end are both day), in normal
        // attendance status, across all versions, with no permission check.
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam();
        attFileQueryParam.setPersonSetIds(Collections.singleton(personId));
        attFileQueryParam.setBeCurrent(Boolean.FALSE);
        attFileQueryParam.setStartDate(day);
        attFileQueryParam.setEndDate(day);
        attFileQueryParam.setAuthCheck(Boolean.FALSE);
        attFileQueryParam.setAttStatus(AttStatusEnum.ATT_NORMAL);
        return AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam);
    }

    /**
     * 根据人员标识获取员工的全部档案
     *
     * @param personId 人员标识
     * @return 档案列表
     */
    public List<DynamicObject> queryAttListByPersonId(Long personId) {
        // Returns every version and every attendance status for the person, with no permission
        // check; checkAttFileIfHaveStopAttTag falls back to this when it gets no list.
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam();
        attFileQueryParam.setPersonSetIds(Collections.singleton(personId));
        attFileQueryParam.setBeCurrent(Boolean.FALSE);
        attFileQueryParam.setAuthCheck(Boolean.FALSE);
        attFileQueryParam.setAttStatus(null);
        return AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam);
    }

    public List<DynamicObject> getEmployeeFileDyList(TranChangeWrapper tranChangeWrapper, Date queryDate) {
        List<Map<String, Object>> attendNeedChange = tranChangeWrapper.getAttendNeedChange();
        if (WTCCollections.isNotEmpty(attendNeedChange)) {
            // Takes any hrpi_employee change row that has a non-null idafter. findAny is used, so
            // when several rows qualify, which one is chosen is not fixed.
            Optional<Map<String, Object>> any = attendNeedChange.stream().filter(d -> WTCCollections.isNotEmpty(d) && "hrpi_employee".equals(d.get("entity")) && d.get("idafter") != null).findAny();
            if (any.isPresent()) {
                Long employeeId = (Long) any.get().get("idafter");
                // An employee id of zero skips the query and returns the empty list, the same as
                // finding no employee row.
                if (employeeId != 0L) {
                    AttFileQueryParam attFileQueryParam = new AttFileQueryParam(false);
                    attFileQueryParam.setqFilter(new QFilter("employee.id", "=", employeeId));
                    // queryDate is used as both bounds. initCurrentAttFile and resignRevertCheck
                    // pass null here for rollback cases.
                    attFileQueryParam.setStartDate(queryDate);
                    attFileQueryParam.setEndDate(queryDate);
                    attFileQueryParam.setBeCurrent(Boolean.FALSE);
                    // Newest start date first, so index 0 in the callers is the latest file.
                    attFileQueryParam.setOrderBy("startdate desc");
                    return AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam);
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Looks files up by business id across all versions and statuses, with no permission check.
     */
    public List<DynamicObject> queryAttListByBoId(Long boId) {
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam();
        attFileQueryParam.setSetBoIds(Collections.singleton(boId));
        attFileQueryParam.setBeCurrent(Boolean.FALSE);
        attFileQueryParam.setAuthCheck(Boolean.FALSE);
        attFileQueryParam.setAttStatus(null);
        return AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam);
    }

    /**
     * 根据档案标识和传入时间获取档案当日的方案
     *
     * @param attFileBoId 档案标识
     * @param day         日期
     * @return 当日的第一条方案，无则返回null
     */
    public DynamicObject queryAttFileScheduleByAttFileIdAndDay(Long attFileBoId, Date day, AttFileScheduleEnum scheduleEnum) {
        AttFileScheduleQueryParam queryParam = new AttFileScheduleQueryParam();
        queryParam.setStartDate(day);
        queryParam.setEndDate(day);
        queryParam.setFileBoIdSet(Collections.singleton(attFileBoId));
        queryParam.setLoad(Boolean.TRUE);
        // The service returns a map keyed by file boid; only the entry for this boid is read, and
        // only its first row is returned.
        List<DynamicObject> dyList = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(scheduleEnum, queryParam).get(attFileBoId);
        if (WTCCollections.isNotEmpty(dyList)) {
            return dyList.get(0);
        }
        return null;
    }

    /**
     * @param attendNeedChange 核心人力返回的事务变动内容
     * @param hrPiEntityName   核心人力实体名称
     * @return 核心人力实体变动对象
     */
    public Map<String, Object> getHrPiEntityChg(List<Map<String, Object>> attendNeedChange, final String hrPiEntityName, String chgMode) {
        // With an empty chgMode only the entity name must match; otherwise chgmode must match too.
        // For example, ("hrpi_employee", "0") keeps only employee rows with chgmode "0".
        List<Map<String, Object>> personChange = attendNeedChange.stream().filter(item -> {
            String entity = (String) item.get("entity");
            if (WTCStringUtils.isEmpty(chgMode)) {
                return hrPiEntityName.equals(entity);
            }
            return hrPiEntityName.equals(entity) && chgMode.equals(item.get("chgmode"));
        }).collect(Collectors.toList());
        if (WTCCollections.isNotEmpty(personChange)) {
            // 取第一条变动，按其boId查询核心人力实体
            Map<String, Object> firstItem = personChange.get(0);
            String entityName = (String) firstItem.get("entity");
            // The boId comes from idafter or idbefore, depending on the row's chgmode (see
            // getBoIdAttribute).
            Long boId = (Long) firstItem.get(getBoIdAttribute(firstItem));
            List<Map<String, Object>> hrPiList = this.invokeHRMPService(entityName, boId);
            List<Map<String, Object>> hrPiCurrentList = hrPiList.stream().filter(hr -> (Boolean) hr.get("iscurrentversion")).collect(Collectors.toList());
            if (WTCCollections.isNotEmpty(hrPiCurrentList)) {
                // More than one current version is treated as bad data and aborts with
                // KDBizException. No current version falls through to null.
                if (hrPiCurrentList.size() > 1) {
                    throw new KDBizException(ResManager.loadKDString("根据boID = {0} 查询核心人力{1}实体返回多条数据，数据错误，协同失败。", "CoordinationHelper_2", "wtc-wtp-business", new Object[]{boId, entityName}));
                }
                return hrPiCurrentList.get(0);
            }
        }
        // null also results when no change row matches the entity and mode.
        return null;
    }

    /**
     * 根据核心人力人员信息的最新版本行政组织信息 获取直接所属行政组织对应的业务组织
     */
    public Long getOrgIdByEmpPosOrgRel(Map<String, Object> newEmpPosOrgRel) {
        // Reads adminorg_id from the row and delegates to the Long overload, which maps it without
        // extParams.
        return getOrgIdByEmpPosOrgRel((Long) newEmpPosOrgRel.get("adminorg_id"));
    }

    public Long getOrgIdByEmpPosOrgRelExt(Map<String, Object> newEmpPosOrgRel) {
        // Builds the ext parameters from the row's *_id columns, with a fixed region tag, under
        // the key names that the strategy service receives.
        Map<String, Object> extParams = new HashMap<>(8);
        extParams.put("region", "Wtc_Coordination");
        extParams.put("depempId", newEmpPosOrgRel.get("depemp_id"));
        extParams.put("personId", newEmpPosOrgRel.get("person_id"));
        extParams.put("employeeId", newEmpPosOrgRel.get("employee_id"));
        extParams.put("cmpempId", newEmpPosOrgRel.get("cmpemp_id"));
        return getOrgIdByEmpPosOrgRelExt((Long) newEmpPosOrgRel.get("adminorg_id"), extParams);
    }

    public Long getOrgIdByEmpPosOrgRelExt(Long adminOrg, Map<String, Object> extParams) {
        // One admin org is mapped to a single business type, so exactly one strategy row is
        // expected back.
        Set<Long> attMgrSet = Collections.singleton(PreDataBizType.PD_104010L);
        Map<Long, Set<Long>> newOrgIdBusinessTypeMap = Maps.newHashMapWithExpectedSize(1);
        newOrgIdBusinessTypeMap.put(adminOrg, attMgrSet);
        List<Map<String, Long>> newStrategyMap = invokeHRMPIHRCSStrategyServiceExt(newOrgIdBusinessTypeMap, PreDataObjectType.PD_1010L, extParams);
        if (LOG.isDebugEnabled()) {
            LOG.debug("call invokeHRMPIHRCSStrategyServiceExt,extParams:{}, newOrgIdBusinessTypeMap : {} "
                      + "newStrategyMap : {}", SerializationUtils.toJsonString(extParams), SerializationUtils.toJsonString(newOrgIdBusinessTypeMap),
                    SerializationUtils.toJsonString(newStrategyMap));
        }
        // No row and several rows both abort with the same message. For example, an admin org that
        // maps to two HR business units gives size 2 and throws.
        if (WTCCollections.isEmpty(newStrategyMap) || newStrategyMap.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("根据行政组织查询员工管理关系策略获取组织失败，请查看相关数据。", "CoordinationHelper_5", "wtc-wtp-business", new Object[0]));
        }
        // Only hrBuId of the single row is read; null or 0 also aborts, so a non-zero org id is
        // always returned.
        Long orgId = newStrategyMap.get(0).get("hrBuId");
        if (orgId == null || orgId.longValue() == 0L) {
            throw new KDBizException(ResManager.loadKDString("根据行政组织查询员工管理关系策略获取组织失败，请查看相关数据。", "CoordinationHelper_5",
                    "wtc-wtp-business", new Object[0]));
        }
        return orgId;
    }

    public Long getOrgIdByEmpPosOrgRel(Long adminOrg) {
        Set<Long> attMgrSet = Collections.singleton(PreDataBizType.PD_104010L);
        // Same flow as the ext variant but without extParams.
        Map<Long, Set<Long>> newOrgIdBusinessTypeMap = kd.wtc.wtbs.common.util.third.collect.Maps.newHashMapWithExpectedSize(1);
        newOrgIdBusinessTypeMap.put(adminOrg, attMgrSet);
        List<Map<String, Long>> newStrategyMap = invokeHRMPIHRCSStrategyService(newOrgIdBusinessTypeMap, PreDataObjectType.PD_1010L);
        if (LOG.isDebugEnabled()) {
            LOG.debug("call invokeHRMPIHRCSStrategyService newOrgIdBusinessTypeMap : {} "
                      + "newStrategyMap : {}", SerializationUtils.toJsonString(newOrgIdBusinessTypeMap), SerializationUtils.toJsonString(newStrategyMap));
        }
        if (WTCCollections.isEmpty(newStrategyMap) || newStrategyMap.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("根据行政组织查询员工管理关系策略获取组织失败，请查看相关数据。", "CoordinationHelper_5", "wtc-wtp-business", new Object[0]));
        }
        Long orgId = newStrategyMap.get(0).get("hrBuId");
        if (orgId == null || orgId == 0L){
            throw new KDBizException(ResManager.loadKDString("根据行政组织查询员工管理关系策略获取组织失败，请查看相关数据。", "CoordinationHelper_5",
                    "wtc-wtp-business", new Object[0]));
        }
        return orgId;
    }

    /**
     * Builds an unsaved, empty object of the given entity with only its id set. callEntryPoint
     * assigns these as reference values to the new file's plan fields.
     */
    public DynamicObject getDy(String entityName, Long id) {
        HRBaseServiceHelper affiliateAdminOrgHelper = new HRBaseServiceHelper(entityName);
        DynamicObject dy = affiliateAdminOrgHelper.generateEmptyDynamicObject();
        dy.set("id", id);
        return dy;
    }

    public FileSaveDto fillEmpPosOrgRelInfo(TranChangeWrapper tranChangeWrapper, DynamicObject attFile) {
        long empPosOrgRelId;
        // The wrapper's new empposorgrel id wins. Only when it is 0 does the id come from the
        // file's empposorgrel base data.
        if (tranChangeWrapper.getNewEmpPosOrgRelId() == 0L) {
            empPosOrgRelId = WTCDynamicObjectUtils.getBaseDataId(attFile, "empposorgrel");
            // If both sources give 0, the message is first stored on the wrapper so the caller can
            // report it, then thrown.
            if (empPosOrgRelId == 0L) {
                String errMsg = ResManager.loadKDString("任职经历ID为空，无法执行事务。", "CoordinationHelper_0", "wtc-wtp-business", new Object[0]);
                tranChangeWrapper.setErrMsg(errMsg);
                throw new KDBizException(errMsg);
            }
        } else {
            empPosOrgRelId = tranChangeWrapper.getNewEmpPosOrgRelId();
        }
        // Only the first value of the returned map is used; with one id passed in, at most one
        // entry is looked for.
        Map<Long, FileSaveDto> fileSaveDtoMapByEmpIds = AttFileCoreDataService.getInstance().getFileSaveDtoMapByEmpIds(Collections.singletonList(empPosOrgRelId));
        Iterator<FileSaveDto> iterator = fileSaveDtoMapByEmpIds.values().iterator();
        FileSaveDto fileSaveDto = iterator.hasNext() ? iterator.next() : null;
        // No DTO for the id means the empposorgrel is not in effect. The message goes to the
        // wrapper before the throw, as above.
        if (fileSaveDto == null) {
            String errMsg = AttFileKDString.empPosOrgRelNotEffect();
            tranChangeWrapper.setErrMsg(errMsg);
            throw new KDBizException(errMsg);
        }
        AttFileCoreDataService.getInstance().initFileByFileSaveDto(fileSaveDto, attFile, null);
        // Set after initFileByFileSaveDto, so the wrapper's personindexid is the value left on the
        // file.
        attFile.getDynamicObject("person").set("personindexid", tranChangeWrapper.getPersonIndexId());
        return fileSaveDto;
    }

    /**
     * 协同调用
     *
     * @param taskResponse 创建任务能力输出参数
     * @return ResultMap 返回结果集
     */
    public ResultMap callCoordination(CoordinationTaskResponse taskResponse, DynamicObject logDynamicObject) {
        // 调用协调执行任务。
        ResultMap resultMap = new ResultMap();
        // The wrapper is rebuilt from the contextobject JSON that createExecute wrote before the
        // task was created. Changes made here are not written back to the log by this method.
        TranChangeWrapper tranChangeWrapper = SerializationUtils.fromJsonString(logDynamicObject.getString("contextobject"), TranChangeWrapper.class);
        //上下文中未记录行为类型时，从日志重新获取
        if (tranChangeWrapper.getActionTypeId() == 0L) {
            // Resolved through getInstance and written to both the wrapper, which the factory
            // reads next, and the task response.
            long actionTypeId = getInstance().getActionTypeId(logDynamicObject);
            tranChangeWrapper.setActionTypeId(actionTypeId);
            taskResponse.setActionTypeId(actionTypeId);
        }
        // The factory picks the ICoordination from the wrapper. When it returns null, accessData
        // does nothing, and the outcome depends only on an error message already in the wrapper.
        ICoordination coordination = WTCAppContextHelper.getBean(CoordinationDefaultFactory.class).getNeedCoordination(tranChangeWrapper);
        // Built from the configId set in createCheck and the msgSubNo, personId and effectTime set
        // during the pre-create check.
        CoreCoordinationParam coreCoordinationParam = new CoreCoordinationParam(tranChangeWrapper.getConfigId(), tranChangeWrapper.getMsgSubNo(), tranChangeWrapper.getPersonId(), tranChangeWrapper.getEffectTime());
        tranChangeWrapper.setCoreCoordinationParam(coreCoordinationParam);
        accessData(coordination, logDynamicObject, tranChangeWrapper);
        //设置回滚参数
        if (WTCCollections.isNotEmpty(tranChangeWrapper.getRollbackResult())) {
            taskResponse.setRollbackResult(tranChangeWrapper.getRollbackResult());
        }
        // Any error message, whether carried in or set by accessOperationResult, gives EXEFAILED.
        // The consume-message update is sent only on the success branch.
        if (WTCStringUtils.isNotEmpty(tranChangeWrapper.getErrMsg())) {
            resultMap.setMessage(tranChangeWrapper.getErrMsg());
            resultMap.setData(CoordinationExecutionStatusEnum.EXEFAILED);
        } else {
            resultMap.setMessage(tranChangeWrapper.getErrMsg());
            resultMap.setData(CoordinationExecutionStatusEnum.EXESUCCESS);
            // Runs on the shared pool; the result map is returned without waiting for it.
            THREAD_POOL.execute(() -> updateConsumeMsgInfo(logDynamicObject));
        }
        // When the ignore flag was raised for an E2001 sponsor result, the status is forced to
        // success and the error text is passed back as tips.
        if (tranChangeWrapper.isIgnoreExecutionStatusFail()) {
            resultMap.setData(CoordinationExecutionStatusEnum.EXESUCCESS);
            taskResponse.setTipsMsg(resultMap.getMessage());
        }
        //将本地生成的成功ID放入taskResponse对象
        taskResponse.setSuccessPkIdMap(tranChangeWrapper.getSuccessPkIdMap());
        taskResponse.setCoreCoordinationParam(tranChangeWrapper.getCoreCoordinationParam());
        return resultMap;
    }

    private void updateConsumeMsgInfo(DynamicObject coordinationLog) {
        Map<String, Object> consumeMsgMap = kd.wtc.wtbs.common.util.third.collect.Maps.newHashMapWithExpectedSize(3);
        // msgcenterbo may be a loaded DynamicObject or a raw value. In the object case the id is
        // read through the dotted path, so msgCenterId carries the id in both cases.
        Object msgCenterBO = coordinationLog.get("msgcenterbo");
        if (msgCenterBO instanceof DynamicObject) {
            msgCenterBO = coordinationLog.get("msgcenterbo.id");
        }
        consumeMsgMap.put("msgCenterId", msgCenterBO);
        consumeMsgMap.put("msgSubNo", coordinationLog.get("msgsubno"));
        consumeMsgMap.put("handleStatus", "1");
        callIHRCSMsgService(consumeMsgMap);
    }

    private void callIHRCSMsgService(Map<String, Object> consumeMsgMap) {
        // Sends the three-entry map to the hrcs message service in a single remote call.
        WTCServiceHelper.invokeHRMPService("hrcs", "IHRCSMsgService", "updateConsumeMsgInfo", new Object[]{consumeMsgMap});
    }

    private void accessData(ICoordination coordination, DynamicObject messageDy, TranChangeWrapper tranChangeWrapper) {
        // Nothing runs when the wrapper already carries an error. The order matters: dataMapping
        // builds the object map, beforeExecute checks and prepares it, and coordinationExecute
        // uses it and returns the results.
        if (WTCStringUtils.isEmpty(tranChangeWrapper.getErrMsg())) {
            if (coordination != null) {
                Map<String, List<DynamicObject>> dyMap = coordination.dataMapping(messageDy, tranChangeWrapper);
                //校验和业务处理
                coordination.beforeExecute(messageDy, tranChangeWrapper, dyMap);
                List<OperationResult> opResList = coordination.coordinationExecute(messageDy, tranChangeWrapper, dyMap);
                if (WTCCollections.isNotEmpty(opResList)) {
                    accessOperationResult(tranChangeWrapper, opResList);
                }
            }
        }
    }

    private void accessOperationResult(TranChangeWrapper tranChangeWrapper, List<OperationResult> opResList) {
        // Null and successful results are skipped. The first failed result sets the message and
        // ends the loop, so later failures are not reported.
        for (OperationResult operation : opResList) {
            if (operation == null || operation.isSuccess()) {
                continue;
            }
            List<IOperateInfo> allErrorInfo = operation.getAllErrorOrValidateInfo();
            if (WTCCollections.isNotEmpty(allErrorInfo)) {
                // Joins every error or validation message with no separator; for example, "A" and
                // "B" give "AB". This replaces any message already in the wrapper.
                StringBuilder errMsg = new StringBuilder();
                for (IOperateInfo errorInfo : allErrorInfo) {
                    errMsg.append(errorInfo.getMessage());
                }
                tranChangeWrapper.setErrMsg(errMsg.toString());
            }
            // Only when no detail messages were found is the result's own message used. The E2001
            // sponsor check, which lets callCoordination report success with tips, is reached only
            // on this path.
            if (WTCStringUtils.isEmpty(tranChangeWrapper.getErrMsg())) {
                tranChangeWrapper.setErrMsg(operation.getMessage());
                if ("E2001".equals(operation.getSponsor())) {
                    tranChangeWrapper.setIgnoreExecutionStatusFail(true);
                }
            }
            //错误信息仍为空时，使用系统未知错误提示
            if (WTCStringUtils.isEmpty(tranChangeWrapper.getErrMsg())) {
                tranChangeWrapper.setErrMsg(CoordinationKDString.sysUnKnowError());
            }
            //只记录第一条出现的错误
            break;
        }
    }

    /**
     * 从核心人力云返回的所有变动集合中，过滤出协同需要的变动数据
     *
     * @return 协同需要的变动数据
     */
    public List<Map<String, Object>> getAttendNeedChange(Map<String, Map<String, List<Map<String, Object>>>> changContent) {
        // The map must hold data -> data -> list of change rows; a missing level stops the
        // transaction with a message.
        if (changContent == null) {
            throw new KDBizException(ResManager.loadKDString("核心人力返回的changContent为空，无法执行事务。",
                    "MessageAccessor_2", "wtc-wtp-business", new Object[0]));
        }
        if (changContent.get("data") == null || changContent.get("data").get("data") == null) {
            throw new KDBizException(ResManager.loadKDString("核心人力返回的数据有误，无法执行事务。",
                    "MessageAccessor_3", "wtc-wtp-business", new Object[0]));
        }
        List<Map<String, Object>> allChang = changContent.get("data").get("data");
        // Keeps rows whose entity is in ATTEND_NEED_ENTITY_SET; a new list is returned and
        // allChang is left unchanged.
        return allChang.stream().filter(item -> TranChangeWrapper.ATTEND_NEED_ENTITY_SET.contains(item.get("entity"))).collect(Collectors.toList());
    }

    public void saveLog(DynamicObject logDynamicObject) {
        // Saves through the remote wtis business service, unlike the two-argument saveLog, which
        // saves locally and sets the status fields first.
        WTCServiceHelper.invokeWtcWtisBizService("ICoordinationService", "saveLog", new Object[]{logDynamicObject});
    }

    public List<Map<String, Object>> getNewEmpPosOrgRelList(List<Map<String, Object>> attendNeedChange) {
        // New-side empposorgrel rows are those with entity hrpi_empposorgrel and chgmode "0";
        // coordinationPreCreateTaskCheck uses the first one.
        return attendNeedChange.stream().filter(item -> {
            String entity = (String) item.get("entity");
            Object chgMode = item.get("chgmode");
            return "hrpi_empposorgrel".equals(entity) && "0".equals(chgMode);
        }).collect(Collectors.toList());
    }

    @Deprecated
    public boolean checkIfResign(String msgSubNo) {
        return false;
    }

    @Deprecated
    public boolean checkIfPersonChange(String msgSubNo) {
        return false;
    }

    @Deprecated
    public boolean checkIfEntry(String msgSubNo) {
        return false;
    }

    @Deprecated
    public boolean checkIfShift(String msgSubNo) {
        return false;
    }

    public void callEntryPoint(DynamicObject newAttFile, final TranChangeWrapper tranChangeWrapper) {
        try {
            // The extension receives the log number, the person id and the new empposorgrel id
            // from the wrapper.
            EntryCoordinationParam entryCoordinationParam = new EntryCoordinationParam();
            entryCoordinationParam.setLogNo(tranChangeWrapper.getLogNo());
            entryCoordinationParam.setPersonId(tranChangeWrapper.getPersonId());
            entryCoordinationParam.setEmpPosOrgRelId(tranChangeWrapper.getNewEmpPosOrgRelId());
            HRPluginProxy<NewAttFileCoordinationExpService> proxy =
                    HRPlugInProxyFactory.create(null, NewAttFileCoordinationExpService.class,
                            NewAttFileCoordinationExpService.class.getName(), null);
            List<AttFileSchemeDto> attFileSchemeDtoList = proxy.callReplace(service -> service.genAttFileSchemeForEntry(entryCoordinationParam));
            if (WTCCollections.isNotEmpty(attFileSchemeDtoList)) {
                //取最后一条方案
                AttFileSchemeDto attFileSchemeDto = attFileSchemeDtoList.get(attFileSchemeDtoList.size() - 1);
                if (attFileSchemeDto != null) {
                    // Each plan field gets a reference object built by getDy, using the page id of
                    // the matching schedule enum and the scheme's id.
                    newAttFile.set("ws", getInstance().getDy(AttFileScheduleEnum.WS.getPageId(), attFileSchemeDto.getWorkScheduleId()));
                    newAttFile.set("period", getInstance().getDy(AttFileScheduleEnum.PERIOD.getPageId(), attFileSchemeDto.getPeriodId()));
                    // mode is set only when the scheme carries an attendance mode; otherwise the
                    // file's current value stays.
                    if (attFileSchemeDto.getAttMode() != null) {
                        newAttFile.set("mode", attFileSchemeDto.getAttMode().getCode());
                    }
                    newAttFile.set("card", attFileSchemeDto.getCard());
                    newAttFile.set("tz", getInstance().getDy(AttFileScheduleEnum.TZ.getPageId(), attFileSchemeDto.getTimeZoneId()));
                    newAttFile.set("vp", getInstance().getDy(AttFileScheduleEnum.VP.getPageId(), attFileSchemeDto.getVacationPlanBoId()));
                    newAttFile.set("tp", getInstance().getDy(AttFileScheduleEnum.TP.getPageId(), attFileSchemeDto.getTravelPlanBoId()));
                    newAttFile.set("otp", getInstance().getDy(AttFileScheduleEnum.OTP.getPageId(), attFileSchemeDto.getOvertimePlanBoId()));
                    newAttFile.set("ex", getInstance().getDy(AttFileScheduleEnum.EX.getPageId(), attFileSchemeDto.getExceptionPlanBoId()));
                    newAttFile.set("ad", getInstance().getDy(AttFileScheduleEnum.AD.getPageId(), attFileSchemeDto.getSupplePlanBoId()));
                    newAttFile.set("idp", getInstance().getDy(AttFileScheduleEnum.IDP.getPageId(), attFileSchemeDto.getIncAndDecPlanBoId()));
                    newAttFile.set("att", getInstance().getDy(AttFileScheduleEnum.ATT.getPageId(), attFileSchemeDto.getAttendPlanBoId()));
                    newAttFile.set("qt", getInstance().getDy(AttFileScheduleEnum.QT.getPageId(), attFileSchemeDto.getQuotaPlanBoId()));
                }
            }
        } catch (Exception e) {
            // Any exception, including ones raised while setting fields, is replaced by this
            // KDBizException naming the extension service. The original exception is not attached.
            throw new KDBizException(ResManager.loadKDString("调用入职协同扩展点{0}失败，无法协同。", "NewAttFileCoordination_0",
                    "wtc-wtp-business", new Object[]{NewAttFileCoordinationExpService.class.getName()}));
        }
    }

    public void fillEntryStartDate(DynamicObject newAttFile, final TranChangeWrapper tranChangeWrapper) {
        // Uses the current version of the first employee row with chgmode "0". This can throw when
        // several current versions exist.
        Map<String, Object> hrPiEmployee = getInstance().getHrPiEntityChg(tranChangeWrapper.getAttendNeedChange(), "hrpi_employee", "0");
        if (WTCCollections.isNotEmpty(hrPiEmployee)) {
            // When there is no such row, the file's start date is left unchanged.
            newAttFile.set("startdate", hrPiEmployee.get("startdate"));
        }
    }

    public boolean checkAttFileIfHaveStopAttTag(TranChangeWrapper tranChangeWrapper, List<DynamicObject> attFileList) {
        if (attFileList == null) {
            // Only a null list triggers the lookup of all the person's files; an empty list passed
            // in gives false.
            attFileList = queryAttListByPersonId(tranChangeWrapper.getPersonId());
        }
        // Sorts in place, so the caller's list is reordered too, with index 0 the file with the
        // latest start date.
        sortAttFileList(attFileList);
        if (WTCCollections.isNotEmpty(attFileList)) {
            long boId = attFileList.get(0).getLong("boid");
            // Keeps only versions of that latest file's boid, newest bsed first; the method
            // returns true only when that newest version's atttag.attendstatus equals the ATT_STOP
            // code.
            List<DynamicObject> list = attFileList.stream().filter(attFileDy -> boId == attFileDy.getLong("boid")).sorted((item1, item2) -> item2.getDate("bsed").compareTo(item1.getDate("bsed"))).collect(Collectors.toList());
            return WTCCollectionIndexUtil.getEleFromList(list, 0).filter(ele -> AttStatusEnum.ATT_STOP.getCode().equals(ele.get("atttag.attendstatus"))).isPresent();
        }
        return false;
    }


    public void sortAttFileList(List<DynamicObject> attFileList) {
        if (WTCCollections.isNotEmpty(attFileList)) {
            // In-place descending sort on startdate; an empty or null list is left alone.
            attFileList.sort((o1, o2) -> o2.getDate("startdate").compareTo(o1.getDate("startdate")));
        }
    }

    private String resignRevertCheck(TranChangeWrapper tranChangeWrapper) {
        // Rollback case: no date bound, looked up through the employee id in the change rows.
        List<DynamicObject> attFileList = getInstance().getEmployeeFileDyList(tranChangeWrapper, null);
        if (WTCCollections.isNotEmpty(attFileList)) {
            // Returns null when the check passes, or a message that stops task creation when the
            // latest file is not stopped.
            if (!checkAttFileIfHaveStopAttTag(tranChangeWrapper, attFileList)) {
                return ResManager.loadKDString("人员最晚的考勤档案未停止考勤，无需执行。", "CoordinationHelper_3", "wtc-wtp-business", new Object[0]);
            }
            // 记录需要还原的档案信息
            tranChangeWrapper.setRevertAttFileBoId(attFileList.get(0).getLong("boid"));
            tranChangeWrapper.setRevertAttFileEndDate(attFileList.get(0).getDate("enddate"));
            Map<String, List<Long>> dealRes = AttFileCertService.getUpdateCertDealId(Collections.singletonList(attFileList.get(0)));
            // License check on the ids that the cert service marks for adding; a FORBIDDEN
            // infoType returns the service's message as the blocking reason.
            Map<String, Object> checkRes = CertService.certControl("wtp", "wtp_attfilebase", dealRes.get("add"), CertControlType.VALIDATORANDAPPLYCHECK);
            Map<String, String> msg = (Map<String, String>) checkRes.get("msg");
            if ("FORBIDDEN".equals(msg.get("infoType"))) {
                return msg.get("message");
            }
        }
        return null;
    }

    public String createCheck(DynamicObject logDynamicObject, final TranChangeWrapper tranChangeWrapper) {
        // 入职撤回的标识，不走下面的流程
        if (actionTypeIsOnbrdRollback(tranChangeWrapper.getActionTypeId())) {
            return null;
        }
        if (actionTypeIsQuitRollback(tranChangeWrapper.getActionTypeId())) {
            return resignRevertCheck(tranChangeWrapper);
        }

        // org is normally set by coordinationPreCreateTaskCheck from the strategy mapping; still 0
        // here means no business org could be mapped.
        if (logDynamicObject.get("org") == null || logDynamicObject.getLong("org") == 0) {
            return CoordinationKDString.cannotMapOrgId();
        }
        // Person-info changes and resign actions skip the rule lookup. All other actions need an
        // enabled conf for the subscription number and org, and its id becomes the wrapper's
        // configId.
        if (!actionTypeIsPersonInfoMdf(tranChangeWrapper.getActionTypeId())) {
            if (!isResign(tranChangeWrapper.getActionTypeId(), tranChangeWrapper.getMsgSubNo())) {
                DynamicObject confDy = CoordinationConfServiceImpl.getInstance().queryCoordinationConfByMsgSubNoAndOrg(logDynamicObject.getString("msgSubNo"), logDynamicObject.getLong("org"));
                if (confDy == null) {
                    return CoordinationKDString.cannotFindRuleConf();
                } else {
                    tranChangeWrapper.setConfigId(confDy.getLong("id"));
                }
            }
        }
        return null;
    }

    public void saveLog(DynamicObject logDynamicObject, String checkMsg) {
        // The literal "success" clears the cause and marks success. Any other non-empty text marks
        // failure. null or empty leaves both fields unchanged, but the record is still saved.
        if ("success".equals(checkMsg)) {
            logDynamicObject.set("taskcreatefailcause", "");
            logDynamicObject.set("taskcreatestatus", TaskCreateStatusEnum.SUCCESS.getCode());
        } else {
            if (!StringUtil.isEmpty(checkMsg)) {
                logDynamicObject.set("taskcreatefailcause", checkMsg);
                logDynamicObject.set("taskcreatestatus", TaskCreateStatusEnum.FAIL.getCode());
                // 失败的原因不超过500字，若超过，取前500
                String failCause = logDynamicObject.getString("taskcreatefailcause");
                // For example, a 620-character cause keeps only its first 500 characters.
                if (WTCStringUtils.isNotEmpty(failCause) && failCause.length() > 500){
                    failCause = failCause.substring(0, 500);
                    logDynamicObject.set("taskcreatefailcause", failCause);
                }
            }
        }
        hrBaseServiceHelper.saveOne(logDynamicObject);
    }

    public String createExecute(DynamicObject logDynamicObject, boolean ifManual, Map<String, Object> runResultMap) {
        Long msgCenterBoId = logDynamicObject.getLong("msgcenterbo_id");
        //msgcenterbo_id 为0时从 msgcenterbo 获取
        if (msgCenterBoId.equals(0L)) {
            msgCenterBoId = logDynamicObject.getLong("msgcenterbo");
        }
        // try-with-resources releases the lock on every exit, including the early returns below.
        try (
                DLock lock = DLock.create(String.valueOf(msgCenterBoId))
        ) {
            // Waits up to 5 * 60 * 1000 = 300000 ms; failure to get the lock ends in the
            // TRY_LOG_TIME_OUT exception.
            if (lock.tryLock(5 * 60 * 1000)) {
                LOG.info("Coordination Log number {} executing.", logDynamicObject.getString("number"));
                TranChangeWrapper tranChangeWrapper = initTranChangeWrapper(logDynamicObject);
                //非手工执行时忽略回滚事件
                if (!ifManual && checkIfRetreatEvent(tranChangeWrapper)) {
                    return null;
                }
                // A log whose task was already created is refused and returns this message.
                if (TaskCreateStatusEnum.SUCCESS.getCode().equals(logDynamicObject.get("taskcreatestatus"))) {
                    return ResManager.loadKDString("该消息已存在协作任务，无法重复创建。", "CoordinationDefaultFactory_2",
                            "wtc-wtp-business", new Object[]{logDynamicObject.getString("number")});
                }
                // true means creation stopped; that method has already saved the log with its
                // message.
                if (coordinationPreCreateTaskCheck(logDynamicObject, tranChangeWrapper)) {
                    return tranChangeWrapper.getCreateErrMsg();
                }
                String checkMsg = getInstance().createCheck(logDynamicObject, tranChangeWrapper);
                // Serialized after createCheck so that the configId, org-related state and change
                // rows reach callCoordination through the log.
                logDynamicObject.set("contextobject", SerializationUtils.toJsonString(tranChangeWrapper));
                if (StringUtil.isEmpty(checkMsg)) {
                    // When createErrMsg is empty, this save leaves the status fields alone and
                    // only stores the org and contextobject just set.
                    saveLog(logDynamicObject, tranChangeWrapper.getCreateErrMsg());
                    //创建协同任务
                    CoordinationTaskResponse coordinationTaskResponse = CoordinationTask.getInstance().createTask(logDynamicObject, ifManual);
                    //创建成功修改状态为创建成功.
                    saveLog(logDynamicObject, "success");
                    //执行协同任务
                    CoordinationTask.getInstance().execute(coordinationTaskResponse, logDynamicObject);
                    // Rollback results are copied only when the caller passed a map.
                    if (runResultMap != null && WTCCollections.isNotEmpty(coordinationTaskResponse.getRollbackResult())) {
                        runResultMap.putAll(coordinationTaskResponse.getRollbackResult());
                    }
                } else {
                    // A createCheck rejection is stored as the failure cause and returned.
                    tranChangeWrapper.setCreateErrMsg(checkMsg);
                    saveLog(logDynamicObject, tranChangeWrapper.getCreateErrMsg());
                }
                // Usually null on the success path; a createErrMsg carried in from an earlier
                // context would be returned instead.
                return tranChangeWrapper.getCreateErrMsg();
            }
            throw new KDBizException(TRY_LOG_TIME_OUT);
        }
    }

    public String createExecute(DynamicObject logDynamicObject, boolean ifManual) {
        // Overload for callers that do not need the rollback results.
        return createExecute(logDynamicObject, ifManual, null);
    }

    public boolean coordinationPreCreateTaskCheck(DynamicObject logDynamicObject, final TranChangeWrapper tranChangeWrapper) {
        boolean isExeExt = false;
        // The whole resolution runs only while the log has no org. Each stop below sets a message
        // and tips type, saves the log and returns true.
        if (logDynamicObject.get("org") == null || logDynamicObject.getLong("org") == 0) {
            // msgcontent is a Base64-serialized map that must hold a non-zero recordId.
            Map<String, Long> result = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(logDynamicObject.getString("msgcontent"));
            Long recordId = result.get("recordId");
            if (recordId == null || recordId.equals(0L)) {
                tranChangeWrapper.setCreateErrMsg(ResManager.loadKDString("核心人力的事务变动ID为空或者为0，无法执行事务。", "MessageAccessor_0",
                        "wtc-wtp-business", new Object[0]));
                tranChangeWrapper.setCreateTaskErrTipsType("0");
                saveLog(logDynamicObject, tranChangeWrapper.getCreateErrMsg());
                isExeExt = true;
                return isExeExt;
            }
            // Gets the full change detail for the record from the hpfs person change service.
            Map<String, Map<String, Object>> changeAll = (Map<String, Map<String, Object>>) WTCServiceHelper
                    .invokeHRService("hpfs", "IHPFSPersonChgService", "getChgInfoDetailByRecordId", new Object[]{recordId});
            Map<String, Map<String, List<Map<String, Object>>>> changeContent = getInstance().getChangeContentByAll(changeAll);
            List<Map<String, Object>> attendNeedChange = getInstance().getAttendNeedChange(changeContent);
            tranChangeWrapper.setAttendNeedChange(attendNeedChange);
            // A null mode matches any hrpi_person row; more than one current version throws
            // instead of returning.
            Map<String, Object> hrPiPerson = getInstance().getHrPiEntityChg(attendNeedChange, "hrpi_person", null);
            if (hrPiPerson == null) {
                tranChangeWrapper.setCreateErrMsg(ResManager.loadKDString("核心人力的事务变动对应人员信息为空，日志编码{0}。", "CoordinationHelper_6", "wtc-wtp-business", new Object[]{tranChangeWrapper.getLogNo()}));
                tranChangeWrapper.setCreateTaskErrTipsType("0");
                saveLog(logDynamicObject, tranChangeWrapper.getCreateErrMsg());
                isExeExt = true;
                return isExeExt;
            }
            tranChangeWrapper.setHrPiPerson(hrPiPerson);
            tranChangeWrapper.setPersonIndexId((Long) hrPiPerson.get("personindexid"));
            tranChangeWrapper.setPersonId((Long) hrPiPerson.get("boid"));
            // effectTime is read from the inner data map as epoch milliseconds.
            Date effectTime = new Date((Long) changeAll.get("data").get("effectTime"));
            tranChangeWrapper.setEffectTime(effectTime);
            String msgSubNo = logDynamicObject.getString("msgsubno");
            tranChangeWrapper.setMsgSubNo(msgSubNo);
            DynamicObject currentAttFile = null;
            // Confirm-entry actions skip the current-file lookup, so org can then come only from a
            // new empposorgrel row.
            if (!isConfirmEntry(tranChangeWrapper.getActionTypeId(), msgSubNo)) {
                currentAttFile = initCurrentAttFile(tranChangeWrapper);
                if (currentAttFile == null) {
                    // Keeps a more specific message set by initCurrentAttFile, such as the
                    // multiple-files one, instead of the generic no-file text.
                    if (WTCStringUtils.isEmpty(tranChangeWrapper.getCreateErrMsg())) {
                        tranChangeWrapper.setCreateErrMsg(AttFileKDString.noFile());
                        tranChangeWrapper.setCreateTaskErrTipsType("0");
                    }
                    saveLog(logDynamicObject, tranChangeWrapper.getCreateErrMsg());
                    isExeExt = true;
                    return isExeExt;
                }

                //回滚事件校验档案提示信息
                if (checkIfRetreatEvent(tranChangeWrapper)) {
                    long boId = currentAttFile.getLong("boid");
                    Map<Long, List<String>> resultMsgMap = kd.wtc.wtbs.common.util.third.collect.Maps.newHashMapWithExpectedSize(16);
                    resultMsgMap.put(boId, new ArrayList<>());
                    List<String> tips = resultMsgMap.get(boId);
                    if (!CollectionUtils.isEmpty(tips)) {
                        tranChangeWrapper.setCreateErrMsg(tips.get(0));
                        tranChangeWrapper.setCreateTaskErrTipsType("2");
                        saveLog(logDynamicObject, tranChangeWrapper.getCreateErrMsg());
                        isExeExt = true;
                        return isExeExt;
                    }
                }
            }

            List<Map<String, Object>> newEmpPosOrgRelChgList = null;
            //回滚事件不处理新任职经历
            if (!checkIfRetreatEvent(tranChangeWrapper)) {
                newEmpPosOrgRelChgList = getInstance().getNewEmpPosOrgRelList(tranChangeWrapper.getAttendNeedChange());
                if (WTCCollections.isNotEmpty(newEmpPosOrgRelChgList)) {
                    //取第一条新任职经历
                    Map<String, Object> newEmpPosOrgChgRel = newEmpPosOrgRelChgList.get(0);
                    // idafter of the first new row; the service returns its versions, and exactly
                    // one of them must be current.
                    Long newEmpPosOrgRelId = (Long) newEmpPosOrgChgRel.get("idafter");
                    tranChangeWrapper.setNewEmpPosOrgRelId(newEmpPosOrgRelId);
                    List<Map<String, Object>> newEmpPosOrgRelList = getInstance().invokeHRMPService("hrpi_empposorgrel", newEmpPosOrgRelId);
                    if (WTCCollections.isNotEmpty(newEmpPosOrgRelList)) {
                        List<Map<String, Object>> newEmpPosOrgRelCurrentList = newEmpPosOrgRelList.stream()
                                .filter(hr -> (Boolean) hr.get("iscurrentversion")).collect(Collectors.toList());
                        if (WTCCollections.isNotEmpty(newEmpPosOrgRelCurrentList)) {
                            // Several current versions stop creation with the same data-error text
                            // that getHrPiEntityChg throws, but here it is saved to the log
                            // instead.
                            if (newEmpPosOrgRelCurrentList.size() > 1) {
                                tranChangeWrapper.setCreateErrMsg(ResManager.loadKDString("根据boID = {0} 查询核心人力{1}实体返回多条数据，数据错误，协同失败。", "CoordinationHelper_2",
                                        "wtc-wtp-business", new Object[]{newEmpPosOrgRelId, "hrpi_empposorgrel"}));
                                tranChangeWrapper.setCreateTaskErrTipsType("0");
                                saveLog(logDynamicObject, tranChangeWrapper.getCreateErrMsg());
                                isExeExt = true;
                                return isExeExt;
                            }
                            //根据任职经历映射业务组织
                            Map<String, Object> newEmpPosOrgRel = newEmpPosOrgRelCurrentList.get(0);
                            tranChangeWrapper.setNewEmpPosOrgRel(newEmpPosOrgRel);
                            // A mapping failure throws KDBizException. It propagates out of
                            // createExecute without this method saving the log.
                            Long orgId = getInstance().getOrgIdByEmpPosOrgRelExt(newEmpPosOrgRel);
                            tranChangeWrapper.setNewOrgId(orgId);
                            // Stored on the log so createCheck and the task creation see the
                            // mapped org.
                            logDynamicObject.set("org", orgId);
                        }
                    }
                } else if (currentAttFile != null) {
                    initOrgIdByCurrentFile(currentAttFile, tranChangeWrapper, logDynamicObject);
                }
            } else {
                if (currentAttFile != null) {
                    initOrgIdByCurrentFile(currentAttFile, tranChangeWrapper, logDynamicObject);
                }
            }
        }
        return isExeExt;
    }

    public TranChangeWrapper initTranChangeWrapper(DynamicObject logDynamicObject) {
        TranChangeWrapper tranChangeWrapper;
        // An existing context is reused, so earlier state such as the person id and change rows
        // survives a retry. The msgaction id, log number and action type are refreshed every time.
        String contextObjStr = logDynamicObject.getString("contextobject");
        if (StringUtil.isEmpty(contextObjStr)) {
            tranChangeWrapper = new TranChangeWrapper();
        } else {
            tranChangeWrapper = SerializationUtils.fromJsonString(contextObjStr, TranChangeWrapper.class);
        }
        tranChangeWrapper.setMsgActionId(WTCDynamicObjectUtils.getBaseDataId(logDynamicObject, "msgaction"));
        tranChangeWrapper.setLogNo(logDynamicObject.getString("number"));
        tranChangeWrapper.setActionTypeId(getActionTypeId(logDynamicObject));
        return tranChangeWrapper;
    }

    private void initOrgIdByCurrentFile(DynamicObject currentAttFile, TranChangeWrapper tranChangeWrapper, DynamicObject logDynamicObject) {
        // Builds the same ext parameters as getOrgIdByEmpPosOrgRelExt(Map), but from the file's
        // own columns.
        Object depEmpId = currentAttFile.get("depemp_id");
        Object personId = currentAttFile.get("person_id");
        Object employeeId = currentAttFile.get("employee_id");
        Object cmpEmpId = currentAttFile.get("cmpemp_id");
        Map<String, Object> extParams = new HashMap<>(8);
        extParams.put("region", "Wtc_Coordination");
        extParams.put("depempId", depEmpId);
        extParams.put("personId", personId);
        extParams.put("employeeId", employeeId);
        extParams.put("cmpempId", cmpEmpId);
        Long orgId = getInstance().getOrgIdByEmpPosOrgRelExt(currentAttFile.getLong("adminorg_id"), extParams);
        tranChangeWrapper.setNewOrgId(orgId);
        logDynamicObject.set("org", orgId);
    }

    private boolean checkIfRetreatEvent(TranChangeWrapper tranChangeWrapper) {
        // true for either the quit rollback or the onboard rollback action type.
        if (checkIfResignRetreatEvent(tranChangeWrapper) || checkIfEntryRetreatEvent(tranChangeWrapper)) {
            return true;
        }
        return false;
    }

    private boolean checkIfResignRetreatEvent(TranChangeWrapper tranChangeWrapper) {
        return actionTypeIsQuitRollback(tranChangeWrapper.getActionTypeId());
    }

    private boolean checkIfEntryRetreatEvent(TranChangeWrapper tranChangeWrapper) {
        return actionTypeIsOnbrdRollback(tranChangeWrapper.getActionTypeId());
    }

    public DynamicObject initCurrentAttFile(final TranChangeWrapper tranChangeWrapper) {
        // Non-rollback events need exactly one file valid on the effect date. Rollback events drop
        // the date and take the file with the latest start date.
        Date queryDate = tranChangeWrapper.getEffectTime();
        //回滚事件不限定查询日期
        if (checkIfRetreatEvent(tranChangeWrapper)) {
            queryDate = null;
        }

        List<DynamicObject> attFileList = getInstance().getEmployeeFileDyList(tranChangeWrapper, queryDate);
        DynamicObject currentAttFile = null;
        if (WTCCollections.isNotEmpty(attFileList)) {
            //回滚事件按开始日期降序取第一条档案
            if (checkIfRetreatEvent(tranChangeWrapper)) {
                sortAttFileList(attFileList);
                currentAttFile = attFileList.get(0);
            } else {
                //生效日期存在多份档案时不允许协同
                if (attFileList.size() > 1) {
                    // Formatted with the system time zone and the user's date format for the
                    // message.
                    String dateStr = WTCInteDateUtil.formatDateBySysTzAndUserFmt(tranChangeWrapper.getEffectTime());
                    tranChangeWrapper.setCreateErrMsg(ResManager.loadKDString("该人员在{0}存在两条以上档案，无法协同。",
                            "CoordinationDefaultFactory_0", "wtc-wtp-business",
                            new Object[]{dateStr}));
                    return currentAttFile;
                } else {
                    currentAttFile = attFileList.get(0);
                }
            }
        }
        return currentAttFile;
    }
    public String orgAndMsgSubscriberUniqueValidate(DynamicObject dy) {
        // Another enabled conf with the same org and subscriber, other than this record, makes the
        // save a duplicate; otherwise null is returned.
        QFilter qFilter = new QFilter("org", "=", dy.getLong("org.id"));
        qFilter.and(new QFilter("msgsubscriber", "=", dy.getLong("msgsubscriber.id")));
        qFilter.and(new QFilter("id", "!=", dy.getPkValue()));
        qFilter.and(new QFilter("enable", "=", "1"));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_coordinationconf");
        boolean exists = helper.isExists(qFilter);
        if (exists) {
            return ResManager.loadKDString("不可创建重复的已订阅业务事件。", "CoordinationHelper_7", "wtc-wtp-business", new Object[]{});
        }
        return null;
    }

    @Deprecated
    public boolean isReviseEvent(String msgSubNo) {
        return false;
    }

    public boolean actionTypeIsRevise(long actionTypeId) {
        // Matches one fixed action-type id; the action-type predicates below each compare against
        // a single constant.
        return 1929789824022237184L == actionTypeId;
    }

    public boolean actionTypeIsResign(long actionTypeId) {
        return 101020L == actionTypeId;
    }

    public boolean actionTypeIsConfirmEntry(long actionTypeId) {
        return 101010L == actionTypeId;
    }

    public boolean actionTypeIsBecomeFormal(long actionTypeId) {
        return 101090L == actionTypeId;
    }

    public boolean isResign(long actionTypeId, String msgSubNo) {
        // True when either the action type or the subscription number matches, so a log whose
        // action type is 0 can still be classified by msgSubNo.
        return actionTypeIsResign(actionTypeId) || SubscribeEnum.RESIGN.getCode().equals(msgSubNo);
    }

    public boolean isConfirmEntry(long actionTypeId, String msgSubNo) {
        // coordinationPreCreateTaskCheck uses this to skip the current-file lookup.
        return actionTypeIsConfirmEntry(actionTypeId) || SubscribeEnum.CONFIRM_ENTRY.getCode().equals(msgSubNo);
    }

    public boolean isBecomeFormal(long actionTypeId, String msgSubNo) {
        return actionTypeIsBecomeFormal(actionTypeId) || SubscribeEnum.BECOME_FORMAL.getCode().equals(msgSubNo);
    }

    public boolean actionTypeIsInnerShift(long actionTypeId) {
        return 101050L == actionTypeId;
    }

    public boolean actionTypeIsOuterShift(long actionTypeId) {
        return 101060L == actionTypeId;
    }


    public boolean actionTypeIsPersonInfoMdf(long actionTypeId) {
        // createCheck skips the rule-conf lookup when this matches.
        return 101240L == actionTypeId;
    }

    public boolean actionTypeIsOnbrdRollback(long actionTypeId) {
        // Onboard rollback: createCheck passes at once, and automatic runs are skipped.
        return 1060L == actionTypeId;
    }

    public boolean actionTypeIsQuitRollback(long actionTypeId) {
        // Quit rollback: createCheck runs the revert check instead of the org and conf checks.
        return 1050L == actionTypeId;
    }

    public long getActionTypeId(DynamicObject dy) {
        // Returns 0 for a null object, and also when the entity has neither property or the value
        // has another type.
        if (dy == null) {
            return 0L;
        }
        // Reads msgactiontype first when the entity has it; otherwise the action type comes from
        // the msgaction reference.
        if (dy.getDataEntityType().getProperties().containsKey("msgactiontype")) {
            return WTCDynamicObjectUtils.getBaseDataId(dy, "msgactiontype");
        } else if (dy.getDataEntityType().getProperties().containsKey("msgaction")) {
            Object obj = dy.get("msgaction");
            if (obj instanceof DynamicObject) {
                return WTCDynamicObjectUtils.getBaseDataId((DynamicObject) obj, "actiontype");
            } else if (obj instanceof Long) {
                // This local shadows the field and reads the hbss_action entity, not the log
                // entity.
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbss_action");
                DynamicObject dynamicObject = hrBaseServiceHelper.loadSingle(obj);
                // Replaces the raw id with the loaded object, so later calls on the same log take
                // the DynamicObject branch without loading again.
                dy.set("msgaction", dynamicObject);
                return WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "actiontype");
            }
        }
        return 0L;
    }
}
