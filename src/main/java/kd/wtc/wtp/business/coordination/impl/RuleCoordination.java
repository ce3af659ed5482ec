/*
 * Builds and saves the attendance-file record that follows a personnel change event. dataMapping
 * starts from a copy of the person's current file, fills it with the change's position data and
 * with the values from rule matching, then resets card, organization, dates and file type
 * depending on whether the change is a confirmed entry, a move to another organization, or
 * neither. The inputs for rule matching come from two sources: the HR interface queries in
 * callInterfaceFillParamMap, and the extension plugin in callEntryPointFillParamMap.
 * coordinationExecute then repeats the same three-way test to choose between creating a new file
 * and updating the existing one, so the two tests must stay in step.
 */
package kd.wtc.wtp.business.coordination.impl;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.wtc.wtp.business.coordination.CoordinationExpandParam;
import kd.sdk.wtc.wtp.business.coordination.CoordinationExpandService;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.mservice.HRPIMServiceImpl;
import kd.wtc.wtbs.business.web.mservice.HSPMServiceImpl;
import kd.wtc.wtbs.common.enums.file.FileTypeEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtp.business.attfile.AttFileHelper;
import kd.wtc.wtp.business.coordination.CoordinationService;
import kd.wtc.wtp.business.coordination.helper.CoordinationHelper;
import kd.wtc.wtp.business.coordination.wrapper.TranChangeWrapper;
import kd.wtc.wtp.common.model.coordination.CoordinationConfigModel;
import kd.wtc.wtp.common.model.file.FileSaveDto;
import kd.wtc.wtp.enums.coordination.AttCardTypeEnum;
import kd.wtc.wtp.enums.coordination.CoordinationConfTypeEnums;

/**
 * Rule-driven attendance-file coordination; ATT_FILE, initCurrentFile, newAttFile and
 * updateAttFile come from AttFileCoordination.
 */
public class RuleCoordination extends AttFileCoordination {

    /**
     * Scene entities whose values are read through the HR interface queries; any other scene
     * entity can only be filled from the extension plugin.
     */
    private static final Set<String> REG_ENTITY = Sets.newHashSetWithExpectedSize(8);

    /**
     * Service name passed to the plugin proxy factory, matching the CoordinationExpandService
     * interface.
     */
    private static final String COORDINATION_EXP_SERVICE = "kd.sdk.wtc.wtp.business.coordination.CoordinationExpandService";

    private static final Log LOG = LogFactory.getLog(RuleCoordination.class);

    static {
        // The set is sized for eight entries and holds exactly eight.
        REG_ENTITY.add("hrpi_pernontsprop");
        REG_ENTITY.add("hrpi_empentrel");
        REG_ENTITY.add("hrpi_empposorgrel");
        REG_ENTITY.add("hrpi_cmpemp");
        REG_ENTITY.add("hrpi_empjobrel");
        REG_ENTITY.add("hrpi_trialperiod");
        REG_ENTITY.add("hrpi_laborrelrecord");
        REG_ENTITY.add("hspm_ermanfile");
    }

    /**
     * 规则执行
     * <p>1.代码识别入职和调岗,走不同逻辑</p>
     * <p>2.从规则条件匹配结果中获取创建考勤档案所需的值</p>
     * <p>3.实体属性赋值</p>
     * @param dy
     * @param tranChangeWrapper
     * @return
     */
    @Override
    public Map<String, List<DynamicObject>> dataMapping(DynamicObject dy, TranChangeWrapper tranChangeWrapper) {
        // Only the ATT_FILE key is ever put in this map, holding a single record.
        Map<String, List<DynamicObject>> dyMap = Maps.newHashMapWithExpectedSize(1);
        // Maps each scene entity name to the field names the configured rules need from it; when
        // this is empty, rule matching is skipped altogether.
        Map<String, Set<String>> sceneInputParam = CoordinationService.getInstance().getSceneInputParam();
        if (LOG.isDebugEnabled()) {
            LOG.debug("longNo: {}, dataMapping sceneInputParam: {}", tranChangeWrapper.getLogNo(),
                SerializationUtils.toJsonString(sceneInputParam));
        }
        // entry point input entity param
        Map<String, Set<String>> entryPointInputParam = Maps.newHashMapWithExpectedSize(8);
        // A fresh empty record is filled, so the current file object itself is never changed by
        // the mapping.
        HRBaseServiceHelper attFileServiceHelper = new HRBaseServiceHelper("wtp_attfilebase");
        DynamicObject newAttFile = attFileServiceHelper.generateEmptyDynamicObject();
        // 获取当前最新的档案
        DynamicObject currentAttFile = initCurrentFile(tranChangeWrapper);
        // With no current file, for example on a first entry, the new record starts empty apart
        // from what the later steps set.
        if (currentAttFile != null) {
            // History-control fields in the ignore set are not copied, so the new record does not
            // inherit the old record's version identity.
            HRDynamicObjectUtils.copy(currentAttFile, newAttFile, WTCHisServiceHelper.getHisIgnoreKeysSet());
        }

        // 使用人事异动带过来的任职信息填充
        FileSaveDto fileSaveDto = CoordinationHelper.getInstance().fillEmpPosOrgRelInfo(tranChangeWrapper, newAttFile);
        // 清空依赖国家,人员组,考勤标签,工作地,由规则重新计算
        newAttFile.set("dependency", null);
        newAttFile.set("empgroup", null);
        newAttFile.set("atttag", null);
        newAttFile.set("workplace", null);
        // Every step in this block only adds to paramMap, which is then the sole input to
        // getCoordinationMatchRes apart from the record itself.
        if (WTCCollections.isNotEmpty(sceneInputParam)) {
            // 入口点入参对象的值需要从这里先获取到,作为入口点的方法入参提供给开发用户
            Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
            // Each scene entity is first offered to the interface queries;
            // callInterfaceFillParamMap ignores names it has no query for.
            sceneInputParam.forEach((e, field) -> {
                // --------- 只使用接口获取参数 start  ---------
                if (!REG_ENTITY.contains(e)) {
                    // 先获取需要查询实体接口中的, 其它从入口点中
                    entryPointInputParam.put(e, field);
                }
                // currentAttFile is passed so the hspm_ermanfile query can fall back to the
                // current file's depemp id.
                callInterfaceFillParamMap(e, field, tranChangeWrapper, currentAttFile, paramMap);
            });

            // --------- 获取扩展入参 ---------
            callEntryPointFillParamMap(entryPointInputParam, tranChangeWrapper, paramMap);
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                    "longNo: {}, callCoordinationMatchRes  paramMap: {}, tranChangeWrapper.getConfigId() = {}",
                    tranChangeWrapper.getLogNo(), SerializationUtils.toJsonString(paramMap),
                    tranChangeWrapper.getConfigId());
            }
            // Added after the debug log, so the logged map does not show it; it carries the org id
            // of the event's source object dy.
            paramMap.put("currentLogOrgId", WTCDynamicObjectUtils.getBaseDataId(dy, "org"));
            // The match is run on the rule set chosen by the wrapper's configId, against the
            // pre-filled record.
            Map<String, Object> coordinationMatchRes =
                    CoordinationService.getInstance().getCoordinationMatchRes(tranChangeWrapper.getConfigId(), paramMap,
                        newAttFile);
            // The returned "data" entry replaces the working record, so every later step works on
            // the matched result.
            newAttFile = (DynamicObject)coordinationMatchRes.get("data");
        }
        // 卡号重置
        if (WTCStringUtils.isNotEmpty(newAttFile.getString("card"))) {
            String card = newAttFile.getString("card");
            if (AttCardTypeEnum.SAMEJOBNUMBER.getCode().equals(card)) {
                newAttFile.set("card", tranChangeWrapper.getHrPiPerson().get("number"));
            } else {
                newAttFile.set("card", null);
            }
        }
        if (LOG.isInfoEnabled()) {
            AttFileHelper.logAttFileField(newAttFile, "dataMapping1", LOG);
        }
        // 归属管理组织使用人事异动中的行政组织
        newAttFile.set("affiliateadminorg",
            CoordinationHelper.getInstance().getDy("haos_adminorghr", fileSaveDto.getAdminOrgId()));

        // --------- 日期重置 ---------
        if (CoordinationHelper.getInstance().isConfirmEntry(tranChangeWrapper.getActionTypeId(),tranChangeWrapper.getMsgSubNo())) {
            //  初始化入职日期
            CoordinationHelper.getInstance().fillEntryStartDate(newAttFile, tranChangeWrapper);
            // 考勤标签重置为完整实体
            initAttTagDy(newAttFile);
            // A confirmed entry always produces a full file of type A under the new organization.
            newAttFile.set("type", FileTypeEnum.ALLFILE.getFileType());
            newAttFile.set("filetype", "A");
            // The dependency type is taken from the first employment-file record of the new
            // position's depemp.
            newAttFile.set("org", CoordinationHelper.getInstance().getDy("bos_org", tranChangeWrapper.getNewOrgId()));
            // 赋值依赖类型
            List<Map<String, Object>> hsPmErManFileList =
                    callHsPmErManFile(tranChangeWrapper.getPersonId(), (Long)tranChangeWrapper.getNewEmpPosOrgRel().get("depemp_id"));
            if (WTCCollections.isNotEmpty(hsPmErManFileList)) {
                Map<String, Object> hsPmErManFile = hsPmErManFileList.get(0);

                // 依赖类型为空，使用默认值
                Object dependencyTypeIdObj = hsPmErManFile.get("dependencytype_id");
                // A missing id or an id of 0 both mean no dependency type was recorded, so the
                // fixed default id is used.
                if (dependencyTypeIdObj == null || dependencyTypeIdObj.equals(0L)) {
                    newAttFile.set("dependencytype", CoordinationHelper.getInstance().getDy("hbss_depcytype", 1010L));
                } else {
                    newAttFile.set("dependencytype", CoordinationHelper.getInstance().getDy("hbss_depcytype", (Long)hsPmErManFile.get("dependencytype_id")));
                }
            }
            // 依赖为空，使用默认值
            if (newAttFile.get("dependencytype") == null) {
                newAttFile.set("dependencytype", CoordinationHelper.getInstance().getDy("hbss_depcytype", 1010L));
            }
            // 调用插件进行入口点覆盖
            CoordinationHelper.getInstance().callEntryPoint(newAttFile, tranChangeWrapper);
        } else if (currentAttFile != null && tranChangeWrapper.getNewOrgId() != WTCDynamicObjectUtils.getBaseDataId(currentAttFile, "org")) {
            // 组织变化,使用生效时间作为开始日期
            newAttFile.set("startdate", tranChangeWrapper.getEffectTime());
            // The attendance tag is loaded as a full entity, the same as on entry, because the new
            // organization's file is saved as a new record.
            initAttTagDy(newAttFile);
            // The number is cleared so the new organization's file does not carry the old file's
            // number.
            newAttFile.set("number", null);
            newAttFile.set("type", FileTypeEnum.ALLFILE.getFileType());
            newAttFile.set("filetype", "A");
            newAttFile.set("org", CoordinationHelper.getInstance().getDy("bos_org", tranChangeWrapper.getNewOrgId()));
        } else {
            // When neither entry nor an organization change applies, only the business effective
            // date moves to the change's effective time.
            newAttFile.set("bsed", tranChangeWrapper.getEffectTime());
            if (currentAttFile != null) {
                // The file's own start date is kept, and the current file's end date becomes the
                // business end date of the updated record.
                newAttFile.set("startdate", currentAttFile.getDate("startdate"));
                newAttFile.set("bsled", currentAttFile.getDate("enddate"));
            }
        }
        if (LOG.isInfoEnabled()) {
            AttFileHelper.logAttFileField(newAttFile, "dataMapping2", LOG);
        }
        // 各种不匹配规则的初始化值
        CoordinationService.getInstance().initNoMatchRules(newAttFile, tranChangeWrapper);
        // 未配置赋空的基础信息沿用当前档案的值
        resetBaseInfoData(currentAttFile, newAttFile, tranChangeWrapper);
        // Default values for unmatched rules are applied first and resetBaseInfoData runs last, so
        // a field that is not set empty keeps the current file's value over both.
        dyMap.put(ATT_FILE, Collections.singletonList(newAttFile));
        return dyMap;
    }

    /**
     * 未配置赋空时沿用当前档案的基础信息数据
     * @param currentAttFile
     * @param newAttFile
     * @param tranChangeWrapper
     */
    private void resetBaseInfoData(DynamicObject currentAttFile, DynamicObject newAttFile, TranChangeWrapper tranChangeWrapper) {
        // Walks the rule configurations of this change and acts only on the four base-information
        // types that dataMapping cleared before matching.
        List<CoordinationConfigModel> list = tranChangeWrapper.getCoordinationConfigModelList();
        for (CoordinationConfigModel model : list) {
            CoordinationConfTypeEnums confTypeEnums = model.getCoordinationConfTypeEnums();
            if (CoordinationConfTypeEnums.EMPGROUP == confTypeEnums
                    || CoordinationConfTypeEnums.DEPENDENC == confTypeEnums
                    || CoordinationConfTypeEnums.WORKPLACE == confTypeEnums
                    || CoordinationConfTypeEnums.ATTTAG == confTypeEnums) {
                Boolean setEmpty = model.getSetEmpty();
                // Only an explicit FALSE restores the old value; null or TRUE leaves the matched
                // or empty value, and nothing is restored when no current file exists.
                if (!Boolean.FALSE.equals(setEmpty) || currentAttFile == null) {
                    continue;
                }
                // Maps the config type code to the attendance-file field it controls, such as
                // empgroup or workplace.
                String fieldStr = CoordinationConfTypeEnums.getRightDependencyFieldStr(confTypeEnums.getCode());
                // The current file's value, including null, overwrites whatever matching produced
                // for that field.
                newAttFile.set(fieldStr, currentAttFile.get(fieldStr));
            }
        }
    }

    /**
     * 考勤标签赋值为完整实体
     * @param newAttFile
     */
    private void initAttTagDy(DynamicObject newAttFile) {
        // A reference with id 0 means no tag, so the field is left as it is.
        long id = WTCDynamicObjectUtils.getBaseDataId(newAttFile, "atttag");
        if (0 == id) {
            return;
        }
        HRBaseServiceHelper attendTagService = new HRBaseServiceHelper("wtbd_attendtag");
        // Replaces the reference with the fully loaded attendance-tag entity of the same id.
        DynamicObject dynamicObject = attendTagService.loadSingle(id);
        newAttFile.set("atttag", dynamicObject);
    }

    /**
     * Asks the extension plugin for extra scene values and copies into paramMap only those keyed
     * by entities that have no interface query. Because it runs after the interface calls, a value
     * it supplies overwrites an interface value for the same key.
     */
    private void callEntryPointFillParamMap(Map<String, Set<String>> entryPointInputParam,
        TranChangeWrapper tranChangeWrapper, Map<String, Object> paramMap) {
        // 通过入口点获取扩展场景的值,只保留非接口获取的实体
        CoordinationExpandParam expandParam = new CoordinationExpandParam();
        // The plugin gets only the person id and the new position-relation id.
        expandParam.setPersonId(tranChangeWrapper.getPersonId());
        expandParam.setEmpPosOrgRelId(tranChangeWrapper.getNewEmpPosOrgRelId());
        HRPluginProxy<CoordinationExpandService> pluginProxy = HRPlugInProxyFactory.create(null,
                CoordinationExpandService.class, COORDINATION_EXP_SERVICE, null);
        // callReplace lets a registered extension supply the list; null or empty means no
        // extension values.
        List<Map<String, Object>> expMapList = pluginProxy
                .callReplace(cs -> cs.genCoordinationSceneExpand(expandParam));
        if (CollectionUtils.isEmpty(expMapList)) {
            return;
        }
        LOG.info("CoordinationExpandService,found expand scene input param");
        // Only the first map in the returned list is used.
        Map<String, Object> expMap = expMapList.get(0);
        for (Map.Entry<String, Object> entry : expMap.entrySet()) {
            // 过滤不在扩展作用域的场景
            if (entryPointInputParam.containsKey(entry.getKey())) {
                paramMap.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private void callInterfaceFillParamMap(String e, Set<String> field, TranChangeWrapper tranChangeWrapper,DynamicObject currentAttFile,
        Map<String, Object> paramMap) {
        // Every query is for this single person, and each branch stores only the first matching
        // record under the entity's own name.
        List<Long> personIdList = Collections.singletonList(tranChangeWrapper.getPersonId());
        Date effectTime = tranChangeWrapper.getEffectTime();
        HRPIMServiceImpl hrpimService = HRPIMServiceImpl.getInstance();
        // The requested fields are joined into one comma-separated select list; an empty field set
        // skips every branch.
        String properties = String.join(",", field);
        // Reads the non-time-sliced person properties with no date filter.
        if ("hrpi_pernontsprop".equals(e) && StringUtils.isNotEmpty(properties)) {
            DynamicObject[] perNotPropArr = HRPIMServiceImpl.getInstance()
                .listFieldsFilterInfo(properties, new QFilter("person.id", "in", personIdList),
                    "hrpi_pernontsprop");
            if (LOG.isDebugEnabled()) {
                LOG.debug("callInterfaceFillParamMap, perNotPropArr = {}",
                    SerializationUtils.toJsonString(perNotPropArr));
            }
            if (perNotPropArr != null && perNotPropArr.length > 0) {
                paramMap.put("hrpi_pernontsprop", perNotPropArr[0]);
            }
        }
        if ("hrpi_empentrel".equals(e) && StringUtils.isNotEmpty(properties)) {
            List<DynamicObject> empentrelArr = hrpimService.listIntersectBusinessInfo("hrpi_empentrel",
                properties, effectTime, effectTime, personIdList, null, null);
            if (LOG.isDebugEnabled()) {
                LOG.debug("callInterfaceFillParamMap, empentrelArr = {}", SerializationUtils.toJsonString(empentrelArr));
            }
            if (WTCCollections.isNotEmpty(empentrelArr)) {
                paramMap.put("hrpi_empentrel", empentrelArr.get(0));
            }
        }
        // businessstatus and isprimary are added to the select list so the filters below can read
        // them even when the rules did not ask for them.
        if ("hrpi_empposorgrel".equals(e) && StringUtils.isNotEmpty(properties)) {
            List<DynamicObject> empPosOrgRelArr =
                hrpimService.listIntersectBusinessInfo("hrpi_empposorgrel",
                    properties + ",businessstatus,isprimary", effectTime, effectTime, personIdList, null, null);
            // Keeps only primary relations with business status "1" that were valid on the
            // effective date.
            empPosOrgRelArr = empPosOrgRelArr.stream()
                .filter(dy -> "1".equals(dy.getString("businessstatus")))
                .filter(dy -> dy.getBoolean("isprimary"))
                .collect(Collectors.toList());
            if (LOG.isDebugEnabled()) {
                LOG.debug("callInterfaceFillParamMap, empPosOrgRelArr = {}",
                    SerializationUtils.toJsonString(empPosOrgRelArr));
            }
            if (WTCCollections.isNotEmpty(empPosOrgRelArr)) {
                paramMap.put("hrpi_empposorgrel", empPosOrgRelArr.get(0));
            }
        }
        // hrpi_cmpemp and hrpi_managingscope are queried here; hrpi_managingscope is not in
        // REG_ENTITY, so an extension value for it can still replace this result.
        if (("hrpi_cmpemp".equals(e) || "hrpi_managingscope".equals(e)) && StringUtils.isNotEmpty(properties)) {
            List<DynamicObject> cpmepmArr =
                hrpimService.listIntersectBusinessInfo(e, properties,
                    effectTime, effectTime, personIdList, null, null);
            if (LOG.isDebugEnabled()) {
                LOG.debug("callInterfaceFillParamMap, cpmepmArr = {}", SerializationUtils.toJsonString(cpmepmArr));
            }
            if (WTCCollections.isNotEmpty(cpmepmArr)) {
                paramMap.put(e, cpmepmArr.get(0));
            }
        }
        if ("hrpi_empjobrel".equals(e) && StringUtils.isNotEmpty(properties)) {
            List<DynamicObject> empJobRelArr =
                hrpimService.listIntersectBusinessInfo("hrpi_empjobrel", properties, effectTime,
                    effectTime, personIdList, null, null);
            if (LOG.isDebugEnabled()) {
                LOG.debug("callInterfaceFillParamMap, empJobRelArr = {}", SerializationUtils.toJsonString(empJobRelArr));
            }
            if (WTCCollections.isNotEmpty(empJobRelArr)) {
                paramMap.put("hrpi_empjobrel", empJobRelArr.get(0));
            }
        }
        // Unlike the other entities, trial periods are read over the whole history range rather
        // than on the effective date.
        if ("hrpi_trialperiod".equals(e) && StringUtils.isNotEmpty(properties)) {
            List<DynamicObject> trialPeriodArr = hrpimService.listIntersectBusinessInfo(
                "hrpi_trialperiod", properties, WTCHisServiceHelper.getMinEndDate(),
                WTCHisServiceHelper.getMaxEndDate(), personIdList, null, null);
            if (LOG.isDebugEnabled()) {
                LOG.debug("callInterfaceFillParamMap, trialPeriodArr = {}", SerializationUtils.toJsonString(trialPeriodArr));
            }
            if (WTCCollections.isNotEmpty(trialPeriodArr)) {
                paramMap.put("hrpi_trialperiod", trialPeriodArr.get(0));
            }
        }
        if ("hrpi_laborrelrecord".equals(e) && StringUtils.isNotEmpty(properties)) {
            List<DynamicObject> laborrelrecordArr = hrpimService.listIntersectBusinessInfo(
                "hrpi_laborrelrecord", properties, effectTime, effectTime, personIdList, null,
                null);
            if (LOG.isDebugEnabled()) {
                LOG.debug("callInterfaceFillParamMap, laborrelrecordArr = {}",
                    SerializationUtils.toJsonString(laborrelrecordArr));
            }
            if (WTCCollections.isNotEmpty(laborrelrecordArr)) {
                paramMap.put("hrpi_laborrelrecord", laborrelrecordArr.get(0));
            }
        }
        // The employment-file query needs a depemp id.
        if ("hspm_ermanfile".equals(e) && StringUtils.isNotEmpty(properties)) {
            // Stays 0 when neither a new position relation nor a current file is available.
            long depEmpId = 0;
            // The new position relation from the change takes precedence over the current file's
            // depemp.
            if (tranChangeWrapper.getNewEmpPosOrgRel() != null) {
                depEmpId = (Long)tranChangeWrapper.getNewEmpPosOrgRel().get("depemp_id");
            } else if (currentAttFile != null) {
                depEmpId = currentAttFile.getLong("depemp.id");
            }
            List<Map<String, Object>> dataList =
                    callHsPmErManFile(tranChangeWrapper.getPersonId(), depEmpId);
            if (LOG.isDebugEnabled()) {
                LOG.debug("callInterfaceFillParamMap, dataList = {}", SerializationUtils.toJsonString(dataList));
            }
            if (WTCCollections.isNotEmpty(dataList)) {
                Map<String, Object> erManFileMap = dataList.get(0);
                HRBaseServiceHelper erManFileServiceHelper = new HRBaseServiceHelper("hspm_ermanfile");
                DynamicObject erManFileDy = erManFileServiceHelper.generateEmptyDynamicObject();
                // Only dependency, dependencytype and empgroup are copied, each loaded as an
                // entity from its "_id" value; other requested fields stay unset on the built
                // object.
                field.forEach(f -> {
                    if ("dependency".equals(f)) {
                        erManFileDy.set(f,
                                CoordinationHelper.getInstance().getDy("bd_country", (Long) erManFileMap.get(f + "_id")));
                    } else if ("dependencytype".equals(f)) {
                        erManFileDy.set(f,
                                CoordinationHelper.getInstance().getDy("hbss_depcytype", (Long) erManFileMap.get(f + "_id")));
                    } else if ("empgroup".equals(f)) {
                        erManFileDy.set(f,
                                CoordinationHelper.getInstance().getDy("hbss_empgroup", (Long) erManFileMap.get(f + "_id")));
                    }
                });
                // An object built from a generated empty hspm_ermanfile record is passed to
                // matching instead of the raw result map.
                paramMap.put("hspm_ermanfile", erManFileDy);
            }
        }
    }

    /**
     * Returns the employment-file detail rows for the person and depemp.
     */
    private List<Map<String, Object>> callHsPmErManFile(long personId, long depEmpId) {
        return HSPMServiceImpl.getInstance().queryErManFileDetail(personId, depEmpId);
    }

    /**
     * Saves the record produced by dataMapping. It creates a new file for a confirmed entry or an
     * organization change, and otherwise updates the existing file. An empty dyMap or an empty
     * ATT_FILE list gives an empty result list.
     */
    @Override
    public List<OperationResult> coordinationExecute(DynamicObject dy, TranChangeWrapper tranChangeWrapper,
        Map<String, List<DynamicObject>> dyMap) {
        List<OperationResult> resultList = Lists.newArrayListWithExpectedSize(1);
        // The current file is loaded again because dataMapping does not pass it along; the branch
        // test below must match the one in dataMapping.
        DynamicObject currentAttFile = initCurrentFile(tranChangeWrapper);
        if (WTCCollections.isNotEmpty(dyMap)) {
            List<DynamicObject> dynamicObjects = dyMap.get(ATT_FILE);
            if (WTCCollections.isEmpty(dynamicObjects)) {
                return resultList;
            }
            // 执行前赋值来源类型
            if (WTCStringUtils.isNotEmpty(tranChangeWrapper.getMsgSubNo())) {
                // The change's sub-number is written as sourcetype on every record before saving;
                // when it is empty, sourcetype is left as mapped.
                for (DynamicObject dynamicObject : dynamicObjects) {
                    dynamicObject.set("sourcetype", tranChangeWrapper.getMsgSubNo());
                }
            }
            // 生成新的考勤档案记录
            if (CoordinationHelper.getInstance().isConfirmEntry(tranChangeWrapper.getActionTypeId(),tranChangeWrapper.getMsgSubNo())){
                // Each branch adds exactly one OperationResult, covering all records in the list.
                resultList.add(newAttFile(dynamicObjects, dy, tranChangeWrapper));
                // 请求的组织与当前档案的组织不同
            } else if (currentAttFile != null
                && tranChangeWrapper.getNewOrgId() != WTCDynamicObjectUtils.getBaseDataId(currentAttFile, "org")) {
                // A change to another organization is saved as a new file rather than an update to
                // the old one.
                resultList.add(newAttFile(dynamicObjects, dy, tranChangeWrapper));
            } else {
                // 更新考勤档案
                resultList.add(updateAttFile(dynamicObjects, dy, tranChangeWrapper));
            }
        }
        // Holds at most one result.
        return resultList;
    }

}
