/*
 * Provides static helpers for attendance-file forms and services: form plugins call the view
 * helpers (F7 listeners and filters, the required flag on the card field, time-zone defaults,
 * discard dialogs), while save, import and revise code call the validators and sync routines.
 * Those routines read attendance files and their schedule records through AttFileQueryServiceImpl
 * and AttFileScheduleServiceImpl. They group rows by boid and sort them by start date before
 * comparing ranges. Card validation first checks the incoming batch against itself, then against
 * stored card schedules. Start-date revision rewrites the earliest schedules, then every file
 * version, then the current version's firstbsed, then the re-accounting time. The only mutable
 * static state is the lazily filled employee-group type set.
 */
package kd.wtc.wtp.business.attfile;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.api.revise.HisReviseRecordReturnParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.wtc.wtbs.business.auth.HRAuthService;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.servicehelper.WTCServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.util.WTCPermUtils;
import kd.wtc.wtbs.business.web.DataBaseValidatorService;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.business.web.mservice.HRPIMServiceImpl;
import kd.wtc.wtbs.common.bill.OpenBillListParam;
import kd.wtc.wtbs.common.enums.AttFilePlanEnum;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.enums.AttModeEnum;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.enums.file.FileTypeEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.model.attfile.FileEmpPosOrgRelDto;
import kd.wtc.wtbs.common.predata.hbss.PreDataBizType;
import kd.wtc.wtbs.common.predata.wtp.PreDataAttend;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtp.business.attstateinfo.AttStateInfoService;
import kd.wtc.wtp.business.coordination.helper.CoordinationHelper;
import kd.wtc.wtp.business.utils.ViewUtils;
import kd.wtc.wtp.common.constants.AttFileConstants;
import kd.wtc.wtp.common.constants.MuTableTuple;
import kd.wtc.wtp.common.enums.FileCheckBusDataEnum;
import kd.wtc.wtp.common.enums.FileGroupEnum;
import kd.wtc.wtp.common.kdstring.AttFileKDString;
import kd.wtc.wtp.common.model.attstateinfo.AttStateInfoBO;

/**
 * Every member is static and the private constructor blocks instantiation, so callers use the
 * class name directly.
 */
public class AttFileHelper implements AttFileConstants {

    private AttFileHelper() {
    }

    private static final Log LOG = LogFactory.getLog(AttFileHelper.class);

    /**
     * 人员分组类型集合
     */
    private static final Set<Long> AUTH_EMP_GROUP_TYPE_IDS = Sets.newHashSetWithExpectedSize(16);

    /**
     * 参与权限控制的人员分组业务类型
     */
    public static synchronized Set<Long> getAuthEmpGroupType() {
        // Lazy fill on first call. Every call returns the same set instance, so anything a caller
        // adds to it is seen by all later callers.
        if (AUTH_EMP_GROUP_TYPE_IDS.isEmpty()) {
            AUTH_EMP_GROUP_TYPE_IDS.add(PreDataBizType.PD_104010L);
        }
        return AUTH_EMP_GROUP_TYPE_IDS;
    }

    /**
     * Trims the employee-group filter so it offers only groups of the permission-controlled
     * business types. Every common filter column whose field name matches gets the same treatment,
     * and each match runs its own query.
     */
    public static void empGroupFilterContainer(FilterContainerInitArgs args, String empGroupFieldName) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            if (empGroupFieldName.equals(fieldName)) {
                // The cast requires the matching column to be a CommonBaseDataFilterColumn. The
                // returned list is edited in place, so the filter container shows the reduced item
                // set.
                List<ComboItem> comboItems = ((CommonBaseDataFilterColumn)commonFilterColumn).getComboItems();
                HRBaseServiceHelper empGroupServiceHelper = new HRBaseServiceHelper("hbss_empgroup");
                // Finds the groups whose bussinessfield is outside getAuthEmpGroupType(). These
                // are the groups to hide from the filter.
                DynamicObject[] empGroupDys = empGroupServiceHelper
                    .queryOriginalArray("id", new QFilter[] {new QFilter("bussinessfield", "not in", getAuthEmpGroupType())});
                if (empGroupDys != null && empGroupDys.length > 0) {
                    // Ids are turned into strings because combo item values are strings compared
                    // with equals. Example: group id 123 matches an item whose value is "123".
                    Set<String> empGroupIds =
                        Arrays.stream(empGroupDys).map(emp -> String.valueOf(emp.getLong("id"))).collect(Collectors.toSet());

                    // Removal happens only when the query returned rows. With no rows every item
                    // stays.
                    comboItems.removeIf(next -> empGroupIds.contains(next.getValue()));
                }
            }
        }
    }

    /**
     * 查询直接上级
     * @param depId 部门或组织id集合
     */
    public static Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depId) {
        // Delegates to HRPIMServiceImpl and returns its map unchanged.
        return HRPIMServiceImpl.getInstance().getDirectSuperiorByDepempId(depId);
    }

    /**
     * 查询组织的负责人
     * @param adminOrgId 部门或组织id集合
     */
    public static List<Map<String, Object>> getMainChargeByOrg(List<Long> adminOrgId) {
        // Delegates to HRPIMServiceImpl and returns its list unchanged.
        return HRPIMServiceImpl.getInstance().getMainChargeByOrg(adminOrgId);
    }

    /**
     * 挂靠行政组织与行政组织不同时设为管理关系
     * @param name 字段编号
     * @param model 模型
     */
    public static void setIsManaged(String name, IDataModel model) {
        // Runs only when one of the two org fields changed. ismanaged becomes true when the
        // affiliate org id differs from the admin org id. Example: adminorg 10 and
        // affiliateadminorg 20 give true, and both 10 give false.
        if ("adminorg".equals(name) || "affiliateadminorg".equals(name)) {
            DynamicObject entity = model.getDataEntity();
            Long adminOrgId = entity.getLong("adminorg.id");
            Long affiliateAdminOrgId = entity.getLong("affiliateadminorg.id");
            model.setValue("ismanaged", !affiliateAdminOrgId.equals(adminOrgId));
        }
    }

    /**
     * 考勤卡号是否必输设置
     * @param model
     * @param view
     */
    public static void setCardIsMustInput(IDataModel model, IFormView view) {
        // Does nothing unless the form has a mode control. The card field becomes required for
        // every mode except the no-card code, and an empty mode also makes it required here,
        // unlike getCardIsMustInput.
        Control control = view.getControl("mode");
        if (control != null) {
            String mode = model.getDataEntity().getString("mode");
            TextEdit card = view.getControl("card");
            if (card != null) {
                card.setMustInput(!AttModeEnum.NO_CARD.getCode().equals(mode));
            }
            // The card field is refreshed even when no card control was found, so the client
            // redraws its required marker.
            view.updateView("card");
        }
    }

    /**
     * Non-UI version of the card-required rule. Empty or null mode returns false, the no-card code
     * returns false, and any other mode returns true.
     */
    public static boolean getCardIsMustInput(String mode) {
        if (HRStringUtils.isEmpty(mode)) {
            return false;
        }
        return !AttModeEnum.NO_CARD.getCode().equals(mode);
    }

    /**
     * 工作制时区
     * @param name 字段编号
     * @param model 模型
     */
    public static void setTimeZoneByWs(String name, IDataModel model) {
        // Reacts only to a change of ws. It copies the work schedule's timezoneid into tz only
        // while tz is still empty, so a time zone the user already chose is never overwritten.
        if ("ws".equals(name)) {
            DynamicObject worksch = model.getDataEntity().getDynamicObject("ws");
            DynamicObject timeZone = model.getDataEntity().getDynamicObject("tz");
            if (!HRObjectUtils.isEmpty(worksch) && HRObjectUtils.isEmpty(timeZone)) {
                model.setValue("tz", worksch.getDynamicObject("timezoneid"));
            }
        }
    }

    /**
     * Attaches one shared listener to every plan field named by AttFilePlanEnum signs and skips
     * signs the form lacks. period and ws are not null-checked, so the form must contain both
     * controls.
     */
    public static void addFileEntrySelectListener(IFormView view, BeforeF7SelectListener selectListener) {
        for (AttFilePlanEnum value : AttFilePlanEnum.values()) {
            String sign = value.getSign();
            BasedataEdit planBaseDataEdit = view.getControl(sign);
            if (planBaseDataEdit != null) {
                planBaseDataEdit.addBeforeF7SelectListener(selectListener);
            }
        }
        BasedataEdit periodBaseDataEdit = view.getControl("period");
        periodBaseDataEdit.addBeforeF7SelectListener(selectListener);

        BasedataEdit wsBaseDataEdit = view.getControl("ws");
        wsBaseDataEdit.addBeforeF7SelectListener(selectListener);
    }

    /**
     * For the listed F7 keys the selection list is limited to the chosen attendance-management
     * org. Any other key passes through unchanged.
     */
    public static void setEntryF7QFilter(BeforeF7SelectEvent event, String key, IFormView view, DynamicObject entity) {
        switch (key) {
            case "vp":
            case "tp":
            case "otp":
            case "ex":
            case "ad":
            case "idp":
            case "mhs":
            case "att":
            case "cp":
            case "fm":
            case "qf":
            case "period":
            case "ws":
            case "atttag":
            case "qt":
            case "swshift":
                DynamicObject org = entity.getDynamicObject("org");
                // Without an org there is nothing to filter by, so the user sees an error and the
                // F7 popup is cancelled before it opens.
                if (HRObjectUtils.isEmpty(org)) {
                    view.showErrorNotification(ResManager.loadKDString("请先选择“考勤管理组织”。", "AttFileHelper_0", "wtc-wtp-business", new Object[0]));
                    event.setCancel(true);
                    return;
                }
                // The cast requires the F7 to open a list form. setUseOrgId makes that list show
                // data usable by the org.
                ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
                // 按考勤管理组织过滤
                showParameter.setUseOrgId(org.getLong("id"));
                break;
            default:
                break;
        }
    }

    /**
     * 验证授权数据是否合法(是否跨版本录入业务数据)
     *
     * @param dataEntities 时间历史档案界面的附表数据
     * @param attFileList 档案数据
     * @param type
     * @param ifSchImport
     * @return 验证不通过的信息map
     */
    public static Map<Long, String> checkAttFileVersionAuth(DynamicObject[] dataEntities,
                                                            List<DynamicObject> attFileList, int type, boolean ifSchImport) {

        // Maps a file boid to a message that it failed the version check. An empty map means every
        // record passed, and null or empty dataEntities also return an empty map.
        Map<Long, String> fileBoIdCheckAuthMsg = Maps.newHashMapWithExpectedSize(16);

        if (dataEntities != null && dataEntities.length > 0) {
            Set<Long> fileBoIdSet;
            Map<Long, List<DynamicObject>> boIdEntityMap;

            // Type 0 means the rows are file versions keyed by boid. All their versions are then
            // reloaded with permission checking, and any attFileList passed in is ignored.
            if (type == 0) { // 档案页面
                fileBoIdSet = Arrays.stream(dataEntities).map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
                attFileList = getAttFileByFileBoId(fileBoIdSet, true);
                boIdEntityMap = Arrays.stream(dataEntities).collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
            } else {
                // For schedule rows the caller-supplied file list keeps only entries whose
                // iscurrentversion is false, and the rows are grouped by the boid in their
                // attfileid reference.
                attFileList = attFileList.stream().filter(dy -> !dy.getBoolean("iscurrentversion"))
                    .collect(Collectors.toList());
                fileBoIdSet = Arrays.stream(dataEntities).map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attfileid"))
                    .collect(Collectors.toSet());

                boIdEntityMap = Arrays.stream(dataEntities)
                    .collect(Collectors.groupingBy(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attfileid")));
            }

            // 档案BoId ->档案列表
            Map<Long, List<DynamicObject>> boIdFileListMap =
                attFileList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("boid")));

            // BoId去重遍历
            fileBoIdSet.forEach(fileBoId -> {
                // A boid whose versions were not found (for example all filtered out by the
                // permission check) gets the any-version error message instead of a range check.
                List<DynamicObject> fileList = boIdFileListMap.get(fileBoId);
                if (WTCCollections.isNotEmpty(fileList)) {
                    // 按开始日期升序排序
                    sortAttFileList(fileList, "bsed", false);
                    // One range per version from bsed to bsled. After merging, back-to-back
                    // versions form one range: day 1 to day 10 and day 11 to day 20 become day 1
                    // to day 20.
                    List<MuTableTuple<Date, Date>> dateRangeList =
                        fileList.stream().map(dy -> new MuTableTuple<>(dy.getDate("bsed"), dy.getDate("bsled")))
                            .collect(Collectors.toList());

                    //将排序后的日期范围合并连续区间
                    mergeDateRangeList(dateRangeList);

                    // The map only ever holds the current boid's ranges, so each record below is
                    // checked against its own file's history.
                    Map<Long, List<MuTableTuple<Date, Date>>> fileBoIdDateRangeListMap =
                        Maps.newHashMapWithExpectedSize(boIdFileListMap.size());

                    fileBoIdDateRangeListMap.put(fileBoId, dateRangeList);

                    if (WTCCollections.isNotEmpty(fileBoIdDateRangeListMap)) {
                        // The lookup cannot miss, because fileBoIdSet and boIdEntityMap were built
                        // from the same rows with the same key.
                        boIdEntityMap.get(fileBoId).forEach(dy -> {

                            Tuple<Long, Tuple<Date, Date>> fileBoIdDateRange =
                                getFileBoIdDateRange(type, dy, ifSchImport, boIdFileListMap);

                            // A null range (a schedule page not found in AttFileScheduleEnum) is
                            // skipped. A record fails when no single merged range covers both its
                            // start and its end.
                            if (fileBoIdDateRange != null
                                && !checkIfHaveAuth(fileBoIdDateRangeListMap.get(fileBoIdDateRange.getKey()),
                                    fileBoIdDateRange.getValue().getKey(), fileBoIdDateRange.getValue().getValue())) {
                                setFileVersionCheckErrMsg(fileBoIdCheckAuthMsg, // 不合法的档案BoId->返回非法的日期范围
                                    fileBoIdDateRange.getKey(), fileBoIdDateRange.getValue().getKey(),
                                    fileBoIdDateRange.getValue().getValue());
                            }
                        });
                    }
                } else {
                    // 获取所有历史版本也没有查询到数据
                    setFileCheckErrMsg(fileBoIdCheckAuthMsg, fileBoId);
                }
            });
        }
        // Each boid keeps at most one message, because later failures for the same boid overwrite
        // earlier ones.
        return fileBoIdCheckAuthMsg;
    }

    /**
     * 校验不通过，记录错误信息
     */
    private static void setFileVersionCheckErrMsg(Map<Long, String> fileBoIdCheckAuthMsg, Long fileBoId,
                                                  Date startDate, Date endDate) {

        // Dates are formatted in the system time zone with the user's date format. put replaces
        // any earlier message for the same boid, so the last failing range is the one reported.
        fileBoIdCheckAuthMsg.put(fileBoId,
            AttFileKDString.getNonAttFileVersionDateRangeAuth(new Object[] {
                WTCInteDateUtil.formatDateBySysTzAndUserFmt(startDate),
                WTCInteDateUtil.formatDateBySysTzAndUserFmt(endDate)}));
    }

    /**
     * 获取档案全版本数据也没有查到，记录错误信息
     */
    private static void setFileCheckErrMsg(Map<Long, String> fileBoIdCheckAuthMsg, Long fileBoId) {
        // Used when no version of the file could be loaded at all.
        fileBoIdCheckAuthMsg.put(fileBoId, AttFileKDString.getNonAttFileAnyVersionDateRangeAuth());
    }

    /**
     * @param ifSchImport 排班导入时，开始日期为空的数据取档案的开始日期
     * @return 档案BoId及需校验的日期范围
     */
    private static Tuple<Long, Tuple<Date, Date>> getFileBoIdDateRange(int type, DynamicObject dy,
                                                                       boolean ifSchImport, Map<Long, List<DynamicObject>> boIdFileListMap) {

        // File rows are checked on bsed to bsled. An open end (null bsled) becomes the history
        // service's maximum end date, so it must fall inside an open-ended merged range.
        if (type == 0) {
            return new Tuple<>(dy.getLong("boid"),
                new Tuple<>(dy.getDate("bsed"),
                    dy.getDate("bsled") == null ? WTCHisServiceHelper.getMaxEndDate() : dy.getDate("bsled")));
        }

        // The entity name with any "_dg" suffix removed is looked up as a schedule page id, so the
        // grid variant of a page is checked like the page itself.
        AttFileScheduleEnum attFileScheduleEnum =
            AttFileScheduleEnum.getAttFileScheduleEnumByPageId(dy.getDataEntityType().getName().replace("_dg", ""));

        if (attFileScheduleEnum != null) {
            long fileBoId = WTCDynamicObjectUtils.getBaseDataId(dy, "attfileid");

            if (attFileScheduleEnum.isTimeHis()) {
                // Element 0 is the earliest version, because the caller sorted this list by bsed
                // before calling. The list exists because the caller only gets here when it is
                // non-empty.
                Date fileStartDate = boIdFileListMap.get(fileBoId).get(0).getDate("startdate");

                // Only during schedule import may a row leave bsed empty, and then it is treated
                // as starting on the file's startdate. Elsewhere a null bsed is passed on as is.
                Date scheduleStartDate = (ifSchImport && dy.getDate("bsed") == null) ? fileStartDate : dy.getDate("bsed");

                Date scheduleEndDate = dy.getDate("bsled") == null ? WTCHisServiceHelper.getMaxEndDate() : dy.getDate("bsled");

                return new Tuple<>(fileBoId, new Tuple<>(scheduleStartDate, scheduleEndDate));
            } else {
                // Schedules that are not time-dimension history carry plain startdate and enddate
                // fields instead of bsed and bsled.
                return new Tuple<>(fileBoId, new Tuple<>(dy.getDate("startdate"),
                    dy.getDate("enddate") == null ? WTCHisServiceHelper.getMaxEndDate() : dy.getDate("enddate")));
            }

        }

        // Returning null tells the caller to skip this row.
        return null;
    }

    /**
     * Both bounds are inclusive. Example: ranges day 1 to day 20 and day 30 to day 40 accept day 5
     * to day 20 but reject day 15 to day 32, because no single range holds both ends.
     */
    private static boolean checkIfHaveAuth(List<MuTableTuple<Date, Date>> dateRangeList, Date beginDate, Date endDate) {
        for (MuTableTuple<Date, Date> dateRange : dateRangeList) {
            if (beginDate.getTime() >= dateRange.getKey().getTime()
                && endDate.getTime() <= dateRange.getValue().getTime()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将相邻的日期范围合并
     */
    private static void mergeDateRangeList(List<MuTableTuple<Date, Date>> dateRangeList) {
        if (WTCCollections.isNotEmpty(dateRangeList)) {
            // Walking from the end lets each range absorb an already merged successor. Example:
            // day 1–10, day 11–20, day 21–30. Index 1 absorbs the third to become day 11–30, then
            // index 0 absorbs that to become day 1–30.
            for (int i = dateRangeList.size() - 1; i >= 0; i--) {
                MuTableTuple<Date, Date> dateRange = dateRangeList.get(i);
                // The bound is re-read after each removal. Because i only decreases, i + 1 stays a
                // valid index.
                if (i < dateRangeList.size() - 1) {
                    MuTableTuple<Date, Date> afterDateRange = dateRangeList.get(i + 1);
                    if (WTCDateUtils.addDays(dateRange.getValue(), 1).getTime() == afterDateRange.getKey().getTime()) {
                        dateRangeList.remove(afterDateRange);
                        dateRange.setValue(afterDateRange.getValue());
                    }
                }
            }
        }
    }

    /**
     * 校验开始日期之后是否有业务数据
     *
     * @param dataEntity
     * @return
     */
    public static String callIfHasBusinessData(DynamicObject dataEntity, long attTagId) {

        // 判断是否需要校验业务单据数据
        boolean needCheck = needCheckBillBusinessData(attTagId);
        // Only attendance tags that need bill checks are validated. Every other tag returns an
        // empty string, which callers read as no problem.
        if (!needCheck) {
            return "";
        }

        // The window runs from the file's bsed to the maximum end date, so any business data on or
        // after the stop date counts.
        Date bsed = dataEntity.getDate("bsed");
        Long boId = dataEntity.getLong("boid");
        Map<String, List<DynamicObject>> appearCheckDataMap = AttFileCheckService.getInstance()
            .getStopAttCheckDataMap(Collections.singletonList(boId), false, bsed, WTCHisServiceHelper.getMaxEndDate());
        // Batch leave counts are merged into the leave count, so the message names leave bills
        // once.
        Map<String, Integer> checkMap = getCheckMap(appearCheckDataMap, true);

        if (WTCCollections.isEmpty(checkMap)) {
            return "";
        }

        String businessData = null;
        // The separator between bill labels comes from the resource bundle so it follows the
        // user's language.
        String punctuation = ResManager.loadKDString("、", "AttFileHelper_17", "wtc-wtp-business", new Object[0]);

        // Labels are appended in a fixed order: sign card, leave, business trip, overtime,
        // supplement. Example: counts only for leave and overtime give the leave label, the
        // separator, then the overtime label.
        if (checkMap.containsKey("signCardData") && checkMap.get("signCardData") > 0) {
            businessData = ResManager.loadKDString("原始卡", "AttFileHelper_23", "wtc-wtp-business", new Object[0]);
        }

        if (checkMap.containsKey("vaBillData") && checkMap.get("vaBillData") > 0) {
            String vaStr = ResManager.loadKDString("休假单", "AttFileHelper_14", "wtc-wtp-business", new Object[0]);
            if (WTCStringUtils.isNotEmpty(businessData)) {
                businessData += (punctuation + vaStr);
            } else {
                businessData = vaStr;
            }
        }

        if (checkMap.containsKey("tpBillData") && checkMap.get("tpBillData") > 0) {
            // The business-trip label is built from a placeholder pattern filled with the bill
            // type's display name.
            String btStr = ResManager.loadKDString("{0}单", "AttFileHelper_15", "wtc-wtp-business",
                new Object[] {BillTypeEnum.EVECTIONBILL.getBillName()});
            if (WTCStringUtils.isNotEmpty(businessData)) {
                businessData += (punctuation + btStr);
            } else {
                businessData = btStr;
            }
        }

        if (checkMap.containsKey("otBillData") && checkMap.get("otBillData") > 0) {
            String otStr = ResManager.loadKDString("加班单", "AttFileHelper_16", "wtc-wtp-business", new Object[0]);
            if (WTCStringUtils.isNotEmpty(businessData)) {
                businessData += (punctuation + otStr);
            } else {
                businessData = otStr;
            }
        }

        if (checkMap.containsKey("supBillData") && checkMap.get("supBillData") > 0) {
            String supStr = ResManager.loadKDString("补签单", "AttFileHelper_24", "wtc-wtp-business", new Object[0]);
            if (WTCStringUtils.isNotEmpty(businessData)) {
                businessData += (punctuation + supStr);
            } else {
                businessData = supStr;
            }
        }

        // businessData stays null when every count is zero or absent, and then the method returns
        // an empty string.
        if (WTCStringUtils.isNotEmpty(businessData)) {
            String bsedStr = WTCInteDateUtil.formatDateBySysTzAndUserFmt(bsed);
            return ResManager.loadKDString("该员工自{0}停止考勤后仍存在{1}，导致信息异常。", "AttFileHelper_12", "wtc-wtp-business",
                new Object[] {bsedStr, businessData});
        }
        return "";
    }

    /**
     * 业务类型是否需要校验单据数据
     *
     * @param baseDataId
     * @return
     */
    private static boolean needCheckBillBusinessData(long baseDataId) {
        // 1. 休假类型：所有状态均参与校验
        if (PreDataAttend.PD_LEAVE == baseDataId) {
            // Leave-type tags are always checked, whatever the system parameters say.
            return true;
        }
        // 2. 班次类型：排班【业务单据卡控】参数打开时，才参与校验
        if (PreDataAttend.PD_SHIFT == baseDataId) {
            // Shift-type tags read the app parameter "attfilecheck" of app "wtp" from the cache. A
            // missing parameter falls through to false, and a present one must be a Boolean.
            String attFileCheck = "attfilecheck";
            Object attFileCheckResult = SystemParamQueryUtil.loadAppParameterFromCache(attFileCheck, "wtp");
            if (attFileCheckResult != null) {
                return (boolean)attFileCheckResult;
            }
        }
        // 3. 其他类型：默认无需参与校验
        return false;
    }

    /**
     * 重新设置QFilter的日期范围，bsed条件替换为恒真条件后按起止日期重新构造
     * @param startDateStr
     * @param endDateStr
     * @param iterator
     * @param dateQFilter
     * @param qFilter
     * @return
     */
    public static QFilter resetDateQFilter(String startDateStr, String endDateStr, Iterator<QFilter> iterator,
                                           QFilter dateQFilter, QFilter qFilter) {

        // Both dates stay null until bsed conditions are found. The result is built only if two
        // Date values are found.
        Date startTime = null;
        Date endTime = null;

        // The root filter is added to its nested filters so a bsed condition is found at any
        // level.
        List<QFilter> qFilterList =
            qFilter.getNests(true).stream().map(QFilter.QFilterNest::getFilter).collect(Collectors.toList());
        qFilterList.add(qFilter);

        // The smaller bsed value becomes the start and the larger the end, in either order.
        // Example: bsed <= day 31 then bsed >= day 1 gives start day 1 and end day 31.
        for (QFilter filter : qFilterList) {
            if ("bsed".equals(filter.getProperty())) {
                Object value1 = filter.getValue();
                if (value1 instanceof Date) {
                    Date date = (Date)value1;
                    if (startTime == null) {
                        startTime = (Date)value1;
                    } else {
                        if (startTime.compareTo(date) > 0) {
                            endTime = startTime;
                            startTime = date;
                        } else {
                            endTime = date;
                        }
                    }
                }

                // The bsed condition is rewritten in place to id >= 0, which the doc comment
                // treats as always true. This changes the caller's qFilter even when null is
                // returned.
                filter.__setProperty("id");
                filter.__setCP(">=");
                filter.__setValue(0);
            }
        }

        // With fewer than two Date values nothing is rebuilt and null is returned, though the bsed
        // conditions have already been rewritten.
        if (startTime != null && endTime != null) {
            return WTCHisServiceHelper.getDateQFilter(startTime, endTime, startDateStr, endDateStr);
        }

        return null;
    }

    /**
     * 复制到目标数据
     *
     * @param formObject 源数据
     * @param toObject 目标数据
     * @param isAddNew 是否新增rowdata
     */
    public static void copySaveNotTimeHisModelData(DynamicObject formObject, DynamicObject toObject, String isAddNew) {
        // Copies every property except the history service's ignore keys. Unless isAddNew is
        // exactly "true", the copy's datastatus is cleared and it is marked as the current
        // version.
        HRDynamicObjectUtils.copy(formObject, toObject, WTCHisServiceHelper.getHisIgnoreKeysSet());
        if (!"true".equals(isAddNew)) {
            // 数据状态由copy值变为无
            toObject.set("datastatus", null);
            // 是否当前版本由copy值变为true
            toObject.set("iscurrentversion", Boolean.TRUE);
        }
    }

    /**
     * 按档案BoId查询档案
     *
     * @param fileBoIds 指定档案businessobjectid
     * @param authCheck 是否进行权限卡控
     * @return 考勤档案（wtp_attfilebase）
     */
    public static List<DynamicObject> getAttFileByFileBoId(Set<Long> fileBoIds, boolean authCheck) {
        // Passes a null beCurrent, which the full overload sets to FALSE, selects base properties
        // and applies no exclusion set.
        return getAttFileByFileBoId(fileBoIds, null, authCheck, null, null);
    }

    /**
     * 按档案BoId查询档案
     *
     * @param fileBoIds 指定档案businessobjectid
     * @param notInFileBoIdSet 不包含档案businessobjectid集合
     * @param authCheck 是否进行权限卡控
     * @param baseProperties 档案属性（提高查询效率）
     * @return 考勤档案（wtp_attfilebase）
     */
    public static List<DynamicObject> getAttFileByFileBoId(Set<Long> fileBoIds, Set<Long> notInFileBoIdSet,
                                                           boolean authCheck, String baseProperties, Boolean beCurrent) {
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam(false);
        attFileQueryParam.setSetBoIds(fileBoIds);
        // 不指定beCurrent，默认设为FALSE
        if (beCurrent == null) {
            // Leaving beCurrent null here means FALSE. queryAttListByPersonIdSet instead sets null
            // on the query parameter directly.
            attFileQueryParam.setBeCurrent(Boolean.FALSE);
        } else {
            attFileQueryParam.setBeCurrent(beCurrent);
        }
        // 不指定baseProperties，默认查档案基础属性
        if (WTCStringUtils.isEmpty(baseProperties)) {
            // An empty property string falls back to AttFileQueryParam.baseProperties, so callers
            // only pass properties to narrow the query.
            attFileQueryParam.setProperties(AttFileQueryParam.baseProperties);
        } else {
            attFileQueryParam.setProperties(baseProperties);
        }
        // The exclusion is set only when the set is non-empty. A null or empty set leaves the
        // query unfiltered by excluded boids.
        if (WTCCollections.isNotEmpty(notInFileBoIdSet)) {
            attFileQueryParam.setBoDelSetIds(notInFileBoIdSet);
        }
        attFileQueryParam.setAuthCheck(authCheck);
        return AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam);
    }

    /**
     * 默认条件：所有历史版本档案数据。
     *
     * @param employeeIdSet 员工businessobjectid
     * @return 考勤档案（wtp_attfilebase）
     */
    public static List<DynamicObject> queryAttListByPersonIdSet(Set<Long> employeeIdSet) {
        // Copies the input into a new HashSet, so later changes to the caller's set do not reach
        // the query. A null set throws from the HashSet constructor.
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam();
        attFileQueryParam.setEmpPersonSetIds(new HashSet<>(employeeIdSet));
        // 查全部
        attFileQueryParam.setBeCurrent(null);
        attFileQueryParam.setAuthCheck(Boolean.FALSE);
        return AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam);
    }

    /**
     * 考勤档案按指定字段排序（升序和降序）
     *
     * @param attFileList
     * @param sortBy
     * @param reverse
     */
    public static void sortAttFileList(List<DynamicObject> attFileList, String sortBy, boolean reverse) {
        // Sorts in place by the named date field, ascending unless reverse is true. A null date in
        // any element makes the comparator throw.
        if (reverse) {
            attFileList.sort(Comparator.comparing((DynamicObject dynamicObject) -> dynamicObject.getDate(sortBy)).reversed());
        } else {
            attFileList.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDate(sortBy)));
        }
    }

    /**
     * 排班列表通用默认过滤构造
     * @param isTimeHis
     * @param isShowHisVersion
     * @param listSource listSource.equals("details") 代表了详情页打开
     * @param pageId
     * @param appId
     * @return
     */
    public static List<QFilter> getScheduleCommonQFilter(boolean isTimeHis, Object isShowHisVersion,
                                                         Object listSource, String pageId, String appId) {

        // Same as getScheduleListFilter with isDetailsPage true, with pageId used as the form id
        // for the data-permission rule.
        return getScheduleListFilter(true, isTimeHis, isShowHisVersion, listSource, pageId, appId);
    }

    /**
     * 获取排班列表页和排班关联页filter条件
     */
    public static List<QFilter> getScheduleListFilter(boolean isDetailsPage, boolean isTimeHis,
                                                      Object isShowHisVersion, Object listSource, String fromId, String appId) {
        // Builds a list of filters for schedule lists. The history-version branch returns without
        // the data-permission filter.
        List<QFilter> dateFileters = Lists.newArrayListWithExpectedSize(2);
        // Identity comparison: only the Boolean.TRUE instance, which autoboxing of true yields,
        // selects this branch. A string "true" does not.
        if (Boolean.TRUE == isShowHisVersion) {
            dateFileters.add(new QFilter("iscurrentversion", "=", "0"));
        } else {
            // Time-dimension history rows take iscurrentversion false. In the details view they
            // are further limited to rows the history service treats as valid.
            if (isTimeHis) {
                dateFileters.add(new QFilter("iscurrentversion", "=", Boolean.FALSE));
                if ("details".equals(listSource)) {
                    // 详情页只取数据状态有效的数据
                    dateFileters.add(WTCHisServiceHelper.dataStatusValidQFilter());
                }
            } else {
                // Other schedules take the current version with datastatus 1. The list page and
                // the details page (isDetailsPage) also require busistatus 1.
                dateFileters.add(new QFilter("iscurrentversion", "=", Boolean.TRUE));// true(当前版本)
                dateFileters.add(new QFilter("datastatus", "=", "1"));
                if (isDetailsPage) { // 详情页过滤有效数据

                    dateFileters.add(new QFilter("busistatus", "=", "1"));
                }
            }
            // 数据权限过滤（档案群组权限项：权限卡控范围）
            QFilter dataPermisQFilter = HRAuthService.getInstance().getDataRule(RequestContext.get().getCurrUserId(),
                appId, fromId, "47150e89000000ac", Collections.emptyMap());
            // Data permission uses HRAuthService's rule for the current user, app, form and the
            // fixed permission item id string. A null rule means no restriction is added.
            if (dataPermisQFilter != null) {
                dateFileters.add(dataPermisQFilter);
            }
        }
        return dateFileters;
    }

    /**
     * 保证卡号不重复，卡号为空时跳过重复性校验
     * @param entityDyList 考勤档案或者档案排班数据，保存方法验证
     * @param cardCheckErrMap 重复或者其他错误信息
     * @param entityIsFile {@code true} 参数对象为考勤档案（取boid） —— {@code false} 参数对象为档案关联数据（取attfileid）
     * @param isAdd 是否是新增保存
     */
    public static void checkCard(List<DynamicObject> entityDyList, Map<String, String> cardCheckErrMap,
                                 boolean entityIsFile, boolean isAdd) {
        // A null or empty list returns at once and leaves cardCheckErrMap untouched.
        if (CollectionUtils.isEmpty(entityDyList)) {
            return;
        }

        // 需要判断考勤卡是否重复的参数
        int size = entityDyList.size();
        // cardSet and cardIndexMap are filled by checkCardHelper. cardIndexMap maps a card to the
        // row index, as a string, of its latest occurrence.
        Set<String> cardSet = Sets.newHashSetWithExpectedSize(size);
        Map<String, Long> paramCard = Maps.newHashMapWithExpectedSize(size);
        // 记录考勤卡是否必填，无卡考勤方式时为false
        Map<String, Boolean> cardMustInput = Maps.newHashMapWithExpectedSize(size);
        Map<String, String> cardIndexMap = Maps.newHashMapWithExpectedSize(size);
        Map<String, Long> cardPersonIndexIdMap = Maps.newHashMapWithExpectedSize(size);

        // Only entities with a person property feed the card-to-personindexid map, keeping the
        // first row per card. Without it the map stays empty, and stored duplicates are then
        // compared using only the file's own person.
        Object person = entityDyList.get(0).getDataEntityType().getProperties().get("person");
        if (person != null) {
            cardPersonIndexIdMap = entityDyList.stream().filter(dy -> WTCStringUtils.isNotEmpty(dy.getString("card")))
                    .collect(Collectors.toMap(info -> info.getString("card"), info -> info.getLong("person.personindexid"), (n1, n2) -> n1));
        }

        // 整理参数,并校验考勤卡号是否重复
        checkCardHelper(entityDyList, cardSet, entityIsFile, paramCard, cardMustInput, cardIndexMap, cardCheckErrMap);
        // Runs second, after the in-batch check, and adds errors for format problems and clashes
        // with stored cards under the same row-index keys.
        checkCard(cardPersonIndexIdMap, paramCard, cardMustInput, isAdd, cardIndexMap, cardCheckErrMap);
    }

    private static void checkCardHelper(List<DynamicObject> entityDyList, Set<String> cardSet,
                                        boolean entityIsFile, Map<String, Long> paramCard, Map<String, Boolean> cardMustInput,
                                        Map<String, String> cardIndexMap, Map<String, String> cardCheckErrMap) {

        DynamicObject entityDy;
        String card;

        // Indexes start at 0 in list order, and these index strings are the keys written to
        // cardCheckErrMap.
        for (int i = 0; i < entityDyList.size(); i++) {
            entityDy = entityDyList.get(i);
            // Rows whose type equals the VCFILE file type are skipped entirely: their cards are
            // neither validated nor collected.
            if (entityDy.getDataEntityType().getProperties().containsKey("type")) {
                if (FileTypeEnum.VCFILE.getFileType().equals(entityDy.getString("type"))) {
                    continue;
                }
            }
            card = entityDy.getString("card");
            // Empty cards are skipped, which gives the rule that an empty card is never treated as
            // a duplicate.
            if (!HRStringUtils.isNotEmpty(card)) {
                continue;
            }
            // 1.保证卡号不重复
            if (cardSet.contains(card)) {
                // The error goes to the earlier occurrence's index before that index is
                // overwritten. Example: card A on rows 0, 2 and 5 gives errors on "0" and "2", and
                // row 5 is not flagged by this step.
                cardCheckErrMap.put(cardIndexMap.get(card),
                    ResManager.loadKDString("请核对您填写的考勤卡号，与其他考勤人员的数据存在重复。", "AttFileHelper_18",
                        "wtc-wtp-business", new Object[0]));
            }
            cardIndexMap.put(card, String.valueOf(i));
            cardSet.add(card);

            long value;
            // Files are identified by boid and schedule rows by the id of their attfileid
            // reference. This id is later compared with stored schedules.
            if (entityIsFile) {
                value = entityDy.getLong("boid");
            } else {
                value = entityDy.getLong("attfileid.id");
            }
            // For a repeated card the last row's file id wins.
            paramCard.put(card, value);
            List<String> propertiesList =
                entityDy.getDataEntityType().getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
            // Without a mode property the must-input flag is null, and
            // DataBaseValidatorService.checkCard receives null for that card.
            if (propertiesList.contains("mode")) {
                cardMustInput.put(card, getCardIsMustInput(entityDy.getString("mode")));
            } else {
                cardMustInput.put(card, null);
            }
        }
    }

    /**
     * 获取当前界面上记录的卡号是否重复的校验结果
     * @param cardPersonIndexIdMap 界面中录入人员分录的数据PersonindexId
     * @param paramCard 需要校验的数据中的 考勤卡号-考勤档案boId
     * @param cardMustInput 考勤卡号是否必输
     * @param isAdd 是否是新增
     *
     * @return String empty代表没有重复
     */
    public static String checkCardPage(Map<String, Long> cardPersonIndexIdMap,
                                       Map<String, Long> paramCard,
                                       Map<String, Boolean> cardMustInput,
                                       boolean isAdd) {
        // Passing no index or error maps makes checkCard return the first message it finds instead
        // of collecting per-row errors.
        return checkCard(cardPersonIndexIdMap, paramCard, cardMustInput, isAdd, null, null);
    }

    /**
     * 获取当前界面上记录的卡号是否重复的校验结果
     * @param cardPersonIndexIdMap 界面中录入人员分录的数据PersonindexId
     * @param paramCard 需要校验的数据中的 考勤卡号-考勤档案boId
     * @param cardMustInput 考勤卡号是否必输
     * @param isAdd 是否是新增
     * @return 重复或者其他错误信息
     */
    public static String checkCard(Map<String, Long> cardPersonIndexIdMap,
                                   Map<String, Long> paramCard,
                                   Map<String, Boolean> cardMustInput,
                                   boolean isAdd,
                                   Map<String, String> cardIndexMap, Map<String, String> cardCheckErrMap) {
        // Format validation per card. With both maps present every failure is recorded and the
        // loop goes on, otherwise the first failure message is returned at once and stored data is
        // never queried.
        for (String cardStr : paramCard.keySet()) {
            String msg = DataBaseValidatorService.checkCard(cardStr, cardMustInput.get(cardStr));
            if (HRStringUtils.isNotEmpty(msg)) {
                if(cardIndexMap!=null && cardCheckErrMap!=null) {
                    cardCheckErrMap.put(cardIndexMap.get(cardStr), msg);
                }else {
                    return msg;
                }
            }
        }

        // 2.保证界面上录入的卡号不与存量的卡号重复
        String errMsg = ResManager.loadKDString("请核对您填写的考勤卡号，与其他考勤人员的数据存在重复。", "AttFileHelper_18",
            "wtc-wtp-business", new Object[0]);
        // Loads only the needed fields of card schedule rows whose card is one of the entered
        // cards. This is the stored data that duplicates are checked against.
        AttFileScheduleQueryParam attFileScheduleQueryParam = new AttFileScheduleQueryParam();
        attFileScheduleQueryParam.setLoad(false);
        attFileScheduleQueryParam.setqFilter(new QFilter("card", "in", paramCard.keySet()));
        Map<Long, List<DynamicObject>> longListMap =
            AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleEnum.CARD, attFileScheduleQueryParam);
        // No stored card schedules means no clash, and an empty string is returned.
        if (CollectionUtils.isEmpty(longListMap)) {
            return "";
        }
        // The files to load are those behind stored card schedules plus the entered rows' own
        // files. Zero ids are left out of the query.
        Set<Long> fileBoIdList =
                longListMap.values().stream().flatMap(dy -> dy.stream().map(dy2 -> dy2.getLong("attfileid"))).collect(Collectors.toSet());
        Set<Long> currentSet =
            paramCard.values().stream().filter(dy -> dy != 0L).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(currentSet)) {
            fileBoIdList.addAll(currentSet);
        }
        // 考勤卡号对应的所有档案的考勤卡排班数据
        Map<String, List<DynamicObject>> cardAndScheduleDyMap = longListMap.values().stream()
                .flatMap(Collection::stream).collect(Collectors.toList())
                .stream()
                .collect(Collectors.groupingBy(file -> file.getString("CARD")));

        // 考勤卡号涉及的所有档案
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam(false);
        // Loads only the current version of each file, with its attendance person, id and
        // person.personindexid, which checkIfRepeat compares.
        attFileQueryParam.setBeCurrent(true);// 查询当前版本档案数据
        attFileQueryParam.setSetBoIds(fileBoIdList);
        attFileQueryParam.setProperties(
                WTCStringUtils.joinStr("attperson.id", ",", "id", ",", "person.personindexid"));
        List<DynamicObject> files = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam);
        if (CollectionUtils.isEmpty(files)) {
            return "";
        }
        // On a clash in collecting mode, every batch row whose card appears in any stored schedule
        // row is flagged. The same message is also returned in both modes.
        if (checkIfRepeat(cardPersonIndexIdMap, files, paramCard, cardAndScheduleDyMap)) {
            if(cardIndexMap!=null && cardCheckErrMap!=null) {
                longListMap.forEach((key, value) -> value.forEach(dy->{
                    if (dy != null) {
                        String indexStr = cardIndexMap.get(dy.get("card"));
                        if (WTCStringUtils.isNotEmpty(indexStr)) {
                            cardCheckErrMap.put(indexStr, errMsg);
                        }
                    }
                }));
            }

            return errMsg;
        }

        return "";
    }

    /**
     * Returns true as soon as any entered card is found in a stored schedule whose file belongs to
     * a different person index id. One person reusing their own card on another file is allowed.
     */
    private static boolean checkIfRepeat(Map<String, Long> cardPersonIndexIdMap, List<DynamicObject> files,
                                         Map<String, Long> paramCard, Map<String, List<DynamicObject>> cardAndScheduleDyMap) {
        // Keyed by the loaded files' id. For a duplicate key the first value is kept.
        Map<Long, Long> fileBoIdAndPersonIndexIdMap =
                files.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("person.personindexid"), (o1, o2) -> o1));
        for (Map.Entry<String, Long> entries : paramCard.entrySet()) {
            Long fileBoId = entries.getValue();
            String cardStr = entries.getKey();
            List<DynamicObject> scheduleDyList = cardAndScheduleDyMap.get(cardStr);

            // The entered card's owner is taken from its stored file. A file not found there (such
            // as one not yet saved) falls back to the person from the page rows.
            Long currentDataBasePersonIndexId = fileBoIdAndPersonIndexIdMap.get(fileBoId);
            if (currentDataBasePersonIndexId == null) {
                currentDataBasePersonIndexId = cardPersonIndexIdMap.get(cardStr);
            }

            // Cards with no stored schedule cannot clash and are skipped.
            boolean checkFlag = (HRStringUtils.isEmpty(cardStr)) || CollectionUtils.isEmpty(scheduleDyList);
            if (checkFlag) continue;
            for (DynamicObject scheduleDy : scheduleDyList) {
                long attFileBoId = scheduleDy.getLong("attfileid");
                // Stored schedules whose file was not loaded as a current version are ignored.
                // Example: card A entered for person 7 with a stored schedule on a file of person
                // 9 returns true.
                Long attPersonIndexId = fileBoIdAndPersonIndexIdMap.get(attFileBoId);
                if (attPersonIndexId != null) {
                    if (!Objects.equals(currentDataBasePersonIndexId, attPersonIndexId)) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * personId + date,用户日期批量查询使用
     */
    public static String getPersonDateFileKey(DynamicObject file, Date date) {
        // Builds the batch lookup key from person_id followed directly by the yyyy-MM-dd date,
        // with no separator. Example: person 123 gives "123" plus the ten-character date.
        String dateString = HRDateTimeUtils.format(date, "yyyy-MM-dd");
        Long personId = file.getLong("person_id");
        return personId + dateString;
    }

    /**
     * 根据时间范围返回每一天的日期
     *
     * @param startDate
     * @param endDate 返回值的每一天，都包含startDate和endDate这两个日期分别归零时的值。
     */
    public static List<Date> getDateListByDateRange(Date startDate, Date endDate) {
        // Both ends are cut to midnight first, so times of day do not change the result.
        startDate = WTCDateUtils.getZeroDate(startDate);
        endDate = WTCDateUtils.getZeroDate(endDate);
        // Same day returns a one-element list from Collections.singletonList, which cannot be
        // modified.
        if (startDate.equals(endDate)) {
            return Collections.singletonList(startDate);
        }
        List<Date> dateList = Lists.newArrayListWithExpectedSize(16);
        Date date = startDate;
        // End before start returns null rather than an empty list. Otherwise both ends are
        // included: start day 1 at 15:00 and end day 3 at 08:00 give day 1, day 2 and day 3 at
        // midnight.
        if (endDate.after(startDate)) {
            while (true) {
                dateList.add(date);
                if (!date.before(endDate)) {
                    break;
                }
                date = HRDateTimeUtils.addDay(date, 1L);
            }
        } else {
            return null;
        }
        return dateList;
    }

    /**
     * 档案F7添加组织过滤条件
     * @param qFilters
     * @param formShowParameter f7弹窗的formShowParameter
     * @param parentView 档案页面 的formView
     */
    public static void addOrgQFilter(List<QFilter> qFilters, FormShowParameter formShowParameter, IFormView parentView) {
        // 优先使用customParams中传入的应用和表单
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Custom parameters take priority, and both must be present. If either is missing, the
        // parent view's entity decides.
        Object fileF7AppId = customParams.get("fileF7AppId");
        Object fileF7FormId = customParams.get("fileF7FormId");


        if (fileF7AppId != null && fileF7FormId != null) {
            // getAttFileF7OrgFilter returns null when the user may see every org or has none, and
            // that value is added to the list as is.
            qFilters.add(getAttFileF7OrgFilter(String.valueOf(fileF7AppId), String.valueOf(fileF7FormId)));
        } else {
            // Fallback when custom parameters are missing: an org filter is added only if the
            // parent view's entity declares a main org property.
            MainEntityType dataEntityType = null;
            if (parentView != null) {
                dataEntityType = MetadataServiceHelper.getDataEntityType(parentView.getEntityId());
            }
            if (dataEntityType != null && HRStringUtils.isNotEmpty(dataEntityType.getMainOrg())) {
                // parentView is not null here, because dataEntityType can only be non-null when
                // parentView was supplied.
                qFilters.add(getAttFileF7OrgFilter(parentView.getFormShowParameter().getAppId(), parentView.getEntityId()));
            }
        }
    }

    public static QFilter getAttFileF7OrgFilter(String appId, String formId) {
        // Uses the fixed permission item id string with the current user, app and form to fetch
        // permitted orgs.
        String permItemId = "47150e89000000ac";
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                appId, formId, permItemId);
        // A filter is returned only for partial org permission. Full permission and an empty
        // permitted list both return null, so no org restriction is added.
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().isEmpty()) {
            return new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs());
        }
        return null;
    }

    /**
     * 排班页面权限过滤构造，基础资料档案过滤使用
     * @param formId 当前页面formId
     * @return
     */
    public static QFilter[] getAuthQFilter(String formId) {

        // Slot 0 holds the data-permission rule and slot 1 the org restriction. Either may be
        // null, so callers must skip null slots.
        QFilter[] qFilters = new QFilter[2];

        String permItemId = "47150e89000000ac";
        long userId = RequestContext.get().getCurrUserId();
        String entityNum;
        String appId;

        // The leave-group page is checked against the leave file page in app "wtabm". Every other
        // form id uses the attendance file page in "wtam".
        entityNum = isVaFileGroup(formId) ? FileGroupEnum.VA.getFilePageId() : FileGroupEnum.ATT.getFilePageId();
        appId = isVaFileGroup(formId) ? "wtabm" : "wtam";

        // The app id string is resolved to the app's id through AppMetadataCache before the rule
        // is fetched.
        QFilter permQFilter = WTCPermUtils.getDataRule(userId, AppMetadataCache.getAppInfo(appId).getId(),
                entityNum, permItemId, new HashMap<>(1));
        // The rule is written for the file entity. Prefixing every property, including nested
        // ones, with "attfilevid." applies it to schedule rows through their file reference.
        // Example: "org" becomes "attfilevid.org".
        if (permQFilter != null) {
            // 添加alias
            String property = permQFilter.getProperty();
            permQFilter.__setProperty(WTCStringUtils.joinOnDot( "attfilevid", property));
            List<QFilter.QFilterNest> nests = permQFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                nest.getFilter().__setProperty(WTCStringUtils.joinOnDot( "attfilevid", nest.getFilter().getProperty()));
            }
        }
        qFilters[0] = permQFilter;

        // 考勤管理 或者 休假管理 组织权限过滤
        HasPermOrgResult allPermOrgs = WTCPermUtils.getAllPermOrgs(appId, entityNum);
        // Same partial-permission rule as getAttFileF7OrgFilter, applied through the attfilevid
        // reference.
        if (allPermOrgs != null && !allPermOrgs.hasAllOrgPerm() && !allPermOrgs.getHasPermOrgs().isEmpty()) {
            qFilters[1] = new QFilter("attfilevid.org", "in", allPermOrgs.getHasPermOrgs());
        }
        return qFilters;
    }

    private static boolean isVaFileGroup(String formId) {
        return FileGroupEnum.VA.getPageId().equals(formId);
    }

    /**
     * 设置各排班页面提交时使用的操作
     * @param submitOPs 页面标识与操作的映射，直接在原基础上put
     * @param scheduleStr 页面标识后缀
     */
    public static void resetSubmitOPs(Map<String, String> submitOPs, String scheduleStr) {
        // Each schedule page id plus the suffix maps to "save" for time-dimension history pages
        // and "saverule" otherwise. Existing entries for those keys are overwritten.
        AttFileScheduleEnum[] values = AttFileScheduleEnum.values();
        for (AttFileScheduleEnum value : values) {
            String opStr = value.isTimeHis() ? "save" : "saverule";
            submitOPs.put(value.getPageId() + scheduleStr, opStr);
        }
    }

    /**
     * 排班数据导入时，按档案编号补充档案所属组织
     *
     * @param billDatas 导入数据
     */
    public static void resetImportOpAndScheduleOrgID(List<ImportBillData> billDatas) {
        // Works on import batches whose main entity, with any "_dg" suffix removed, is a schedule
        // page. Other batches are left untouched.
        List<String> allPageId = AttFileScheduleEnum.getAllPageId();

        // 导入排班实体类型为schedule
        List<ImportBillData> scheduleImportDataList = billDatas.stream()
            .filter(importBillData1 -> allPageId.contains(importBillData1.getMainEntityId().replace("_dg", "")))
            .collect(Collectors.toList());
        // 没有排班数据直接跳过
        if (scheduleImportDataList.size() == 0) {
            // Nothing to fill, so no file query is made.
            return;
        }
        // 收集schedule所有的attFileNumber
        Set<String> attFileNumbers =
            scheduleImportDataList.stream().flatMap(importBillData1 -> importBillData1.getData().values().stream())
                .filter(value1 -> ((JSONObject)value1).containsKey("attfileid"))
                .map(value1 -> String.valueOf(((JSONObject)((JSONObject)value1).get("attfileid")).get("number")))
                .collect(Collectors.toSet());

        // 获取所有的attFileNumber的org信息
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam(false);
        // Looks up the current version of each referenced file number. Only usable statuses "0"
        // and "-1" qualify, and only the number and org number are loaded.
        attFileQueryParam.setBeCurrent(true);
        attFileQueryParam.setSetFileNumber(attFileNumbers);
        attFileQueryParam.setUsableStatus(Sets.newHashSet("0", "-1"));
        attFileQueryParam.setProperties("number, org.number");
        List<DynamicObject> attFileDyList = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam);

        // 获取attFileNumber与org之间的映射关系
        Map<String, String> attFileOrgMap =
            attFileDyList.stream().collect(Collectors.toMap(attFileDy -> attFileDy.getString("number"),
                attFileDy -> attFileDy.getString("org.number"), (a, b) -> a));

        // Only schedule batches are rewritten. Each row value must be a JSONObject, otherwise the
        // casts throw.
        for (ImportBillData importBillData : billDatas) {
            if (!scheduleImportDataList.contains(importBillData)) {
                continue;
            }
            Collection<Object> values = importBillData.getData().values();
            for (Object value : values) {
                // A row whose file number is found gets an org object holding that number. Rows
                // whose file is not found keep their existing org.
                if (((JSONObject)value).containsKey("attfileid")) {
                    String attFileNumber =
                        String.valueOf(((JSONObject)((JSONObject)value).get("attfileid")).get("number"));
                    String orgNumber = attFileOrgMap.get(attFileNumber);
                    if (HRStringUtils.isNotEmpty(orgNumber)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("number", orgNumber);
                        ((JSONObject)value).put("org", jsonObject);
                    }
                }
            }
        }
    }

    /**
     * 排班数据导出时去除org字段，并且对所有的后续列开始列加2
     *
     * @param headerWriterFormats 导出所有信息
     * @param replaceStr 实体名称中需要去除的后缀
     */
    public static void resetExportFields(List<ExportHeaderWriterFormat> headerWriterFormats, String replaceStr) {
        // Applies only to headers of schedule entities, after the given suffix is removed from the
        // entity name.
        List<String> allPageId = AttFileScheduleEnum.getAllPageId();
        headerWriterFormats.forEach(x -> {
            if (!allPageId.contains(x.getEnityName().replace(replaceStr, ""))) {
                return;
            }
            // org is removed from both properties and fields, and each following header's start
            // column is moved by two, as the doc comment states.
            x.getProperties().remove("org");
            x.getFields().remove("org");
            if (kd.bos.util.CollectionUtils.isNotEmpty(x.getNext())) {
                x.getNext().forEach(n -> n.setStartColNumber(n.getStartColNumber() + 2));
            }
        });
    }

    /**
     * 对基础数据进行过滤，提取审核通过且启用状态的数据
     * @param dyArray
     * @return 审核通过且启用状态的数据
     */
    public static DynamicObject[] filterAuditedBaseData(DynamicObject[] dyArray) {
        // Keeps items whose status is "C" and whose enable is "1". An entity lacking either
        // property passes that test, so types without these fields are always kept.
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject dy : dyArray) {
            DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();
            if ((!properties.containsKey("status") || "C".equals(dy.getString("status")))
                && (!properties.containsKey("enable") || "1".equals(dy.getString("enable")))) {
                list.add(dy);
            }
        }
        return list.toArray(new DynamicObject[] {});
    }

    /**
     * 获取查询员工信息所用的部门id，员工编号，岗位id
     *
     * @param queryList 入参
     * @param data 档案数据
     */
    public static void getDepQueryParamList(List<Map<String, Object>> queryList, DynamicObject data) {
        // Only values actually present go into the map: blank person number and zero ids are left
        // out. The map is appended even when empty.
        Map<String, Object> queryObject = Maps.newHashMapWithExpectedSize(3);
        String personNum = data.getString("person.number");
        if (WTCStringUtils.isNotEmpty(personNum)) {
            queryObject.put("number", personNum);
        }
        Long adminOrg = data.getLong("adminorg_id");
        if (!adminOrg.equals(0L)) {
            queryObject.put("adminorg", adminOrg);
        }
        Long positionId = data.getLong("position_id");
        if (!positionId.equals(0L)) {
            queryObject.put("position", positionId);
        }
        queryList.add(queryObject);
    }

    /**
     * 校验档案是否已废弃
     *
     * @param attFileId 档案
     * @return
     */
    public static String checkAttFileIsDiscard(Long attFileId) {
        // Looks up the version by id among usable statuses "0" and "-1". Only "-1" gives the
        // discarded message, and a missing file gives an empty string.
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam(false);
        attFileQueryParam.setUsableStatus(Sets.newHashSet("0", "-1"));
        attFileQueryParam.setProperties("usablestatus");
        attFileQueryParam.setqFilter(new QFilter("id", "=", attFileId));

        DynamicObject dy = AttFileQueryServiceImpl.getInstance().queryOneAttFiles(attFileQueryParam);
        if (dy != null && ("-1".equals(dy.get("usablestatus")))) {
            return ResManager.loadKDString("档案已废弃，无法操作。", "AttFileHelper_19", "wtc-wtp-business", new Object[0]);
        }

        return "";
    }

    /**
     * 校验页面对应档案是否已废弃
     *
     * @param view 档案页面
     * @return
     */
    public static String checkIsDiscard(IFormView view) {
        // A null view or a missing boid parameter returns an empty string.
        if (view == null) {
            return "";
        }
        Object boId = view.getFormShowParameter().getCustomParams().get("boid");

        if (boId != null) {
            // The boid parameter is parsed through its string form, so a non-numeric value throws
            // NumberFormatException. It is passed as the id checked by checkAttFileIsDiscard.
            return AttFileHelper.checkAttFileIsDiscard(Long.valueOf(String.valueOf(boId)));
        }

        return "";
    }

    /**
     * 新增的时间维历史排班数据，生效日期取档案开始日期至最大结束日期
     *
     * @param objects 页面数据
     */
    public static void resetBaseScheduleDate(Object[] objects) {
        // Picks new rows only: DynamicObjects of time-dimension history schedule pages whose boid
        // is still 0.
        List<Object> dys = Arrays.stream(objects).filter(object1 -> object1 instanceof DynamicObject)
                .filter(dy -> AttFileScheduleEnum.getIsTimeHisByPageId(((DynamicObject) dy).getDataEntityType().getName().replace("_dg", "")))
                .filter(dy -> ((DynamicObject) dy).getLong("boid") == 0L).collect(Collectors.toList());
        if (dys.size() == 0) {
            return;
        }
        // An empty map means none of the referenced files has a current version, and the rows are
        // left unchanged.
        Map<Long, DynamicObject> attFileMap = getAttFileDate(dys);
        if (attFileMap.size() == 0) {
            return;
        }
        // Each new row starts on its file's startdate and runs to the maximum end date. The file
        // is found through the boid in the row's attfileid reference.
        for (Object object : objects) {
            if (dys.contains(object)) {
                DynamicObject dy = (DynamicObject)object;
                DynamicObject attFileDy = attFileMap.get(WTCDynamicObjectUtils.getBaseDataId(dy, "attfileid"));
                dy.set("bsed", attFileDy.getDate("startdate"));
                dy.set("bsled", WTCDateUtils.getMaxEndDate());
            }
        }
    }

    /**
     * Loads boid, startdate and enddate of the current version for each referenced file, keyed by
     * boid, keeping the first row on a duplicate.
     */
    private static Map<Long, DynamicObject> getAttFileDate(List<Object> dys) {
        Set<Long> attFileIdSet =
            dys.stream().map(dy -> WTCDynamicObjectUtils.getBaseDataId((DynamicObject)dy, "attfileid")).collect(Collectors.toSet());
        AttFileQueryParam queryParam = new AttFileQueryParam(false);
        queryParam.setProperties("boid, startdate, enddate");
        queryParam.setSetBoIds(attFileIdSet);
        queryParam.setBeCurrent(true);
        List<DynamicObject> attFileDys = AttFileQueryServiceImpl.getInstance().queryAttFiles(queryParam);
        return attFileDys.stream().collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy, (a, b) -> a));
    }

    /**
     * 组装废弃返回内容
     *
     * @param fileBoIds
     * @return 返回固定格式，文本返回为空
     */
    public static Map<String, Map<Long, String>> processingDiscardReturnResults(List<Long> fileBoIds) {
        // Result shape is {"success": {boid: ""}}. A repeated boid collapses into one entry.
        Map<Long, String> map = Maps.newHashMapWithExpectedSize(fileBoIds.size());
        for (Long fileBoId : fileBoIds) {
            map.put(fileBoId, "");
        }
        Map<String, Map<Long, String>> resultMap = Maps.newHashMapWithExpectedSize(1);
        resultMap.put("success", map);
        return resultMap;
    }

    /**
     * 查询档案所有版本的修订记录
     *
     * @param attFileId 考勤档案ID
     */
    public static HrApiResponse<List<HisReviseRecordReturnParamBo>> obtainReviseRecordByBoId(Long attFileId) {
        // 查询档案全量版本数据（所有数据状态）
        AttFileQueryParam param = new AttFileQueryParam(false);
        // Queries versions in every listed history status, not only the current one, so all revise
        // records are covered.
        param.setProperties("id,boid");
        param.setBoId(attFileId);
        HashSet<String> set = Sets.newHashSet("-3", "-2", "-1", "0", "1", "2");
        param.setHisStatus(set);
        param.setBeCurrent(false);
        List<DynamicObject> dynamicObjectList = AttFileQueryServiceImpl.getInstance().queryAttFiles(param);
        // No versions returns null, not an empty response, so callers must check for null.
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return null;
        }

        // 获取档案全量版本的所有版本ID（即主键）
        List<Long> fvIds = dynamicObjectList.stream().mapToLong(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "id")).boxed().collect(Collectors.toList());

        // Passes the boid and every version id to the history service for entity
        // "wtp_attfilebase".
        return WTCHisServiceHelper.getReviseRecord("wtp_attfilebase", attFileId, fvIds);
    }

    /**
     * 废弃提示（前端处理）
     *
     * @param dataEntities 基础档案
     * @param boIdList 基础档案的唯一id
     * @param plugin 监听的界面
     * @param rollbackId 协同撤回类型
     */
    public static void genShowDiscardConfirmPageByBusinessData(List<DynamicObject> dataEntities,
        Map<Long, List<String>> resultMsgMap, List<Long> boIdList, IFormPlugin plugin, IFormView view, long rollbackId) {
        // Same as the newer method with an empty top-tips map.
        genShowDiscardConfirmPageByBusinessDataNew(dataEntities, resultMsgMap, boIdList, plugin, view, rollbackId, new HashMap<>());
    }

    /**
     * 废弃提示（前端处理）--新增顶部文字提示
     *
     * @param dataEntities 基础档案
     * @param boIdList 基础档案的唯一id
     * @param plugin 监听的界面
     * @param rollbackId 协同撤回类型
     */
    public static void genShowDiscardConfirmPageByBusinessDataNew(List<DynamicObject> dataEntities,
                                                          Map<Long, List<String>> resultMsgMap, List<Long> boIdList, IFormPlugin plugin,
                                                          IFormView view, long rollbackId, Map<Long, List<String>> topTipsMap) {
        // Starts with the simple confirm form id. The modal form id replaces it when any business
        // data, warning or top tip is found.
        String formId = "wtp_discardconfirms";
        Map<String, Integer> checkDataMap = Maps.newHashMapWithExpectedSize(16);
        // On quit rollback no business data is collected, and checkDataMap stays empty.
        if (!CoordinationHelper.getInstance().actionTypeIsQuitRollback(rollbackId)) {
            // 非离职撤回时，检查档案关联的业务数据
            Map<String, List<DynamicObject>> checkDataMapBill = AttFileCheckService.getInstance().getCheckDataMap(boIdList);
            // Batch leave is kept separate from leave here, so the dialog lists it as its own row.
            checkDataMap = getCheckMap(checkDataMapBill, false);

            // 已推送的考勤数据
            Map<Long, List<DynamicObject>> attPushData =
                (Map<Long, List<DynamicObject>>)WTCServiceHelper.invokeBizService("wtc", "wtis", "IPayAttDataService", "queryPushData",
                    new Object[] {boIdList, "id", null});
            // Pushed attendance data, fetched through the wtis service, counts as business data as
            // a single total across all files.
            if (WTCCollections.isNotEmpty(attPushData)) {
                List<DynamicObject> collect = attPushData.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
                checkDataMap.put("attPushData", collect.size());
            }

            // nodata only ever turns false, so once any positive count is seen the modal form id
            // stays chosen for the rest of the loop.
            if (!CollectionUtils.isEmpty(checkDataMap)) {
                boolean nodata = true;
                for (Map.Entry<String, Integer> entry : checkDataMap.entrySet()) {
                    if (entry.getValue() != null && entry.getValue().intValue() > 0) {
                        nodata = false;
                    }
                    formId = nodata ? "wtp_discardconfirms" : "wtp_discardconfirmm";
                }
            }
            //还有其他业务的提示也展示强卡控模式
            if (WTCCollections.isNotEmpty(resultMsgMap.get(boIdList.get(0)))
                || WTCCollections.isNotEmpty(topTipsMap.get(boIdList.get(0)))) {
                // Only the first boid's warnings and top tips are consulted. Either one forces the
                // modal form.
                formId = "wtp_discardconfirmm";
            }
        }
        // The plain confirm box is used only when nothing forces the modal form and this is not a
        // quit rollback. Quit rollback always opens the modal form.
        if (!"wtp_discardconfirmm".equals(formId) && !CoordinationHelper.getInstance().actionTypeIsQuitRollback(rollbackId)) {
            // 无业务数据且无提示信息时走确认框提醒
            AtomicReference<String> personName = new AtomicReference<>("");
            // AtomicReference lets the lambda below assign the first entity's name and number.
            AtomicReference<String> number = new AtomicReference<>("");
            WTCCollectionIndexUtil.getEleFromList(dataEntities, 0).ifPresent(ele -> {
                personName.set(ele.getString("person.name"));
                number.set(ele.getString("number"));
            });
            String text = "";
            // Onboarding rollback lists the numbers of all current files of the first entity's
            // attendance person. If there are none, text stays empty.
            if (CoordinationHelper.getInstance().actionTypeIsOnbrdRollback(rollbackId)) {
                Long attPersonId = dataEntities.stream().map(dataEntity -> dataEntity.getLong("attperson.id")).findFirst().orElse(null);
                if (attPersonId != null) {
                    // 按考勤人员查询其当前版本档案
                    AttFileQueryParam queryParam = new AttFileQueryParam(false);
                    queryParam.setBeCurrent(true);
                    queryParam.setProperties("number");
                    queryParam.setPersonSetIds(Sets.newHashSet(attPersonId));
                    List<DynamicObject> dys = AttFileQueryServiceImpl.getInstance().queryAttFiles(queryParam);
                    Set<String> numberList = dys.stream().map(dy -> dy.getString("number")).collect(Collectors.toSet());
                    if (WTCCollections.isNotEmpty(numberList)) {
                        String join = WTCStringUtils.join(new ArrayList<>(numberList), "、");
                        text = AttFileKDString.discardNormalAttBaseByCoordinationM(personName.get(), join);
                    }
                }
            } else {
                text = AttFileKDString.discardNormalAttBase(personName.get(), number.get()) + AttFileKDString.discardConfirm();
            }
            // The confirm callback id reuses the simple form id, so the plugin's confirm handler
            // must match on that string.
            view.showConfirm(text, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("wtp_discardconfirms"));
        } else {
            // The modal form gets the counts, the boids, and the first entity's name, number and
            // person id, so it can list the business data and warnings.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(formId);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("checkDataMap", checkDataMap);
            parameter.setCustomParam("discard_bo", boIdList);
            parameter.setCustomParam("person.name", "");
            parameter.setCustomParam("number", "");
            WTCCollectionIndexUtil.getEleFromList(dataEntities, 0).ifPresent(ele -> {
                parameter.setCustomParam("person.name", ele.getString("person.name"));
                parameter.setCustomParam("number", ele.getString("number"));
            });
            // dataEntities.get(0) is called directly, so this branch needs at least one entity.
            parameter.setCustomParam("person.id", WTCDynamicObjectUtils.getBaseDataId(dataEntities.get(0), "person"));
            parameter.setCustomParam("coordinationType", String.valueOf(rollbackId));
            if (!CollectionUtils.isEmpty(topTipsMap.get(boIdList.get(0)))) {
                parameter.setCustomParam("toptipssupple", topTipsMap.get(boIdList.get(0)));
            }
            if (!CollectionUtils.isEmpty(resultMsgMap.get(boIdList.get(0)))) {
                parameter.setCustomParam("warntext", resultMsgMap.get(boIdList.get(0)));
            }
            int resultMsgSize = resultMsgMap.getOrDefault(boIdList.get(0), Collections.emptyList()).size();
            int entrySize = checkDataMap.size();
            int addHigh = 0;
            // Onboarding rollback adds fifty pixels for its extra text.
            if (CoordinationHelper.getInstance().actionTypeIsOnbrdRollback(rollbackId)) {
                // 入职撤回时增加弹框高度
                addHigh += (10 * 5);
            }
            resetBusiFormSize(resultMsgSize, entrySize, parameter, addHigh);
            parameter.setCloseCallBack(new CloseCallBack(plugin, "discard"));
            view.showForm(parameter);
        }
    }

    /**
     * 设置废弃拦截弹框的高度
     * @param resultMsgSize 前端显示的规则数量
     * @param entrySize 业务数据的数量
     * @param parameter 上下文
     */
    private static void resetBusiFormSize(int resultMsgSize, int entrySize, FormShowParameter parameter, int addHigh) {
        // Height is 200 plus addHigh, plus 100 when there are entries, plus 40 per entry, plus a
        // step for the message count. Example: 3 entries, 4 messages, no rollback: 200 + 100 + 120
        // + 140 = 560px.
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        // 基础高度
        int highBase = 200 + addHigh;
        if (entrySize > 0) {
            // 存在业务数据时增加高度
            highBase += 100;
        }
        // 按照业务数据的数量添加高度，一行40px
        highBase += 40 * entrySize;
        // Messages 2 to 3 add 100, exactly 4 adds 140, 5 to 6 add 160, exactly 7 adds 180. 0, 1,
        // or 8 and more add nothing.
        if (resultMsgSize >= 2 && resultMsgSize < 4) {
            highBase += 100;
        } else if (resultMsgSize == 4) {
            highBase += 140;
        } else if (resultMsgSize >= 5 && resultMsgSize < 7) {
            highBase += 160;
        } else if (resultMsgSize == 7) {
            highBase += 180;
        }
        cssValue.setWidth("554px");
        cssValue.setHeight(highBase + "px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        parameter.setOpenStyle(style);
    }

    /**
     * 设置无业务数据时弹框的大小
     * @param resultMsgSize 前端显示的规则数量
     * @param parameter 上下文
     */
    private static void resetNoDataFormSize(int resultMsgSize, FormShowParameter parameter) {
        // Fixed 530 by 430 pixels whatever resultMsgSize is passed.
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();

        cssValue.setWidth("530px");
        cssValue.setHeight("430px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        parameter.setOpenStyle(style);
    }

    /**
     * @param personId 考勤人员ID
     * @param personName 员工姓名
     * @param plugin 监听的界面,M S
     * @param boIdSet 限定的档案BoId
     * @return 协同提示
     */
    public static String getDiscardPageTopTipsByCoordination(Long personId, String personName, String plugin, Set<Long> boIdSet) {
        // Loads the current versions of the attendance person's files, limited to boidSet when one
        // is given.
        AttFileQueryParam queryParam = new AttFileQueryParam(false);
        queryParam.setAttPersonId(personId);
        queryParam.setBeCurrent(true);
        if (kd.bos.util.CollectionUtils.isNotEmpty(boIdSet)) {
            queryParam.setSetBoIds(boIdSet);
        }
        queryParam.setProperties("number");
        List<DynamicObject> dys = AttFileQueryServiceImpl.getInstance().queryAttFiles(queryParam);
        if (kd.bos.util.CollectionUtils.isNotEmpty(dys)) {
            // Distinct file numbers keep query order and are joined with the ideographic comma.
            String[] attFileNumberArray =
                dys.stream().map(dy -> dy.getString("number")).distinct().toArray(String[]::new);
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < attFileNumberArray.length; i++) {
                String numberStr = attFileNumberArray[i];
                if (i != 0) {
                    stringBuilder.append("、");
                }
                stringBuilder.append(numberStr);
            }
            // "M" picks the multi-file wording. Any other value, including null, picks the "S"
            // wording.
            if ("M".equals(plugin)) {
                return AttFileKDString.discardNormalAttBaseByCoordinationM(personName, stringBuilder.toString());
            } else {
                return AttFileKDString.discardNormalAttBaseByCoordinationS(personName, stringBuilder.toString());
            }
        }
        return "";
    }

    /**
     * 复制 name 到 textName中
     *
     * @param dataEntities 概况表头数据
     */
    public static void handleTextName(DynamicObject[] dataEntities) {
        // Overwrites textname with name on every row, including when name is empty.
        for (DynamicObject dy : dataEntities) {
            String name = dy.getString("name");
            dy.set("textname", name);
        }
    }

    /**
     * 打印字段的日志信息
     *
     * @param dyLog dy
     * @param tips 打印的文本
     * @param log 日志打印容器类
     */
    public static void logAttFileField(DynamicObject dyLog, String tips, Log log) {
        // A null object logs nothing. Reference fields are logged as ids through the caller's log.
        if (dyLog == null) {
            return;
        }
        log.info("att file field log {}, card{},atttag{},dependency{},empgroup{},workplace{}", tips,
            dyLog.getString("card"), WTCDynamicObjectUtils.getBaseDataId(dyLog, "atttag"),
            WTCDynamicObjectUtils.getBaseDataId(dyLog, "dependency"),
            WTCDynamicObjectUtils.getBaseDataId(dyLog, "empgroup"),
            WTCDynamicObjectUtils.getBaseDataId(dyLog, "workplace"));
    }

    /**
     * 统计各类业务数据的数量
     *
     * @param checkDataMapBill
     * @param isSumBatch 是否将批量休假单合并到休假单
     * @return
     */
    public static Map<String, Integer> getCheckMap(Map<String, List<DynamicObject>> checkDataMapBill, boolean isSumBatch) {
        // LinkedHashMap keeps the input order, which sets the row order in the dialog. Only
        // non-empty lists are counted, so every value stored is positive.
        Map<String, Integer> checkDataMap = new LinkedHashMap<>(checkDataMapBill.size());
        if (WTCCollections.isNotEmpty(checkDataMapBill)) {
            checkDataMapBill.forEach((k, v) -> {
                if (WTCCollections.isNotEmpty(v) && v.size() > 0) {
                    checkDataMap.put(k, v.size());
                }
            });
        }
        // With isSumBatch, batch leave is added to leave. Example: vaBillData 2 and
        // batchVaBillData 3 give vaBillData 5. Batch 3 alone creates vaBillData 3.
        if (isSumBatch) {
            Integer batchVaBillDataSize = checkDataMap.get("batchVaBillData");
            if (batchVaBillDataSize != null) {
                checkDataMap.remove("batchVaBillData");
                checkDataMap.merge("vaBillData", batchVaBillDataSize, Integer::sum);
            }
        }
        return checkDataMap;
    }

    /**
     * 判断是否停止考勤
     * @param dataEntity 考勤档案
     */
    public static boolean isStopAttendance(DynamicObject dataEntity) {
        // True only when the edited file's tag status is stop and the stored file's status
        // differs, meaning this edit switches the file to stop. A file with no stored copy gives
        // false.
        String attStatus = dataEntity.getString("atttag.attendstatus");
        if (AttStatusEnum.ATT_STOP.getCode().equals(attStatus)) {
            long boId = dataEntity.getLong("boid");
            DynamicObject existsFileDy =
                AttFileQueryServiceImpl.getInstance().queryOneAttFile("atttag.attendstatus", boId);
            if (existsFileDy != null) {
                return !attStatus.equals(existsFileDy.getString("atttag.attendstatus"));
            }
        }
        return false;
    }

    public static void jumpToCheckDataPage(String fileCheckBusDataType, List<Long> fileBoIdList, Date startDate,
        Date endDate, List<String> billNoList, IFormView view, String operaKey) {
        // An unknown type code gives a null enum and opens nothing. An empty boid list returns
        // before any lookup.
        FileCheckBusDataEnum fileCheckBusDataEnum = FileCheckBusDataEnum.getEnumByCode(fileCheckBusDataType);

        if (WTCCollections.isEmpty(fileBoIdList)) {
            return;
        }

        // The start is moved back one day before the bill list is filtered by it.
        if (startDate != null) {
            startDate = WTCDateUtils.getYesterday(startDate);
        }

        if (fileCheckBusDataEnum != null) {
            ListShowParameter listShowParameter = null;
            // Each bill type opens its list form. For sign-card data a separate view is opened and
            // listShowParameter stays null, so no second form appears.
            switch (fileCheckBusDataEnum) {
                case OT:
                    listShowParameter = getBillListParamByStopAtt(startDate, endDate, billNoList, BillTypeEnum.OVERTIMEBILL,
                        fileBoIdList);
                    break;
                case VA:
                    // Leave uses operaKey to choose single or batch leave bills. Any other key
                    // opens nothing.
                    if ("changebill".equals(operaKey)) {
                        listShowParameter = getBillListParamByStopAtt(startDate, endDate, billNoList,
                            BillTypeEnum.VACATIONBILL, fileBoIdList);
                    } else if ("changebatchbill".equals(operaKey)) {
                        listShowParameter = getBillListParamByStopAtt(startDate, endDate, billNoList,
                            BillTypeEnum.VACATIONBILLBATCH, fileBoIdList);
                    }
                    break;
                case BUS:
                    listShowParameter = getBillListParamByStopAtt(startDate, endDate, billNoList,
                        BillTypeEnum.EVECTIONBILL, fileBoIdList);
                    break;
                case SUP:
                    listShowParameter = getBillListParamByStopAtt(startDate, endDate, billNoList,
                        BillTypeEnum.SUPPLEMENTBILL, fileBoIdList);
                    break;
                case SIGN_CARD:
                    // 原始打卡
                    Map<String, Object> param = Maps.newHashMapWithExpectedSize(16);
                    param.put("attFileBoIdList", fileBoIdList);
                    // Sign-card dates travel as JSON strings in the jump parameters.
                    param.put("startdate", JSONObject.toJSONString(startDate));
                    param.put("enddate", JSONObject.toJSONString(endDate));
                    ViewUtils.jumpSignCardListView(param, view, ShowType.MainNewTabPage);
                    // 对于原始打卡跳转直接跳转，不需要下面显示列表页面
                    break;
                case SWS:
                    // 调班单在考勤管理应用下打开
                    listShowParameter = getBillListParamByStopAtt(startDate, endDate, billNoList,
                        BillTypeEnum.ADJUSTMENTBILL, fileBoIdList);
                    // Adjustment bills open under app "wtam".
                    listShowParameter.setAppId("wtam");
                    break;
                default:
                    break;
            }

            if (listShowParameter != null) {
                view.showForm(listShowParameter);
            }
        }
    }

    private static ListShowParameter getBillListParamByStopAtt(Date startDate, Date endDate, List<String> billNoList,
                                                               BillTypeEnum billType, List<Long> fileBoIdList) {
        // Opens bills of any apply type for the given files and date range. The bill numbers are
        // initial selections, statuses are not limited and rights are checked against "wtam".
        OpenBillListParam openBillListParam = new OpenBillListParam(billType, BillApplyTypeEnum.OTHER, fileBoIdList);
        openBillListParam.setInitBillNo(billNoList);
        openBillListParam.setStartDate(startDate);
        openBillListParam.setEndDate(endDate);
        // The open source marker tells the bill list it was opened from stopping attendance on a
        // file.
        openBillListParam.setOpenSource("OPEN_SOURCE_STOP_ATTFILE");// 屏蔽非停止考勤的其他入口功能
        openBillListParam.setCheckRightAppId("wtam");
        openBillListParam.setLimitedBillStatus(false);
        return BillCommonService.openBillList(openBillListParam);
    }

    /**
     * 档案开始日期修订后，同步修订排班数据及档案各版本的开始日期
     * @param attFileDys 更改之后的档案
     * @param noTimeHisRevise 是否对非时间维历史数据进行修订
     */
    public static void attFileReviseSyncSchedule(List<DynamicObject> attFileDys, boolean noTimeHisRevise, Map<String, Object> extParam) {

        // Every step below is keyed by these boids. The revised rows must carry both the new bsed
        // and the new startdate, because the schedule sync reads startdate and the version update
        // reads bsed.
        Set<Long> attFileBoIds = attFileDys.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toSet());

        // 先获取所有的档案状态
        Map<Long, AttStateInfoBO> attStateInfoBOMap =
            AttStateInfoService.getInstance().queryAttStateInfoByBoid(new ArrayList<>(attFileBoIds)).stream()
                .collect(Collectors.toMap(AttStateInfoBO::getFileBoid, Function.identity(), (a, b) -> a));

        // Loads stored versions of all affected files without permission checks or status limits.
        // Their bsed still holds the old start date, which the steps below compare against.
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam(true);
        attFileQueryParam.setAuthCheck(Boolean.FALSE);
        attFileQueryParam.setSetBoIds(attFileBoIds);
        // 不限档案状态
        attFileQueryParam.setAttStatus(null);
        Map<Long, List<DynamicObject>> existFileMap =
            AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam).stream()
                .collect(Collectors.groupingBy(d -> d.getLong("boid")));
        // First revised row per boid. Later duplicates are ignored.
        Map<Long, DynamicObject> attFileMap = attFileDys.stream().collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity(), (a, b) -> a));
        //获取与档案有关联的所有排班数据
        for (AttFileScheduleEnum scheduleEnum : AttFileScheduleEnum.values()) {
            // Collected per schedule scheme and revised in one call at the end of each iteration.
            List<DynamicObject> needReviseList = new ArrayList<>(attFileBoIds.size());
            AttFileScheduleQueryParam attFileScheduleQueryParam = new AttFileScheduleQueryParam();
            attFileScheduleQueryParam.setFileBoIdSet(attFileBoIds);
            attFileScheduleQueryParam.setLoad(true);

            // Schemes that are not time-dimension history ignore the current-version flag. They
            // are skipped entirely unless noTimeHisRevise is true.
            if (!scheduleEnum.isTimeHis()) {
                attFileScheduleQueryParam.setIgnoreIsCurrentVersion(true);
                // 如果不需要对非时间维历史数据进行修订则跳过
                if (!noTimeHisRevise) {
                    continue;
                }
            }
            Map<Long, List<DynamicObject>> fileScheduleListMap =
                AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(scheduleEnum, attFileScheduleQueryParam);
            if (WTCCollections.isEmpty(fileScheduleListMap)) {
                continue;
            }
            for (Map.Entry<Long, List<DynamicObject>> entry : fileScheduleListMap.entrySet()) {
                List<DynamicObject> entryList = entry.getValue();
                // Sorted by bsed for time-dimension history and by startdate otherwise, so element
                // 0 is the earliest schedule of the file.
                entryList.sort(Comparator.comparing(dynamicObject -> scheduleEnum.isTimeHis() ? dynamicObject.getDate("bsed") : dynamicObject.getDate("startdate")));
                // 取最早的一条排班数据
                Optional<DynamicObject> eleFromList = WTCCollectionIndexUtil.getEleFromList(entryList, 0);
                if (eleFromList.isPresent()) {
                    DynamicObject scheduleDy = eleFromList.get();
                    DynamicObject attFileDy = attFileMap.get(entry.getKey());
                    long boId = attFileDy.getLong("boid");
                    long id = attFileDy.getLong("id");
                    // Finds the stored copy of the revised version by id to read its old start.
                    Optional<DynamicObject> any =
                        existFileMap.get(boId).stream().filter(d -> d.getLong("id") == id).findAny();
                    if (any.isPresent()) {
                        Date existFileStartDate = any.get().getDate("bsed");
                        Date schStartDate =
                            scheduleDy.getDate(AttFileScheduleEnum.getDateStrByPageId(true, scheduleEnum.getPageId()));
                        Date schEndDate =
                            scheduleDy.getDate(AttFileScheduleEnum.getDateStrByPageId(false, scheduleEnum.getPageId()));
                        // 原档案开始日期不在排班数据的日期范围内时，不需要同步
                        if (schStartDate == null || schEndDate == null
                            || existFileStartDate.compareTo(schStartDate) < 0
                            || existFileStartDate.compareTo(schEndDate) > 0) {
                            continue;
                        }
                        // The schedule moves only when the old file start lay inside its inclusive
                        // range. Example: schedule day 5–20, old start day 5, new start day 1
                        // gives day 1–20. An old start on day 3 leaves the schedule unchanged.
                        scheduleDy.set(AttFileScheduleEnum.getDateStrByPageId(true, scheduleEnum.getPageId()),
                            attFileDy.getDate("startdate"));
                        // Time-dimension history revises only the earliest row. Otherwise every
                        // row sharing that row's boid gets the new start.
                        if (scheduleEnum.isTimeHis()) {
                            // 时间维历史只修订最早的一条
                            needReviseList.add(scheduleDy);
                        } else {
                            // 非时间维历史修订同一boid的所有数据
                            List<DynamicObject> updateList = entryList.stream()
                                .filter(d -> d.getLong("boid") == scheduleDy.getLong("boid"))
                                .collect(Collectors.toList());
                            for (DynamicObject dynamicObject : updateList) {
                                dynamicObject.set(AttFileScheduleEnum.getDateStrByPageId(true, scheduleEnum.getPageId()), attFileDy.getDate("startdate"));
                            }
                            needReviseList.addAll(updateList);
                        }
                    }
                }
            }
            DynamicObject[] needRevise = new DynamicObject[needReviseList.size()];
            needReviseList.toArray(needRevise);
            // Called once per scheme that was not skipped, even when the list is empty.
            AttFileServiceImpl.getInstance().attFileRevise(needRevise, scheduleEnum);
        }
        // 排班数据修订完成后，更新档案各版本的日期
        Map<Long, Date> allowReAccountMap = Maps.newHashMapWithExpectedSize(existFileMap.size());
        // Runs after the schedule revisions and walks every stored version of every affected file.
        for (Map.Entry<Long, List<DynamicObject>> entries : existFileMap.entrySet()) {
            Long fileBoId = entries.getKey();
            DynamicObject reviseFile = attFileMap.get(fileBoId);
            Date revisingFileDate = reviseFile.getDate("bsed");
            for (DynamicObject dynamicObject : entries.getValue()) {
                // 被修订的版本，同步档案状态的可再次核算时间
                if (dynamicObject.getLong("id") == reviseFile.getLong("id")) {
                    AttStateInfoBO attStateInfoBO = attStateInfoBOMap.get(fileBoId);
                    if (attStateInfoBO != null) {
                        Date allowReaccountTime = attStateInfoBO.getAllowReaccountTime();
                        // Compared before bsed is overwritten below. If the re-accounting time
                        // equalled the old start, it is moved to the new start.
                        if (allowReaccountTime.compareTo(dynamicObject.getDate("bsed")) == 0) {
                           allowReAccountMap.put(fileBoId, revisingFileDate);
                        }
                    }
                   // 更新档案生效开始时间
                    dynamicObject.set("bsed", revisingFileDate);
                }
                // 更新档案开始日期
                dynamicObject.set("startdate", revisingFileDate);
                // 更新首次生效时间为修订生效时间
                dynamicObject.set("firstbsed", revisingFileDate);
            }
        }
        // Saves all versions of all affected files in one revise call.
        AttFileServiceImpl.getInstance().attFileRevise(existFileMap.values().stream().flatMap(Collection::stream).toArray(DynamicObject[]::new));
        // 处理档案当前版本的firstbsed
        AttFileQueryParam attFileQueryParamCurrent = new AttFileQueryParam(true);
        attFileQueryParamCurrent.setAuthCheck(Boolean.FALSE);
        attFileQueryParamCurrent.setSetBoIds(attFileBoIds);
        // 当前版本
        attFileQueryParamCurrent.setBeCurrent(true);
        // 不限档案状态
        attFileQueryParamCurrent.setAttStatus(null);
        // Re-queried after the revise save so the firstbsed update is applied to the stored
        // current versions.
        List<DynamicObject> currentFilesUpdateFirstBsedList =
                AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParamCurrent);

        for (DynamicObject file : currentFilesUpdateFirstBsedList) {
            DynamicObject reviseFile = attFileMap.get(file.getLong("boid"));
            if (reviseFile != null) {
                Date revisingFileDate = reviseFile.getDate("bsed");
                file.set("firstbsed", revisingFileDate);
            }
        }

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtp_attfilebase");
        // Saved through a direct update of "wtp_attfilebase" rather than the revise call.
        hrBaseServiceHelper.update(currentFilesUpdateFirstBsedList.toArray(new DynamicObject[0]));

        // Runs last with only the files whose re-accounting time matched their old start.
        AttStateInfoService.getInstance().updateAllowReAccount(allowReAccountMap);
    }

    /**
     * 校验档案新开始日期是否早于非时间维历史排班方案的最早生效日期
     * @param verifyMap 档案BoId与新开始日期
     * @param extParam 扩展参数，含attFileMap
     * @return 错误信息
     */
    public static Map<Long, Map<AttFileScheduleEnum, String>> attFileScheduleReviseVerify(Map<Long, Date> verifyMap,
                                                                                          Map<String, Object> extParam) {
        // Empty input returns null, not an empty map. Results map a boid to a message per schedule
        // scheme.
        if (HRMapUtils.isEmpty(verifyMap)) {
            return null;
        }

        Map<Long, Map<AttFileScheduleEnum, String>> verifyMsg = new HashMap<>(verifyMap.size());

        Set<Long> attFileBoIds = verifyMap.keySet();
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam(true);
        attFileQueryParam.setAuthCheck(Boolean.FALSE);
        attFileQueryParam.setSetBoIds(attFileBoIds);
        Map<Long, List<DynamicObject>> existFileMap =
                AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam).stream()
                        .collect(Collectors.groupingBy(d -> d.getLong("boid")));

        // extParam must hold "attFileMap", mapping each boid to the revised version id. A missing
        // entry throws when it is unboxed below.
        Map<Long, Long> attFileMap = (Map<Long, Long>) extParam.get("attFileMap");

        for (AttFileScheduleEnum scheduleEnum : AttFileScheduleEnum.values()) {
            // 只处理非时间维历史数据
            if (!scheduleEnum.isTimeHis()) {
                List<DynamicObject> scheduleList = new ArrayList<>(attFileBoIds.size());
                AttFileScheduleQueryParam attFileScheduleQueryParam = new AttFileScheduleQueryParam();
                attFileScheduleQueryParam.setFileBoIdSet(attFileBoIds);
                attFileScheduleQueryParam.setLoad(true);

                Map<Long, List<DynamicObject>> fileScheduleListMap = AttFileScheduleServiceImpl.getInstance()
                        .queryAttFileSchedule(scheduleEnum, attFileScheduleQueryParam);

                if (WTCCollections.isEmpty(fileScheduleListMap)) {
                    continue;
                }

                for (Map.Entry<Long, List<DynamicObject>> entry : fileScheduleListMap.entrySet()) {
                    List<DynamicObject> entryList = entry.getValue();
                    // Only the earliest schedule per file by startdate is checked against the
                    // plan.
                    entryList.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDate("startdate")));
                    // 只取最早的一条排班数据
                    scheduleList.add(entryList.get(0));
                }

                // Schemes with no plan entity are skipped after their schedules were loaded.
                String entityNumber = scheduleEnum.getPlanKey();
                if (HRStringUtils.isEmpty(entityNumber)) {
                    continue;
                }

                String planProperties = scheduleEnum.getKey() + ".id";
                Set<Long> planKey = scheduleList.stream().map(dy -> dy.getLong(planProperties)).collect(Collectors.toSet());

                // 查询方案各版本
                HRBaseServiceHelper planHelper = new HRBaseServiceHelper(entityNumber);
                // Loads valid versions of the plans whose iscurrentversion is false and keeps the
                // earliest bsed per plan.
                QFilter planqFilter = WTCHisServiceHelper.dataStatusValidQFilter()
                        .and(WTCHisServiceHelper.isCurrentVersion(false))
                        .and(new QFilter("boid", "in", planKey));
                DynamicObject[] planDys = planHelper.query("id,boid,bsed,name", new QFilter[]{planqFilter});
                Map<Long, List<DynamicObject>> planMap = Arrays.stream(planDys).collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
                Map<Long, DynamicObject> planEntryMap = new HashMap<>(attFileBoIds.size());
                for (Map.Entry<Long, List<DynamicObject>> planEntry : planMap.entrySet()) {
                    List<DynamicObject> planEntryList = planEntry.getValue();
                    planEntryList.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDate("bsed")));
                    planEntryMap.put(planEntry.getKey(), planEntryList.get(0));
                }

                for (DynamicObject scheduleDy : scheduleList) {
                    long attFileBoId = WTCDynamicObjectUtils.getBaseDataId(scheduleDy, "attfileid");
                    long attFileId = attFileMap.get(attFileBoId);

                    Optional<DynamicObject> any = existFileMap.get(attFileBoId).stream().
                            filter(d -> d.getLong("id") == attFileId).findAny();
                    if (!any.isPresent()) {
                        continue;
                    }
                    Date existFileStartDate = any.get().getDate("bsed");
                    Date schStartDate = scheduleDy.getDate(AttFileScheduleEnum.getDateStrByPageId(true, scheduleEnum.getPageId()));
                    Date schEndDate = scheduleDy.getDate(AttFileScheduleEnum.getDateStrByPageId(false, scheduleEnum.getPageId()));
                    // Same inclusive containment rule as the sync, so only schedules that would
                    // move are checked.
                    if (schStartDate == null || schEndDate == null
                            || existFileStartDate.before(schStartDate)
                            || existFileStartDate.after(schEndDate)) {
                        continue;
                    }
                    long planId = scheduleDy.getLong(planProperties);
                    Date attFileStartDate = verifyMap.get(WTCDynamicObjectUtils.getBaseDataId(scheduleDy, "attfileid"));
                    // 档案新开始日期早于方案最早生效日期
                    Date bsed = planEntryMap.get(planId).getDate("bsed");
                    String name = planEntryMap.get(planId).getString("name");
                    // Fails when the new file start is earlier than the plan's first version.
                    // Example: plan first effective day 10 and new start day 3 gives a message
                    // naming the plan.
                    if (attFileStartDate.before(bsed)) {
                        String msg = AttFileKDString.planReviseVerifyTips
                                (scheduleEnum.getScheduleName(), name, WTCDateUtils.date2Str(bsed, "yyyy-MM-dd"));
                        Map<AttFileScheduleEnum, String> msgMap = verifyMsg.get(WTCDynamicObjectUtils.getBaseDataId(scheduleDy, "attfileid"));
                        if (HRMapUtils.isEmpty(msgMap)) {
                            msgMap = new HashMap<>(4);
                        }
                        msgMap.put(scheduleEnum, msg);
                        verifyMsg.put(WTCDynamicObjectUtils.getBaseDataId(scheduleDy, "attfileid"), msgMap);
                    }
                }
            }
        }
        return verifyMsg;
    }

    /**
     * 校验档案新开始日期之前时间维历史排班数据是否可用
     * @param verifyMap 档案BoId与新开始日期
     * @param extParam 扩展参数
     * @return 错误信息
     */
    public static Map<Long, Map<AttFileScheduleEnum, String>> attFileTimeHisScheduleReviseVerify(Map<Long, Date> verifyMap, Map<String, Object> extParam) {
        // Empty input returns null. Otherwise the result holds at most one message per boid and
        // scheme.
        if (HRMapUtils.isEmpty(verifyMap)) {
            return null;
        }

        Map<Long, Map<AttFileScheduleEnum, String>> verifyMsg = new HashMap<>(verifyMap.size());

        Set<Long> attFileBoIds = verifyMap.keySet();

        // Valid versions of time-dimension history schedule rows whose iscurrentversion is false,
        // for the affected files. The same filter is reused for every page.
        QFilter qFilter = WTCHisServiceHelper.dataStatusValidQFilter()
                .and(WTCHisServiceHelper.isCurrentVersion(false))
                .and("attfileid", "in", attFileBoIds);

        List<String> timeHisScheduleList = AttFileScheduleEnum.getPageIds(true);

        for (String schedule : timeHisScheduleList) {
            AttFileScheduleEnum scheduleEnum = AttFileScheduleEnum.getAttFileScheduleEnumByPageId(schedule);

            if (scheduleEnum == null) {
                continue;
            }

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(schedule);
            DynamicObject[] scheduleDys = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});

            Map<Long, List<DynamicObject>> scheduleMap = Arrays.stream(scheduleDys).collect(Collectors.groupingBy(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attfileid")));
            Map<Long, DynamicObject> firstScheduleMap = new HashMap<>(attFileBoIds.size());
            for (Map.Entry<Long, List<DynamicObject>> entry : scheduleMap.entrySet()) {
                List<DynamicObject> entryList = entry.getValue();
                // Only the earliest schedule per file by bsed matters, since only that one would
                // be stretched back.
                entryList.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDate("bsed")));
                firstScheduleMap.put(entry.getKey(), entryList.get(0));
            }
            for(Map.Entry<Long, DynamicObject> firstScheduleEntry : firstScheduleMap.entrySet()) {
                Date attFileStartDate = verifyMap.get(firstScheduleEntry.getKey());
                DynamicObject scheduleDy = firstScheduleEntry.getValue();
                Date scheduleStartDate = scheduleDy.getDate("bsed");

                // Files whose new start is not before that schedule's start need no check.
                if (!(attFileStartDate.before(scheduleStartDate))) {
                    continue;
                }

                String name = scheduleDy.getString(scheduleEnum.getKey() + ".name");
                // 工作制需在新开始日期至原开始日期之间每天都有明细
                if (scheduleEnum == AttFileScheduleEnum.WS) {
                    // A work schedule needs one entry for every day from the new start to the
                    // schedule start, both included. Example: day 1 to day 5 needs 5 entries, and
                    // 4 gives a message.
                    HRBaseServiceHelper workScheduleEntryHelper = HRBaseServiceHelper.create("wtbd_workscheduleentryq");
                    QFilter wsqFilter = new QFilter("fid", "=", scheduleDy.getLong("ws.id"))
                            .and("workdate", "<=", scheduleStartDate)
                            .and("workdate", ">=", attFileStartDate);
                    DynamicObject[] entryList = workScheduleEntryHelper.loadDynamicObjectArray(new QFilter[]{wsqFilter});
                    int daysBetween = WTCDateUtils.daysBetween(attFileStartDate, scheduleStartDate) + 1;
                    if(entryList.length == 0 || entryList.length != daysBetween) {
                        String msg = AttFileKDString.wsReviseVerifyTips(name, WTCDateUtils.date2Str(attFileStartDate, "yyyy-MM-dd"),
                                WTCDateUtils.date2Str(scheduleStartDate, "yyyy-MM-dd"));
                        Map<AttFileScheduleEnum, String> msgMap = verifyMsg.get(firstScheduleEntry.getKey());
                        if (HRMapUtils.isEmpty(msgMap)) {
                            msgMap = new HashMap<>(4);
                        }
                        msgMap.put(AttFileScheduleEnum.WS, msg);
                        verifyMsg.put(firstScheduleEntry.getKey(), msgMap);
                    }
                }

                // A period needs entries, and the first entry's begindate must not be after the
                // new start. No entries gives the message and skips the begindate test.
                if (scheduleEnum == AttFileScheduleEnum.PERIOD) {
                    HRBaseServiceHelper periodHelper = HRBaseServiceHelper.create("wtp_attperiodentry");
                    QFilter periodqFilter = new QFilter("masterid", "=", scheduleDy.getLong("period.id"));
                    DynamicObject[] periodEntryDys = periodHelper.loadDynamicObjectArray(new QFilter[]{periodqFilter});
                    if (null == periodEntryDys || periodEntryDys.length == 0) {
                        String msg = AttFileKDString.periodReviseVerifyTips(name, WTCDateUtils.date2Str(attFileStartDate, "yyyy-MM-dd"),
                                WTCDateUtils.date2Str(scheduleStartDate, "yyyy-MM-dd"));
                        Map<AttFileScheduleEnum, String> msgMap = verifyMsg.get(firstScheduleEntry.getKey());
                        if (HRMapUtils.isEmpty(msgMap)) {
                            msgMap = new HashMap<>(4);
                        }
                        msgMap.put(AttFileScheduleEnum.PERIOD, msg);
                        verifyMsg.put(firstScheduleEntry.getKey(), msgMap);
                        continue;
                    }
                    List<DynamicObject> periodEntryList = Arrays.asList(periodEntryDys);
                    // Arrays.asList supports in-place sort, so the period entries can be sorted by
                    // begindate.
                    periodEntryList.sort(Comparator.comparing(periodEntry -> periodEntry.getDate("begindate")));
                    DynamicObject firstPeriodEntry = periodEntryList.get(0);
                    if (firstPeriodEntry.getDate("begindate").after(attFileStartDate)) {
                        String msg = AttFileKDString.periodReviseVerifyTips(name, WTCDateUtils.date2Str(attFileStartDate, "yyyy-MM-dd"),
                                WTCDateUtils.date2Str(scheduleStartDate, "yyyy-MM-dd"));
                        Map<AttFileScheduleEnum, String> msgMap = verifyMsg.get(firstScheduleEntry.getKey());
                        if (HRMapUtils.isEmpty(msgMap)) {
                            msgMap = new HashMap<>(4);
                        }
                        msgMap.put(AttFileScheduleEnum.PERIOD, msg);
                        verifyMsg.put(firstScheduleEntry.getKey(), msgMap);
                    }
                }
            }
        }
        return verifyMsg;
    }

    public static Map<Long, FileEmpPosOrgRelDto> getAttFileEmpPosOrgRels(Set<Long> attFileVids) {
        // Delegates to the wtbs-layer helper of the same name.
        return kd.wtc.wtbs.business.attfile.AttFileHelper.getAttFileEmpPosOrgRels(attFileVids);
    }

    /**
     * 判断档案是否存在排班数据
     * @param attFileBoIds
     * @return true：档案存在排班数据 false：档案不存在排班数据
     */
    public static boolean existScheduleData(Set<Long> attFileBoIds) {
        // Loads only ids and stops at the first scheme that returns any schedule for the files.
        AttFileScheduleQueryParam attFileScheduleQueryParam = new AttFileScheduleQueryParam();
        attFileScheduleQueryParam.setFileBoIdSet(attFileBoIds);
        attFileScheduleQueryParam.setProperties("id");
        for (AttFileScheduleEnum scheduleEnum : AttFileScheduleEnum.values()) {
            Map<Long, List<DynamicObject>> fileScheduleListMap =
                    AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(scheduleEnum, attFileScheduleQueryParam);
            if (WTCCollections.isNotEmpty(fileScheduleListMap)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 保存档案修订的开始日期
     * @param attFileId   档案id
     * @param startDate   开始日期
     * @param syncPlan    是否同步非时间维历史排班数据
     */
    public static void saveReviseInfo(Long attFileId, Date startDate, boolean syncPlan) {
        // 校验档案是否存在且未废弃
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam(false);
        // Only files in usable statuses "0" and "-1" are found. Anything else counts as deleted
        // and throws.
        attFileQueryParam.setUsableStatus(Sets.newHashSet("0", "-1"));
        attFileQueryParam.setqFilter(new QFilter("id", "=", attFileId));

        DynamicObject fileDy = AttFileQueryServiceImpl.getInstance().queryOneAttFiles(attFileQueryParam);
        if (fileDy == null) {
            throw new KDBizException(
                ResManager.loadKDString("档案已删除，无法操作。", "AttFileHelper_26", "wtc-wtp-business", new Object[0]));
        }

        if (("-1".equals(fileDy.get("usablestatus")))) {
            throw new KDBizException(
                    ResManager.loadKDString("档案已废弃，无法操作。", "AttFileHelper_19", "wtc-wtp-business", new Object[0]));
        }

        // Sets both dates because the sync reads startdate for the schedules and bsed for the
        // versions, then runs it with no extParam.
        fileDy.set("bsed", startDate);
        fileDy.set("startdate", startDate);
        attFileReviseSyncSchedule(Collections.singletonList(fileDy), syncPlan, null);
    }
}
