/*
 * Builds, compares and stores attendance confirmation bills, updates confirmation records, and
 * supports the confirmation forms with permission checks, list filters and notification messages.
 * genAttConfirmBillHisData drives the bill flow. It splits records into batches and sorts them
 * into daily and period records. It fetches item values through the wtbs mobile-scheme service
 * (callDetailData, callPeriodData) and turns them into bill objects in genLatestConfirmBillDy.
 * When asked, it hands them to saveAttConfirmBill, which uses compareWhetherLatestAndExistsEqual
 * to decide between insert, update plus history, or skip. Instances come from the application
 * context through getInstance, and the class holds no state besides its logger.
 */
package kd.wtc.wtp.business.attconfirm;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.auth.WTCDataPermissionServiceImpl;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.servicehelper.WTCServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.attperiod.PerAttPeriodQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.period.PerAttPeriod;
import kd.wtc.wtbs.common.model.period.PerAttPeriodQueryParam;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtp.business.attconfirm.impl.AttConfirmQueryServiceImpl;
import kd.wtc.wtp.common.constants.attconfirm.AttConfirmConstants;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordModeEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordStatusEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordTypeEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConfirmDataStatusEnum;
import kd.wtc.wtp.common.kdstring.AttConfirmKDString;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordGenModel;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordModel;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordOpResult;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordQueryParam;

/**
 * @description: 考勤确认帮助类
 */
public class AttConfirmHelper {

    /**
     * Shared logger. Failures inside callPeriodData and callDetailData are logged here at warn
     * level and thrown on, so a failed fetch stops bill generation instead of leaving empty results.
     */
    private static final Log LOG = LogFactory.getLog(AttConfirmHelper.class);

    /**
     * 批量处理考勤确认记录的默认大小
     */
    public static final int BATCH_SIZE_DEFAULT = 1000;

    /**
     * Returns the bean registered in the application context rather than a new object;
     * buildAttConfirmPushUrl and checkAttConListAuthAndShowTips reach instance methods through it.
     */
    public static AttConfirmHelper getInstance() {
        return WTCAppContextHelper.getBean(AttConfirmHelper.class);
    }

    /**
     * 弹出展示操作结果
     * @param attConfirmRecordOpResult
     * @param plugin
     * @param view
     * @param entityNumber
     */
    public void genShowAttConfirmOpResult(AttConfirmRecordOpResult attConfirmRecordOpResult, IFormPlugin plugin, IFormView view, String entityNumber){
        // Opens entityNumber as a modal whose close callback goes back to the given plugin under
        // the key wtam_attconopresult, so the caller can react when the result page closes. The
        // result object travels as a JSON string in the custom parameter AttConfirmRecordOpResult,
        // so the result page must parse it back from that key.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(entityNumber);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        formShowParameter.setOpenStyle(openStyle);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "wtam_attconopresult"));
        //传递attConfirmRecordOpResult到展示结果页面
        formShowParameter.setCustomParam("AttConfirmRecordOpResult", JSON.toJSONString(attConfirmRecordOpResult));
        //显示表单
        view.showForm(formShowParameter);
    }

    /**
     * 更新考勤确认记录状态以及确认人等信息<br/>
     * @param recordModelList
     */
    public void updateAttConfirmRecordData(List<AttConfirmRecordModel> recordModelList) {
        // 通过获取model构造map
        Map<Long, AttConfirmRecordModel> recordModelMap = recordModelList.stream().collect(Collectors.toMap(AttConfirmRecordModel::getId, model -> model, (a, b) -> a));

        // Loads the stored records for the distinct model ids. When the input holds the same id
        // twice, the merge function above keeps the first model and the later one is ignored.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtam_attconrecord");
        DynamicObject[] confirmRecordDys = helper.loadDynamicObjectArray(recordModelMap.keySet().toArray());

        // Only meaningful model values are copied: 0 for revoker or confirmer and null for times,
        // mode or status mean leave the stored value as it is, so this method cannot clear a
        // field. For example, a model with confirmer 0 and only status set changes just the status
        // column.
        for (DynamicObject confirmRecordDy : confirmRecordDys) {
            long id = confirmRecordDy.getLong("id");
            AttConfirmRecordModel recordModel = recordModelMap.get(id);

            // 撤销人
            if (recordModel.getRevoker() != 0L) {
                confirmRecordDy.set("revoker", recordModel.getRevoker());
            }
            // 撤销时间
            if (recordModel.getRevokeTime() != null) {
                confirmRecordDy.set("revoketime", recordModel.getRevokeTime());
            }
            // 确认人
            if (recordModel.getConFirmer() != 0L) {
                confirmRecordDy.set("confirmer", recordModel.getConFirmer());
            }
            // 确认方式
            if (recordModel.getConfirmMode() != null) {
                confirmRecordDy.set("confirmmode", recordModel.getConfirmMode().getCode());
            }
            // 确认时间
            if (recordModel.getConfirmTime() != null) {
                confirmRecordDy.set("confirmtime", recordModel.getConfirmTime());
            }
            // 记录状态
            if (recordModel.getStatus() != null) {
                confirmRecordDy.set("status", recordModel.getStatus().getCode());
            }
        }

        // All loaded records are written in one update call; ids with no stored record are not in
        // the array and are skipped without error.
        helper.update(confirmRecordDys);
    }

    /**
     * 根据传入的考勤人员ID和考勤档案boId构造AttConfirmRecordGenModel对象
     *
     * @param attConfirmRecordGenModel
     * @param personIdSet
     * @param fileBoIdSet
     */
    @Deprecated
    public void initAttConfirmRecordGenModelFileIdSet(AttConfirmRecordGenModel attConfirmRecordGenModel, Set<Long> personIdSet, Set<Long> fileBoIdSet) {
        // Fills the generation model with three sets: the person filter, the ids of files the
        // current user may access, and the file boIds to work on.
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam();
        // 设置考勤人员
        if (WTCCollections.isNotEmpty(personIdSet)) {
            attConfirmRecordGenModel.setPersonIdSet(personIdSet);
            attFileQueryParam.setAttPersonSetIds(personIdSet);
        }
        // 设置考勤档案boId查询条件
        if (WTCCollections.isNotEmpty(fileBoIdSet)) {
            attFileQueryParam.setSetBoIds(fileBoIdSet);
        }
        // 设置有权限的考勤档案ID
        attFileQueryParam.setProperties("id");
        // This first query keeps the default permission check, so authFileIdSet holds only file
        // ids visible to the user, narrowed by person and boId when those sets are non-empty. With
        // both sets empty, the query has neither filter.
        Set<Long> authFileIdSet = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam).stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        attConfirmRecordGenModel.setFileAuthIdSet(authFileIdSet);
        // 设置考勤档案boId
        if (WTCCollections.isNotEmpty(fileBoIdSet)) {
            // Given boIds are used as they stand. Otherwise the same query runs again with the
            // permission check off, returning boid, so the boId set may include files whose ids
            // are not in authFileIdSet.
            attConfirmRecordGenModel.setFileBoIdSet(fileBoIdSet);
        } else {
            attFileQueryParam.setAuthCheck(false);
            // 只需要boid字段
            attFileQueryParam.setProperties("boid");
            Set<Long> fileBoId = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam).stream().map(d -> d.getLong("boid")).collect(Collectors.toSet());
            attConfirmRecordGenModel.setFileBoIdSet(fileBoId);
        }

    }

    /**
     * 生成考勤确认单据数据，isSaveOrm为true时落库 <br/>
     * @param modelList 考勤确认记录对象 list
     * @param isSaveOrm 是否需要落库
     * @return
     */

    public List<DynamicObject> genAttConfirmBillHisData(List<AttConfirmRecordModel> modelList, boolean isSaveOrm){
        // On null or empty input it returns a list holding one blank bill object rather than an
        // empty list, and nothing is saved.
        if(CollectionUtils.isEmpty(modelList)) return Lists.newArrayList(new HRBaseServiceHelper("wtam_attconfirmbill").generateEmptyDynamicObject());
        // Batch size comes from the parameter kd.wtc.wtp.attConfirm.batchSize, default 1000. For
        // example, 2500 records give batches of 1000, 1000 and 500, each fetched, converted and
        // optionally saved on its own.
        int batchSize = WTCAppContextHelper.getWTCParamWithSystemCompat()
                .getIntValue("kd.wtc.wtp.attConfirm.batchSize",BATCH_SIZE_DEFAULT);
        List<List<AttConfirmRecordModel>> modelListPartition =  Lists.partition(modelList, batchSize);
        //存储dys
        List<DynamicObject> resDys = new ArrayList<>();
        for (List<AttConfirmRecordModel> attConfirmRecordModels : modelListPartition) {
            //通过modelList判断记录类别，同时获取查询条件：文件id，开始日期，结束日期，考勤期间
            List<Date> detailDateList = Lists.newArrayListWithExpectedSize(attConfirmRecordModels.size());
            Set<Long> detailFileBoIds = Sets.newHashSetWithExpectedSize(attConfirmRecordModels.size());

            Set<Long> periodFileBoIds = Sets.newHashSetWithExpectedSize(attConfirmRecordModels.size());
            List<Long> perAttPeriodIds = new ArrayList<>(10) ;
            //记录考勤期间的最早开始日期和最晚结束日期
            Date minStartDate = null ;
            Date maxEndDate = null ;
            // Daily records contribute their start date and file boId to the detail query. Period
            // records contribute file boId and period primary id and widen the min/max range.
            // Records of any other type add nothing here, yet later take the non-daily branch in
            // genLatestConfirmBillDy.
            for (AttConfirmRecordModel recordModel : attConfirmRecordModels) {
                AttConRecordTypeEnum type = recordModel.getType();
                if (AttConRecordTypeEnum.BY_DATE == type ){
                    detailDateList.add(recordModel.getStartDate());
                    detailFileBoIds.add(recordModel.getAttFile());
                } else if (AttConRecordTypeEnum.BY_PERIOD == type){
                    periodFileBoIds.add(recordModel.getAttFile());
                    perAttPeriodIds.add(recordModel.getPerAttPeriod());
                    Date startDate = recordModel.getStartDate();
                    if(minStartDate == null || minStartDate.compareTo(startDate) > 0){
                        minStartDate = startDate;
                    }
                    Date endDate = recordModel.getEndDate();
                    if(maxEndDate == null || maxEndDate.compareTo(endDate) < 0){
                        maxEndDate = endDate;
                    }
                }
            }
            // Stays null when the batch has no daily records; genLatestConfirmBillDy tests for
            // null, so such bills just get no entries.
            Map<Long, Map<String, Map<Long, String>>> attItemDetailMap = null;
            if (detailDateList.size() > 0) {
                attItemDetailMap = callDetailData(detailFileBoIds, detailDateList);
            }
            Map<Long, Map<String, Map<Long, BigDecimal>>> attItemPeriodMap = null;
            Map<Long, String> perAttPeriodMap = Maps.newHashMapWithExpectedSize(1);
            // Period values are fetched only when some record names a period. Periods are read by
            // primary id, and perAttPeriodMap turns that primary id into the period id string that
            // keys the service result; the first row wins on duplicates.
            if (CollectionUtils.isNotEmpty(perAttPeriodIds)) {
                PerAttPeriodQueryParam queryParam = new PerAttPeriodQueryParam();
                queryParam.setExtendQFilter(new QFilter("id", "in",perAttPeriodIds));
                List<PerAttPeriod> perAttPeriodList = PerAttPeriodQueryServiceImpl.getInstance().queryPerAttPeriodEntity(queryParam);
                //考勤期间主键与期间id的映射
                perAttPeriodMap = perAttPeriodList.stream().collect(Collectors.toMap(PerAttPeriod::getPrimaryId, PerAttPeriod::getId, (a, b) -> a));

                //需要用VID查询考勤期间，因此需要把fileBoId转VID
                Map<Long, List<Long>> fileBoToVidMap = getFileBoToVidMap(periodFileBoIds);

                // The service receives the distinct period id strings plus, for each file boId,
                // all its version ids, since period sums are looked up by version.
                attItemPeriodMap = callPeriodData(periodFileBoIds, fileBoToVidMap, new ArrayList<>(perAttPeriodMap.values()));
            }
            // Each batch is converted and, when isSaveOrm is true, saved before the next batch
            // starts, so an exception midway leaves the earlier batches already stored.
            List<DynamicObject> dys = transformToAttConfirmBillDy(attConfirmRecordModels, isSaveOrm,
                    attItemDetailMap, attItemPeriodMap, perAttPeriodMap);
            resDys.addAll(dys);
        }
        return resDys;
    }

    /**
     * Fetches summed item values for period records, batching file boIds by the same parameter.
     * For each batch, it first matches a mobile scheme per file boId, passing "A" as given. It
     * then calls getPerSumAttItems, whose result is keyed file boId → period id → item id → sum.
     * An exception in a batch is logged and thrown on, so no bill is built from missing values.
     */
    private Map<Long, Map<String, Map<Long, BigDecimal>>> callPeriodData(Set<Long> periodFileBoIds, Map<Long, List<Long>> fileBoToVidMap, List<String> list) {
        int batchSize = WTCAppContextHelper.getWTCParamWithSystemCompat()
                .getIntValue("kd.wtc.wtp.attConfirm.batchSize",BATCH_SIZE_DEFAULT);
        List<List<Long>> partition = Lists.partition(new ArrayList<>(periodFileBoIds), batchSize);
        Map<Long, Map<String, Map<Long, BigDecimal>>> attItemPeriodMap = new HashMap<>();
        partition.forEach(ids -> {
            try {
                Map<Long, Long> map = (Map<Long, Long>) WTCServiceHelper.invokeBizService("wtc", "wtbs", "IMobileSchemeQueryService", "batchMatchMobileSchemeByFileBoId", new Object[]{new HashSet<>(ids), "A"});
                // Batch results are merged with putAll, so a file appearing in two results keeps
                // the later map; the full version map and period list go with every batch.
                attItemPeriodMap.putAll((Map<Long, Map<String, Map<Long, BigDecimal>>>) DispatchServiceHelper.invokeBizService("wtc", "wtbs", "IMobileSchemeQueryService", "getPerSumAttItems", new Object[]{map, fileBoToVidMap, list, true}));
            } catch (Exception ex) {
                LOG.warn("kd.wtc.wtp.business.attconfirm.AttConfirmHelper.callPeriodData  error ", ex);
                throw ex;
            }

        });
        return attItemPeriodMap;
    }

    /**
     * Same pattern as callPeriodData, but for daily records: it calls getDailyAttItemsDetail and
     * reads the batch size through the project-level parameter lookup. The result is keyed file
     * boId → date text → item id → value text, and genLatestConfirmBillDy reads dates by their
     * yyyy-MM-dd text.
     */
    private Map<Long, Map<String, Map<Long, String>>> callDetailData(Set<Long> detailFileBoIds, List<Date> detailDateList) {
        //默认值特征： 项目级
        int batchSize = WTCAppContextHelper.getWTCParamWithProjectCompat()
                .getIntValue("kd.wtc.wtp.attConfirm.batchSize", BATCH_SIZE_DEFAULT);
        List<List<Long>> partition = Lists.partition(new ArrayList<>(detailFileBoIds), batchSize);

        Map<Long, Map<String, Map<Long, String>>> attItemDetailMap = new HashMap<>();
        // Every batch receives the whole date list, not just its own files' dates, so a file may
        // come back with values for other records' dates; only each record's own start date is
        // read later.
        partition.forEach(ids -> {
            try {
                Map<Long, Long> map = (Map<Long, Long>) WTCServiceHelper.invokeBizService("wtc", "wtbs", "IMobileSchemeQueryService", "batchMatchMobileSchemeByFileBoId", new Object[]{new HashSet<>(ids), "A"});
                attItemDetailMap.putAll((Map<Long, Map<String, Map<Long, String>>>) WTCServiceHelper.invokeBizService("wtc", "wtbs", "IMobileSchemeQueryService", "getDailyAttItemsDetail", new Object[]{map, detailDateList, true}));
            }catch (Exception ex){
                //捕获异常，记录日志
                LOG.warn("kd.wtc.wtp.business.attconfirm.AttConfirmHelper.callDetailData  error ", ex);
                throw ex;
            }
        });
        return attItemDetailMap;
    }

    /**
     * 查询出考勤档案
     * 把fileBoId转VID
     * @param periodFileBoIds
     * @return
     */
    private  Map<Long, List<Long>> getFileBoToVidMap(Set<Long> periodFileBoIds) {
        // setBeCurrent(false) lets non-current versions through, so one boId can map to several
        // file ids.
        AttFileQueryParam queryParam = new AttFileQueryParam(false);
        queryParam.setSetBoIds(periodFileBoIds);
        queryParam.setBeCurrent(false);
        queryParam.setProperties("id, boid");
        List<DynamicObject> attFileDys = AttFileQueryServiceImpl.getInstance().queryAttFiles(queryParam);
        // Groups the version rows by boid and keeps each row's id. For example, boId 10 with
        // versions 101 and 102 becomes 10 → [101, 102]; boIds with no rows are absent from the
        // map.
        Map<Long, List<DynamicObject>> fileBoMap = attFileDys.stream().collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
        Map<Long, List<Long>> fileBoToVidMap = Maps.newHashMapWithExpectedSize(fileBoMap.size());
        for (Map.Entry<Long, List<DynamicObject>> mapEntry : fileBoMap.entrySet()) {
            List<Long> tempList = mapEntry.getValue().stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            fileBoToVidMap.put(mapEntry.getKey(), tempList);
        }
        return fileBoToVidMap;
    }

    /**
     * Builds the bills of one batch and, on request, persists them; one helper for
     * wtam_attconfirmbill serves both generation and saving.
     */
    private List<DynamicObject> transformToAttConfirmBillDy(List<AttConfirmRecordModel> modelList, boolean isSaveOrm,
                                                            Map<Long, Map<String, Map<Long, String>>> attItemDetailMap,
                                                            Map<Long, Map<String, Map<Long, BigDecimal>>> attItemPeriodMap,
                                                            Map<Long, String> perAttPeriodMap){
        //根据 attItemDetailMap、attItemPeriodMap 和考勤期间映射转换为 DynamicObject
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtam_attconfirmbill");
        //生成单据的动态对象数组
        List<DynamicObject> dys = genLatestConfirmBillDy(modelList,  attItemDetailMap, attItemPeriodMap,
                perAttPeriodMap, helper);
        // The returned list always holds the freshly generated objects. When a stored bill is
        // updated instead, the content is copied onto the stored object, so the returned object
        // for that record is not the one written.
        if(isSaveOrm){
            //更新\保存 考勤确认单据
            saveAttConfirmBill(helper, dys);
        }
        //返回生成的单据的数据
        return dys;
    }

    /**
     * 把最新的考勤确认单据与已存在的考勤确认单据进行比对后保存：
     * <pre>
     * a.已存在且内容不同：用最新数据覆盖已存在单据（保留id、考勤确认记录、档案版本、创建信息），更新该单据，并生成一条单据历史
     * b.已存在且内容相同：跳过
     * c.不存在：直接保存最新单据
     * </pre>
     * @param helper 数据库操作便利类
     * @param latestDys 最新生成的数据
     */
    public void saveAttConfirmBill(HRBaseServiceHelper helper, List<DynamicObject> latestDys) {

        //考勤确认记录 Id
        List<Long> attConfirmRecordIdList = latestDys.stream().map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attconrecord")).collect(Collectors.toList());
        //旧数据（现在的考勤确认单据）
        DynamicObject[] attConfirmRecordDys = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("attconrecord", "in",attConfirmRecordIdList)});
        // Indexes stored bills by confirmation record id; when two stored bills share a record,
        // the first loaded is the one compared and updated.
        Map<Long,DynamicObject> map = Arrays.stream(attConfirmRecordDys).collect(Collectors.toMap(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attconrecord"), dy -> dy, (a, b) -> a));

        HRBaseServiceHelper hisHelper = new HRBaseServiceHelper("wtam_attconfirmbillhis");

        //待保存的单据历史
        List<DynamicObject> saveHisDyList = new ArrayList<>(latestDys.size());
        // 不存在的新单据，需要保存
        List<DynamicObject> saveCurrentDyList = new ArrayList<>(latestDys.size());
        // 已存在且内容不同的单据，需要更新
        List<DynamicObject> updateCurrentDyList = new ArrayList<>(latestDys.size());
        // Each new bill is matched to the stored bill of the same confirmation record. Changed
        // pairs go to update plus history, equal pairs are skipped, and unmatched bills are
        // inserted.
        for (DynamicObject latestDy : latestDys) {
            long attConfirmRecordId = WTCDynamicObjectUtils.getBaseDataId(latestDy, "attconrecord");
            DynamicObject existsDy = map.get(attConfirmRecordId);
            if(existsDy != null){
                boolean isEqual = compareWhetherLatestAndExistsEqual(latestDy, existsDy);
                if(!isEqual){
                    //生成单据历史
                    DynamicObject hisEmptyDy = hisHelper.generateEmptyDynamicObject();
                    // The history row is copied from the bill before the new content is applied,
                    // so it records the previous state; fields in AttConfirmConstants.IGNOREFILEDSET
                    // are left out.
                    HRDynamicObjectUtils.copy(existsDy, hisEmptyDy, AttConfirmConstants.IGNOREFILEDSET);
                    // 用最新数据覆盖已存在单据，保留考勤确认记录和档案版本
                    Object attConRecord = existsDy.get("attconrecord");
                    // The copy below skips id, record, attfileversion and the creation fields.
                    // attfilevid is not in that skip set, so it and the record reference are saved
                    // first and written back afterwards. The stored bill thereby keeps its
                    // identity and file version id while taking the new entries.
                    Object fileVersion = existsDy.get("attfilevid");
                    HRDynamicObjectUtils.copy(latestDy, existsDy, Sets.newHashSet("id",
                            "attconrecord", "attfileversion", "createtime","creator"));
                    existsDy.set("attfilevid",fileVersion);
                    //考勤确认记录要不变的
                    existsDy.set("attconrecord",attConRecord);
                    updateCurrentDyList.add(existsDy);
                    saveHisDyList.add(hisEmptyDy);
                }
            }else{
                // Bills for records that have no stored bill yet are saved as new objects.
                saveCurrentDyList.add(latestDy);
            }
        }
        //保存历史数据、保存新数据、更新已存在数据
        if(CollectionUtils.isNotEmpty(saveHisDyList)){
            //设置创建人、修改人及时间
            resetBaseData(saveHisDyList);
            // Writes run in this order: history rows, new bills, then updated bills, each as its
            // own call. Every list is first stamped by resetBaseData.
            hisHelper.save(saveHisDyList.toArray(new DynamicObject[0]));
        }
        if(CollectionUtils.isNotEmpty(saveCurrentDyList)){
            //设置创建人、修改人及时间
            resetBaseData(saveCurrentDyList);
            helper.save(saveCurrentDyList.toArray(new DynamicObject[0]));
        }

        if(CollectionUtils.isNotEmpty(updateCurrentDyList)){
            //设置创建人、修改人及时间
            resetBaseData(updateCurrentDyList);
            helper.update(updateCurrentDyList.toArray(new DynamicObject[0]));
        }

    }

    /**
     * Sets modifier and modify time to the current user and one timestamp shared by every row in
     * the list, and creator and create time too on rows not yet stored (id 0). Updated bills thus
     * keep the creation fields that the copy in saveAttConfirmBill had kept.
     */
    private void resetBaseData(List<DynamicObject> updateCurrentDyList) {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        Date currentDate = new Date();
        for (DynamicObject existsDy : updateCurrentDyList) {
            if (existsDy.getLong("id") == 0L) {
                existsDy.set("creator", currentUserId);
                existsDy.set("createtime", currentDate);
            }
            existsDy.set("modifier", currentUserId);
            existsDy.set("modifytime", currentDate);
        }
    }

    /**
     *
     * 比较两个Dy是否相同 <br/>
     * 1. 分录的长度 <br/>
     * 2.分录的 考勤项目 是否相同 <br/>
     * 3.分录分析相同后 值是否相同 <br/>
     *
     * @param latestDy 需要判断的Dy,最新的 <br/>
     * @param existsDy 与latestDy比较的Dy<br/>
     * @return 两个Dy是否相同
     */
    public boolean compareWhetherLatestAndExistsEqual( DynamicObject latestDy,DynamicObject existsDy){
        //旧数据
        DynamicObjectCollection existsEntryDys = existsDy.getDynamicObjectCollection("entryentity");
        //最新数据
        DynamicObjectCollection latestEntryDys = latestDy.getDynamicObjectCollection("entryentity");
        // A different entry count always means changed, before any item is compared.
        if(existsEntryDys.size() != latestEntryDys.size()){
            return false;
        }
        List<Long> existsAttItemIds = existsEntryDys.stream().map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attitem")).collect(Collectors.toList());
        List<Long> latestAttItemIds = latestEntryDys.stream().map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attitem")).collect(Collectors.toList());
        // Only checks that every stored item appears among the new items. With equal counts that
        // means a match unless items repeat; for example, stored items [1, 1, 2] against new [1,
        // 2, 2] pass this step.
        if(!latestAttItemIds.containsAll(existsAttItemIds)){
            return false;
        }
        // For each stored entry, every new entry with the same item must hold the same value text.
        // Values are compared as strings read through getString, not as numbers.
        for (DynamicObject existsEntryDy : existsEntryDys) {
            long existsAttItemId = WTCDynamicObjectUtils.getBaseDataId(existsEntryDy, "attitem");
            String existsValue = existsEntryDy.getString("value");
            for (DynamicObject latestEntryDy : latestEntryDys) {
                long latestAttItemId = WTCDynamicObjectUtils.getBaseDataId(latestEntryDy, "attitem");
                if(existsAttItemId == latestAttItemId){
                    if(!existsValue.equals(latestEntryDy.getString("value"))){
                        return false;
                    }
                }
            }
        }
        return true;
    }


    private List<DynamicObject> genLatestConfirmBillDy(List<AttConfirmRecordModel> modelList,
                                                       Map<Long, Map<String, Map<Long, String>>> attItemDetailMap,
                                                       Map<Long, Map<String, Map<Long, BigDecimal>>> attItemPeriodMap,
                                                       Map<Long, String> perAttPeriodMap,
                                                       HRBaseServiceHelper helper) {
        // Creates one unsaved bill per record, in input order, with the record id, the file
        // version and one entry per attendance item found. A record with no fetched data still
        // yields a bill with an empty entry list.
        List<DynamicObject> dys = new ArrayList<>(10);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("wtam_attconfirmbill");
        for (AttConfirmRecordModel recordModel : modelList) {
            DynamicObject emptyDy = new DynamicObject(dataEntityType);
            emptyDy.set("attconrecord",recordModel.getId());
            emptyDy.set("attfilevid", recordModel.getAttFileVersion());
            DynamicObjectCollection entryDys = emptyDy.getDynamicObjectCollection("entryentity");

            // Daily records look values up by file boId and then by the start date formatted as
            // yyyy-MM-dd, matching the date keys of the detail result.
            if( AttConRecordTypeEnum.BY_DATE == recordModel.getType()  ){
                //明细
                if(attItemDetailMap != null && attItemDetailMap.size() > 0){
                    Map<String, Map<Long, String>> specifyFileMap = attItemDetailMap.get(recordModel.getAttFile());
                    if(specifyFileMap != null && specifyFileMap.size() > 0){
                        //日期格式化, 中间共用 yyyy-MM-dd
                        Map<Long, String> specifyDateMap = specifyFileMap.get(HRDateTimeUtils.format(recordModel.getStartDate(), "yyyy-MM-dd"));
                        if(specifyDateMap != null && specifyDateMap.size() > 0){
                            for (Map.Entry<Long, String> mapEntry : specifyDateMap.entrySet()) {
                                DynamicObject entryDy = entryDys.addNew();
                                entryDy.set("attitem",mapEntry.getKey());
                                entryDy.set("value",mapEntry.getValue());
                            }
                        }
                    }
                }
            } else {
                // Every non-daily record takes this path. The period primary id is turned into the
                // period id through perAttPeriodMap, and that id selects the item sums of the
                // file. When the period was not found, the lookup key is null and normally no
                // entries are added.
                if(attItemPeriodMap != null && attItemPeriodMap.size() > 0){
                    Map<String, Map<Long, BigDecimal>> currentMap = attItemPeriodMap.get(recordModel.getAttFile());
                    if(currentMap != null && currentMap.size() > 0){
                        Map<Long, BigDecimal> periodAttItemMap = currentMap.get(perAttPeriodMap.get(recordModel.getPerAttPeriod()));
                        if(periodAttItemMap != null && periodAttItemMap.size() > 0){
                            for (Map.Entry<Long, BigDecimal> mapEntry : periodAttItemMap.entrySet()) {
                                DynamicObject entryDy = entryDys.addNew();
                                entryDy.set("attitem",mapEntry.getKey());
                                // Period entries store BigDecimal sums while daily entries store
                                // text, both in the same value field that the comparison later
                                // reads as a string.
                                entryDy.set("value", mapEntry.getValue());
                            }
                        }
                    }
                }
            }

            dys.add(emptyDy);
        }
        return dys;
    }

    /**
     * 根据实体属性名，从实体属性值map中获取具体的规则编码
     *
     * @param map 实体属性值map
     * @param filedName 实体属性名
     *
     * @return 规则编码集合
     */
    public Set<String> getRuleNumberSet(Map<String, Object> map, String filedName) {
        // 表单规则文本框的格式为：number1,number2,number3
        String[] arrayRules = map.get(filedName).toString().split(",");

        // Splits the comma text into a set, so duplicates collapse and order is lost. Parts are
        // not trimmed, so "a, b" yields "a" and " b". The map must contain filedName, since
        // toString is called on its value directly.
        return Arrays.stream(arrayRules).collect(Collectors.toSet());
    }

    /**
     * 卡片页面通知模板选择控制
     *
     * @param beforeF7SelectEvent before F7 select event
     * @param model model
     * @param view view
     * @param fieldMsgTemplate 通知模板字段
     * @param number 场景编码字段
     * @param msgScene 通知场景字段
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent, IDataModel model, IFormView view, String fieldMsgTemplate, String number, String msgScene) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        // Acts only when the lookup is opened on the template field; lookups on other fields pass
        // through untouched.
        if(fieldMsgTemplate.equals(propertyName)){
            Object value = model.getValue(msgScene);
            // With no scene chosen, the lookup is cancelled and a tip is shown. Otherwise
            // templates are limited to the scene number read from the number field, so msgScene is
            // tested only for presence while number supplies the filter value.
            if(value == null){
                view.showTipNotification(AttConfirmKDString.getPleaseSelectMsgTplScene());
                beforeF7SelectEvent.setCancel(true);
            }else{
                String sceneNumber = model.getDataEntity().getString(number);
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("msgscene","=",sceneNumber));
            }
        }
    }

    /**
     * 根据考勤确认id集合，进行查询获取对应的考勤数据相关信息发送消息推送给记录的创建人
     *
     * @param attConRecordIds 考勤确认记录ids
     * @param paramsMap 发送参数map
     */
    public void  sendMessageWhenAttConRecordInvalidity(List<Long> attConRecordIds, Map<Object, Object> paramsMap) {
        //step 1 获取考勤确认必要数据信息
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtam_attconrecord");
        // Reads id, file name, creator and file id of the given records; when none match it
        // returns before loading the template or sending anything.
        DynamicObject[] attConRecordDys = serviceHelper.queryOriginalArray("id, attfile.name, creator, attfile.id",new QFilter[]{new QFilter("id","in" ,attConRecordIds)});
        if(attConRecordDys == null || attConRecordDys.length == 0) return;
        //消息中心消息模板服务类
        HRBaseServiceHelper msgTemplateHelper = new HRBaseServiceHelper("msg_template");
        //默认使用这个消息模板
        DynamicObject msgTemplateDy = msgTemplateHelper.loadSingle( 2036310155682918400L);
        //根据考勤确认记录的创建人分类收件人
        Map<Long, List<DynamicObject>> listMap = Arrays.stream(attConRecordDys).collect(Collectors.groupingBy(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "creator")));
        //生成消息
        List<MessageInfo> messageInfos = Lists.newArrayListWithExpectedSize(listMap.size());

        // Sends one message per creator: the creator is the receiver, and the link lists the ids
        // of all that creator's records. bizDataId is the first record's id. Title, type, template
        // number and content come from the template loaded above by its fixed primary key, and the
        // sender is the current user. All messages go out in one batch call.
        for (Map.Entry<Long, List<DynamicObject>> mapEntry : listMap.entrySet()) {
            List<DynamicObject> value = mapEntry.getValue();
            if(WTCCollections.isEmpty(value)) continue;
            //封装参数信息
            List<Long> currentCreators = value.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            DynamicObject attConRecordDy = value.get(0);
            //生成消息,部分参数从msgTemplateDy-消息模板拿，部分参数从attConRecordDy-考勤确认数据中拿，部分参数临时构造获取
            MessageInfo message = new MessageInfo();
            //Id
            message.setId(DB.genGlobalLongId());
            //收件人
            message.setUserIds(Lists.newArrayList(mapEntry.getKey()));
            //发件人
            message.setSenderId(UserServiceHelper.getCurrentUserId());
            //消息类型：设置为消息模板上的消息类型
            message.setType(msgTemplateDy.getString("msgtype"));
            //消息实体编号: wtam_attconrecord
            message.setEntityNumber("wtam_attconrecord");
            //消息对接渠道
            message.setNotifyType("msgtemplate.msgchannel");
            //消息访问地址
            message.setContentUrl(buildAttConfirmPushUrl(currentCreators));
            //消息标题 获取模板的
            message.setMessageTitle(msgTemplateDy.getLocaleString("msgscenename"));
            //消息标签
            LocaleString messageTag = new LocaleString();
            messageTag.setLocaleValue(AttConfirmKDString.getMessageTag());
            message.setMessageTag(messageTag);
            //通知模板
            message.setTemplateNumber(msgTemplateDy.getString("number"));
            //消息内容
            message.setMessageContent(msgTemplateDy.getLocaleString("msgtemplate"));
            //设置考勤确认记录ID
            message.setBizDataId(attConRecordDy.getLong("id"));
            //添加到消息集合中
            messageInfos.add(message);
        }

         //批量发送消息集合
        MessageCenterServiceHelper.batchSendMessages(messageInfos);
    }

    /**
     * @Description 构建考勤确认推送消息url
     * @return {@link String }
     **/
    private static String buildAttConfirmPushUrl(List<Long> attConRecordIds) {
        //封装url
        Map<String, String> params = new HashMap<>(16);
        //type:单据列表
        params.put("type", "list");
        //formId:单据列表页面
        params.put("formId", "bos_list");
        //billFormId:实体编码
        params.put("billFormId","wtam_attconrecord");
        //appName:应用编码
        params.put("appName", "wtam");
        //style:样式 model
        params.put("style", "model");
        //来源 msgcenter
        params.put("source", "msgcenter");
        //id 序列集合
        params.put("centerIds", JSON.toJSONString(attConRecordIds));
        // Reaches the private getUrl through the bean because this method is static. centerIds
        // carries the record ids as JSON text, for example [11,12].
        return AttConfirmHelper.getInstance().getUrl(params);
    }

    /**
     * @Description 构建url
     * @param params
     * @return {@link String }
     **/
    private String getUrl(Map<String, String> params) {
        // Builds the domain context url followed by "/?key=value&key=value", skipping entries
        // whose value is empty. Values are appended as they are, without encoding, so the JSON
        // brackets and commas of centerIds go into the text unchanged. Parameter order follows the
        // map's iteration order, not the order of the put calls.
        StringBuilder stringBuilder = new StringBuilder(UrlService.getDomainContextUrl()).append("/?");
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            if (HRStringUtils.isNotEmpty(next.getValue())) {
                stringBuilder.append(next.getKey()).append("=").append(next.getValue());
                if (iterator.hasNext()) {
                    stringBuilder.append("&");
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 校验当前按日考勤确认记录之前的最近一条记录是否已失效且已被接收人确认
     *
     * <p> 满足如下条件： <br/>
     * 1.最近一条历史考勤确认记录为失效状态 <br/>
     * 2.接收人存在，且确认方式为接收方确认，且确认人为接收人 <br/>
     * </p>
     */
    public boolean checkLastRecordInvalidAndReconfirmed(AttConfirmRecordModel currentModel){
        // Only daily records that are effective and in status GEN or SEND are examined; any other
        // record returns false without running a query.
        if(AttConRecordTypeEnum.BY_DATE == currentModel.getType()
                && AttConfirmDataStatusEnum.EFFECT==currentModel.getDataStatus()
                && (AttConRecordStatusEnum.GEN==currentModel.getStatus()
                    || AttConRecordStatusEnum.SEND==currentModel.getStatus())){
            /*
               step 1 获取当前记录对应员工的所有考勤档案信息
            */
            DynamicObject attFileDy = AttFileQueryServiceImpl.getInstance().queryOneAttFile("employee", currentModel.getAttFile());
            // The employee is read from the record's file. All files of that employee are then
            // gathered, so earlier records under another file of the same person also count.
            long employeeId = WTCDynamicObjectUtils.getBaseDataId(attFileDy, "employee");
            Map<Long, Tuple<Date, Date>> map = getAllAttFileMapWithEmployeeId(employeeId);
            // Files lacking a start or end date were dropped by getAllAttFileMapWithEmployeeId;
            // with none left the method returns false.
            if(WTCCollections.isNotEmpty(map)){
                Set<Long> attFileBoIds = map.keySet();
                /*
                   step 2 拼接过滤参数 => 待查询所有考勤档案id，当前数据创建时间，当前数据开始日期，当前数据结束日期
                 */
                AttConfirmRecordQueryParam queryParam = new AttConfirmRecordQueryParam();
                queryParam.setAttFileBoIdSet(attFileBoIds);
                // Candidates are records of those files created no later than this one, excluding
                // this record itself. They are limited to this record's start and end dates, and
                // invalid records are included by setQueryNotEffect.
                QFilter qFilter = new QFilter("createtime", "<=", currentModel.getCreateTime()).and(new QFilter("id", "!=", currentModel.getId()));
                queryParam.setCustomQFilter(qFilter);
                queryParam.setStartDate(currentModel.getStartDate());
                queryParam.setEndDate(currentModel.getEndDate());
                queryParam.setQueryNotEffect(true);
                /*
                   step 3 查询创建时间不晚于当前数据、日期范围相关、考勤档案相同的确认记录，排除本记录
                 */
                List<AttConfirmRecordModel> recordModels = AttConfirmQueryServiceImpl.getInstance().queryAttConfirmRecordModelList(queryParam);
                /*
                    step 4 最近一条记录已失效 && 存在接收人 && 接收方确认 && 确认人是接收人
                 */
                AttConfirmRecordModel recordModel = recordModels.stream().max(Comparator.comparing(AttConfirmRecordModel::getCreateTime)).orElse(null);

                // The latest candidate by create time is decisive. It counts only if it is
                // INVALID, its receiver is non-zero and equals its confirmer, and its mode is
                // RECEIVER_CONFIRM. For example, receiver 5, confirmer 5, receiver-confirm mode
                // and INVALID give true; confirmer 0 gives false.
                if(recordModel != null
                        && AttConfirmDataStatusEnum.INVALID==recordModel.getDataStatus()
                        && recordModel.getReceiver() != 0L
                        && recordModel.getConFirmer() !=0L
                        && recordModel.getConFirmer() == recordModel.getReceiver()
                        && AttConRecordModeEnum.RECEIVER_CONFIRM == recordModel.getConfirmMode()){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @Description 根据员工ID获取所有的考勤档案信息
     *
     * @param employeeId    员工ID
     * @return
     */
    private Map<Long, Tuple<Date, Date>> getAllAttFileMapWithEmployeeId(Long employeeId) {
        // 1、构造查询参数。
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam();
        // 不校验功能权限
        attFileQueryParam.setAuthCheck(false);

        // Queries the employee's files with the permission check off, reading only the columns
        // listed by getNeedQueryColumn.
        Set<Long> empPersonSetIds = Collections.singleton(employeeId);
        attFileQueryParam.setEmpPersonSetIds(empPersonSetIds);
        attFileQueryParam.setProperties(getNeedQueryColumn());

        // 2、过滤格式化数据。
        Map<Long, List<DynamicObject>> map = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam).stream()
            .collect(Collectors.groupingBy(ob -> ob.getLong("boid")));
        Map<Long, Tuple<Date, Date>> tupleMap = Maps.newHashMapWithExpectedSize(16);
        // Rows are grouped by boid, and only the first row of each group supplies the dates, so
        // which version counts depends on the query's row order.
        map.forEach((boid, dynamicObjectList) -> {
            DynamicObject dynamicObject = dynamicObjectList.get(0);
            Date startDate = dynamicObject.getDate("startDate");
            Date endDate = dynamicObject.getDate("endDate");
            if (startDate != null && endDate != null) {
                tupleMap.put(boid, new Tuple(startDate, endDate));
            }
        });
        LOG.info("tupleMap info :{}",tupleMap);
        return tupleMap;
    }

    /**
     * Joins the column names with commas; the caller reads only boid and the two dates.
     */
    private String getNeedQueryColumn() {
        return WTCStringUtils.joinOnComma(new String[]{"boid", "atttag.attendstatus",
                "endDate", "startDate"});
    }

    /**
     * 获取没有列表操作权限的提醒
     */
    public  String checkPermissionAttConBillList(String appNumber){
        //获取用户
        long currUserId = RequestContext.get().getCurrUserId();
        //校验考勤确认单据的权限项
        boolean checkPermission = PermissionServiceHelper.checkPermission(currUserId, appNumber, "wtam_attconfirmbill", "4KKUPH9CCX15");
        // Returns an empty string when the user holds the permission item on the bill in the given
        // app, otherwise the no-list-permission text; callers treat any non-empty result as
        // denial.
        if(checkPermission){
            return  "";
        }else{
           return AttConfirmKDString.getAttConListNoAuth();
        }
    }

    /**
     * 获取没有数据级查看权限的提醒
     */
    public  String checkPermissionAttConViewDetail(String appNumber,Object pkId){
        // 构造数据权限过滤条件
        QFilter qFilter = new QFilter("id", "=", pkId);
        //判断是否存在拥有查看权限
        boolean checkPermission = WTCDataPermissionServiceImpl.getInstance().checkPermissionAndMatchDataRule(appNumber, "wtam_attconfirmbill", "47150e89000000ac", new QFilter[]{qFilter},null);
        // Same contract for one bill: an empty string when the data rules let the user view pkId,
        // otherwise the no-view-permission text.
        if(checkPermission){
            return  "";
        }else{
            return AttConfirmKDString.getAttConViewNoAuth();
        }
    }
    /**
     * 考勤确认单据界面的数据查询，仅查询我接收到的考勤确认记录
     */
    public void searchSetFilter(SetFilterEvent setFilterEvent) {
        // 获取用户考勤人员信息
        Long currentPersonId = BillUnifyService.getUserId();

        // Looks up the current user's file version ids and limits the list to bills on those
        // versions whose record has a non-zero receiver.
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam(false);
        // 查询条件中添加考勤人员
        attFileQueryParam.setPersonSetIds(Collections.singleton(currentPersonId));
        attFileQueryParam.setProperties("id");
        Set<Long> attFileIdSet = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam).stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("attfilevid", "in", attFileIdSet);
        //接收人不能为0
        qFilter.and(new QFilter("attconrecord.receiver", "!=", 0L));
        setFilterEvent.addCustomQFilter(qFilter);


        // 只查询指定状态和数据状态的确认记录
        QFilter qFilterStatus = new QFilter("attconrecord.status","in", Lists.newArrayList(AttConRecordStatusEnum.GEN.getCode(), AttConRecordStatusEnum.SEND.getCode(), AttConRecordStatusEnum.CONFIRM.getCode()));
        // Record status is further limited to A, B or C and data status to 0 or 1.
        qFilterStatus.and(new QFilter("attconrecord.datastatus","in",Lists.newArrayList(AttConfirmDataStatusEnum.INVALID.getCode(), AttConfirmDataStatusEnum.EFFECT.getCode())));
        setFilterEvent.addCustomQFilter(qFilterStatus);

        // 查询条件中的区间边界按考勤日期解析后，增加期间条件
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        QFilter parseQFilter = null;
        if (WTCCollections.isNotEmpty(qFilters)) {
            Iterator<QFilter> iterator = qFilters.iterator();
            while (iterator.hasNext()) {
                QFilter filter = iterator.next();
                // Each full-text search filter is rewritten: the text after the first # becomes
                // the search term. The original filter is removed, and at the end at most one date
                // filter is added in its place.
                if (filter != null && "ftlike".equals(filter.getCP())) {
                    Object value = filter.getValue();
                    if (value != null && WTCStringUtils.isNotEmpty(value.toString())) {
                        String property = value.toString();
                        int i = property.indexOf("#");
                        if (i >= 0 && i <= property.length()) {
                            String searchStr = property.substring(i + 1, property.length()).trim();
                            try {
                                // A term that is not an integer makes the search match nothing,
                                // through an isNull filter on the record.
                                Integer.parseInt(searchStr);
                            } catch (NumberFormatException exception) {
                                // 无法解析为数字，则搜索无结果
                                parseQFilter = QFilter.isNull("attconrecord");
                                iterator.remove();
                                continue;
                            }
                            try {
                                Date searchDateStart = null;
                                Date searchDateEnd = null;
                                // Six digits are read as yyyyMM and cover the whole month; eight
                                // digits are read as yyyyMMdd and cover that day up to its end.
                                // Any other digit count leaves searchDateStart null, which also
                                // matches nothing.
                                if (searchStr.length() == 6) {
                                    // 格式化yyyyMM为日期
                                    searchDateStart = WTCDateUtils.parseDate(searchStr, "yyyyMM");
                                    searchDateEnd = WTCDateUtils.getEndDayOfMonth(searchDateStart);
                                } else if (searchStr.length() == 8) {
                                    // 格式化yyyyMMdd为日期
                                    searchDateStart = WTCDateUtils.parseDate(searchStr, "yyyyMMdd");
                                    searchDateEnd = WTCDateUtils.getDayEnd(searchDateStart);
                                }
                                if (searchDateStart == null) {
                                    // 无法解析为yyyyMM或yyyyMMdd，则搜索无结果
                                    parseQFilter = QFilter.isNull("attconrecord");
                                } else {
                                    // A bill matches when its record's range overlaps the searched
                                    // range: start on or before the search end and end on or after
                                    // the search start.
                                    parseQFilter = new QFilter("attconrecord.startdate", "<=", searchDateEnd)
                                            .and(new QFilter("attconrecord.enddate", ">=", searchDateStart));

                                }
                            } catch (ParseException parseException) {
                                // An unparsable date is logged and, like the other failures, makes
                                // the search return nothing.
                                if (LOG.isWarnEnabled()) {
                                    LOG.warn(parseException);
                                }
                                // 日期解析失败，则搜索无结果
                                parseQFilter = QFilter.isNull("attconrecord");
                            }
                        }
                    }
                    // 移除原有的ftlike查询条件
                    iterator.remove();
                }
            }
            // With several search filters, only the last computed result is added, since
            // parseQFilter is overwritten on each pass.
            if (parseQFilter != null) {
                qFilters.add(parseQFilter);
            }
        }
    }
    /*********************************权限相关处理***************************************/
    /**
     * 考勤确认列表打开前检测权限，如果无权限则提示并取消打开<br/>
     * @param preOpenFormEventArgs
     */
    public void checkAttConListAuthAndShowTips(PreOpenFormEventArgs preOpenFormEventArgs) {

        FormShowParameter formShowParameter = preOpenFormEventArgs.getFormShowParameter();
        // Without show parameters nothing is checked and the open goes ahead.
        if(formShowParameter == null) return;
        //检查考勤确认列表权限是否有权限
        String appId = formShowParameter.getAppId();
        // An empty app id falls back to wtss for the permission check.
        if(WTCStringUtils.isEmpty(appId)){
            //默认使用wtss应用
            appId = "wtss";
        }
        String msg = AttConfirmHelper.getInstance().checkPermissionAttConBillList(appId);
        //无权限时取消打开列表
        if(WTCStringUtils.isNotEmpty(msg)){
            preOpenFormEventArgs.setCancelMessage(msg);
            preOpenFormEventArgs.setCancel(true);
        }
        //标记已完成权限校验
        formShowParameter.setHasRight(true);
    }

}
