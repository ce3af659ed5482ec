/*
 * Backs the increase/decrease rule configuration form and works only through the IFormView it is
 * given, its model and its page cache. It opens the modal "wtp_incdeccond" dialog and writes the
 * returned map into a main "entryentity" row. It also embeds one child page per rule, either
 * "wtp_incdecconftime" or "wtp_incdecconfno", each in a flex panel created at runtime, and tracks
 * them in page-cache maps from actionId to pageId. Those maps must be kept to contiguous ids
 * 0..n-1. The prefixed display entry ("timeentryentity" or "notentryentity") is snapshotted to the
 * page cache, validated, and then copied back into "entryentity" by checkAndSave. The class also
 * validates condition JSON, checks the database for serial-limit rows and rebuilds each row's
 * display strings.
 */
package kd.wtc.wtp.business.incrdecrrules;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.ext.hr.ruleengine.controls.TargetCondition;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.history.service.WTCHisService;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCPageCache;
import kd.wtc.wtbs.common.util.WTCSerializationUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.wtp.constants.incdec.IncDecConfigConstants;
import kd.wtc.wtp.business.ex.helper.ExKDStringHelper;
import kd.wtc.wtp.utils.WTCSheetUtil;

/**
 * @Description 增减规则配置 服务类
 */
public class IncDecConfService implements IncDecConfigConstants {

    /**
     * Every CloseCallBack built from this class name is routed to that plugin when the child form
     * closes. The actionId passed with it tells the plugin which window closed, and for edits,
     * which row.
     */
    private static final String CALLBACK_CLASSNAME = "kd.wtc.wtp.formplugin.web.incrdecrrules.IncDecConfEdit";

    /**
     * 获取单例
     *
     * @return IncDecConfService
     */
    public static IncDecConfService getInstance() {
        // Lazy holder idiom. The instance has no fields, so one shared object is enough; all state
        // lives in the view's model and page cache.
        return InstanceHolder.INSTANCE;
    }


    /**
     * holder
     */
    private static class InstanceHolder {

        /**
         * Built when InstanceHolder is first initialised, which the JVM does once and
         * thread-safely on the first getInstance call.
         */
        private static final IncDecConfService INSTANCE = new IncDecConfService();

    }

    /**
     * 根据锁定状态设置操作列显示
     *
     * @param view
     */
    public void setOpColumnShow(IFormView view) {
        if (view == null) {
            return;
        }
        // Exactly one of the two operation columns is visible. A locked record shows only
        // "operationcolumnapsee", and an unlocked one shows only "operationcolumnap".
        boolean lock = WTCHisService.isLock(view);
        view.setVisible(lock, new String[]{"operationcolumnapsee"});
        view.setVisible(!lock, new String[]{"operationcolumnap"});
    }

    /**
     * Mirrors every main "entryentity" row into the display entry picked by isTime, then snapshots
     * it into the page cache under cacheKey. For example, isTime true gives prefix "time", so rows
     * land in "timeentryentity" with fields such as "timecurattitemshow".
     */
    public void refreshSubView(IFormView view, String cacheKey, boolean isTime) {
        String prefix = isTime ? "time" : "not";
        // The source rows are read before the display entry is cleared. They belong to a different
        // entry, so deleting the display rows does not touch them.
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        IDataModel model = view.getModel();
        // The whole rebuild runs between beginInit and endInit, so the many setValue calls are
        // made in init mode. The client is refreshed once afterwards by updateView.
        model.beginInit();
        // Old display rows are dropped first so the display entry ends with exactly the main
        // entry's rows. An empty main entry leaves it empty.
        model.deleteEntryData(prefix + "entryentity");

        if (WTCCollections.isNotEmpty(entryEntity)) {
            // Creates rows 0..size-1 in one call, so display row i lines up with main row i in the
            // setValue calls below.
            model.batchCreateNewEntryRow(prefix + "entryentity", entryEntity.size());

            for (int i = 0; i < entryEntity.size(); i++) {
                if (isTime) {
                    // Only the time variant carries this field, and its key has no prefix. The
                    // value is read with getInt, so an empty regulartime becomes 0.
                    model.setValue("regulartimeshow", entryEntity.get(i).getInt("regulartime"), i);
                }
                model.setValue(prefix + "curattitemshow", entryEntity.get(i).get("curattitem"), i);
                model.setValue(prefix + "indecrrelshow", entryEntity.get(i).get("indecrrel"), i);
                model.setValue(prefix + "indecrvalueshow", entryEntity.get(i).get("indecrvalue"), i);
            }
        }
        model.endInit();
        view.updateView(prefix + "entryentity");
        // The cache is written after the display rows are built so it mirrors them exactly.
        cacheNotOrTimeEntry(view, cacheKey, isTime, prefix);
    }

    /**
     * Serialises the display rows into a JSON list of maps whose keys drop the prefix.
     * fetchNotOrTimeEntryFromCache reads them back with the same keys, so both methods must change
     * together.
     */
    public void cacheNotOrTimeEntry(IFormView view, String cacheKey, boolean isTime, String prefix) {
        DynamicObjectCollection entries = view.getModel().getEntryEntity(prefix + "entryentity");
        if (WTCCollections.isNotEmpty(entries)) {
            List<Map<String, Object>> entryDataList = new ArrayList<>(entries.size());
            for (DynamicObject entry : entries) {
                Map<String, Object> entryDataMap = new HashMap<>(16);
                if (isTime) {
                    entryDataMap.put("regulartimeshow", entry.get("regulartimeshow"));
                }
                // Only the id of the base-data item is kept, through the path prefix +
                // "curattitemshow.id". For prefix "not" that is "notcurattitemshow.id". The
                // restore sets this id back into the field.
                entryDataMap.put("curattitemshow", entry.get(prefix + "curattitemshow" + '.' + "id"));
                entryDataMap.put("indecrrelshow", entry.get(prefix + "indecrrelshow"));
                entryDataMap.put("indecrvalueshow", entry.get(prefix + "indecrvalueshow"));
                entryDataList.add(entryDataMap);
            }
            view.getPageCache().put(cacheKey, SerializationUtils.toJsonString(entryDataList));
        } else {
            // An empty display entry removes the key, so checkAndSave finds no snapshot and does
            // not restore rows that are out of date.
            view.getPageCache().remove(cacheKey);
        }
    }

    /**
     * Only ever moves the condition control to VIEW, and only when the record is locked. It never
     * sets EDIT. A form without "targetconditionap" is left alone.
     */
    public void setFormStatus(IFormView view) {
        TargetCondition control = (TargetCondition) view.getControl("targetconditionap");
        if (control == null) {
            return;
        }
        boolean isView = WTCHisService.isLock(view);
        if (isView) {
            control.setPageState("VIEW");
        }
    }

    /**
     * The counterpart of setFormStatus. It sets EDIT only when the record is unlocked, so calling
     * both in any order leaves the control matching the lock state.
     */
    public void setFormStatusOfEdit(IFormView view) {
        TargetCondition control = (TargetCondition) view.getControl("targetconditionap");
        if (control == null) {
            return;
        }
        boolean isView = WTCHisService.isLock(view);
        if (!isView) {
            control.setPageState("EDIT");
        }
    }

    /**
     * Opens the rule dialog modally. It always passes the create-org id, the trigger type and
     * isAdd. When editing it also passes the selected row's logic fields and its sub-entry data,
     * so the dialog can be filled.
     */
    public void openItemPage(IFormView view, boolean isAdd, String opKey) {
        DynamicObject dataEntity = view.getModel().getDataEntity();
        DynamicObject createOrg = dataEntity.getDynamicObject("createorg");
        // A create org is required. Without one, an error notification is shown and no dialog
        // opens.
        if (HRObjectUtils.isEmpty(createOrg)) {
            view.showErrorNotification(IncDecConfKDStringHelper.createOrg());
            return;
        }
        HashMap<String, Object> map = new HashMap<>(16);
        map.put("createorg", String.valueOf(createOrg.getLong("id")));
        String suitType = dataEntity.getString("suittype");
        String triggerType = HRStringUtils.equals("2", suitType) ? "D" : "A"; //2 为 D 类，其余为 A 类
        map.put("triggertype", triggerType);
        map.put("isAdd", isAdd);
        // Adds use the bare form id. Edits append the row index, for example row 2 gives
        // "wtp_incdeccond2", which closedCallBackOfEdit strips and parses back to find the row.
        String actionId = "wtp_incdeccond";
        if (!isAdd) {
            // The current row of the main entry is read directly, so an edit expects a row to be
            // selected.
            int row = view.getModel().getEntryCurrentRowIndex("entryentity");
            actionId = "wtp_incdeccond" + row;
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
            DynamicObject parentDy = entryEntity.get(row);
            map.put("logictype", parentDy.get("logictype"));
            map.put("logicstr", parentDy.get("logicstr"));
            DynamicObjectCollection condCollect = parentDy.getDynamicObjectCollection(
                    "condsubentryentity");
            map.put("load_cond_sub_view", condCollect);
            // D rows keep their results in result sub rows. A rows also pass the seriallimit flag
            // and then either the whole row or the result sub rows.
            if (HRStringUtils.equals("D", triggerType)) {
                DynamicObjectCollection resultCollect = parentDy.getDynamicObjectCollection(
                        "resultsubentryentity");
                map.put("load_result_sub_view", resultCollect);
            } else {
                boolean serialLimit = parentDy.getBoolean("seriallimit");
                map.put("seriallimit", parentDy.get("seriallimit"));
                if (serialLimit) {
                    // A serial-limit row keeps its single rule on the row's own fields, and
                    // setEntryValue clears its result sub rows. The whole row object is therefore
                    // passed instead of a sub-collection.
                    map.put("load_item_sub_view", parentDy);
                } else {
                    DynamicObjectCollection resultCollect = parentDy.getDynamicObjectCollection(
                            "resultsubentryentity");
                    map.put("load_result_sub_view", resultCollect);
                }
            }
        }
        OperationStatus status;
        // Only the "condsee" operation opens the dialog read-only; any other opKey opens it
        // editable.
        if (HRStringUtils.equals("condsee", opKey)) {
            status = OperationStatus.VIEW;
        } else {
            status = OperationStatus.EDIT;
        }
        //弹窗
        FormShowParameter parameter = WTCSheetUtil.showFormParameter(ShowType.Modal,
                null, "wtp_incdeccond", new CloseCallBack(CALLBACK_CLASSNAME, actionId), map, status);
        view.showForm(parameter);
    }

    /**
     * 设置条件录入框数据
     *
     * @param resultMap 回填数据
     * @param entryDyn  实体录入DY
     */
    private void setConEntry(Map<String, Object> resultMap, DynamicObject entryDyn) {
        // Replaces the row's condition sub rows with the dialog's "conddata" collection.
        DynamicObjectCollection limitSubColl = entryDyn.getDynamicObjectCollection(
                "condsubentryentity");
        // Cleared first so that an edit replaces the conditions instead of appending to them. A
        // null "conddata" leaves the row with no conditions.
        limitSubColl.clear();
        DynamicObjectCollection condCollect = (DynamicObjectCollection) resultMap.get("conddata");
        if (condCollect != null) {
            int seq = 0;
            for (DynamicObject dy : condCollect) {
                DynamicObject limitSubDy = limitSubColl.addNew();
                // seq is renumbered from 0 in the order received. For example, three incoming
                // conditions get seq 0, 1 and 2.
                limitSubDy.set("seq", seq++);
                limitSubDy.set("limitno", dy.get("limitno"));
                // condattitem is copied as a whole collection, not as a single reference.
                limitSubDy.set("condattitem", dy.getDynamicObjectCollection("condattitem"));
                limitSubDy.set("condrel", dy.get("condrel"));
                limitSubDy.set("condvalue", dy.get("condvalue"));

            }
        }
    }

    /**
     * 设置结果汇总框
     *
     * @param resultMap 回填数据
     * @param entryDyn  实体录入
     */
    @SuppressWarnings("unchecked")
    private void setResultEntry(Map<String, Object> resultMap, DynamicObject entryDyn) {
        // Same replace-all pattern as setConEntry, but for results. Here "resultdata" arrives as a
        // List, not a DynamicObjectCollection.
        DynamicObjectCollection resultSubColl = entryDyn.getDynamicObjectCollection(
                "resultsubentryentity");
        resultSubColl.clear();
        // A null list leaves the result sub rows empty after the clear above.
        List<DynamicObject> resultList = (List<DynamicObject>) resultMap.get("resultdata");
        if (resultList != null) {
            int seq = 0;
            for (DynamicObject dy : resultList) {
                DynamicObject resultSubDy = resultSubColl.addNew();
                resultSubDy.set("seq", seq++);
                resultSubDy.set("resultitem", dy.getDynamicObject("resultitem"));
                resultSubDy.set("resultrel", dy.get("resultrel"));
                resultSubDy.set("resultvalue", dy.get("resultvalue"));
            }
        }
    }

    /**
     * 新增规则回调函数
     *
     * @param resultMap 回填数据
     * @param model     当前视图模型
     * @param view      当前视图
     */
    public void closedCallBackOfAdd(Map<String, Object> resultMap, IDataModel model, IFormView view) {
        // 模型进行创建新行，然后赋值。
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // The new row's index equals the current row count. For example, with 3 rows it goes to
        // index 3; with a null entry it goes to 0.
        int parentRow = 0;
        if (entryEntity != null) {
            parentRow = entryEntity.size();
        }
        IEntryOperate entryOperate = view.getModel();
        // The current row is pointed at the index the new row will take, matching the parentRow
        // that setEntryValue passes to model.setValue.
        entryOperate.setEntryCurrentRowIndex("entryentity", parentRow);
        // The row is appended directly on the full data entity rather than through the model.
        // setEntryValue therefore refreshes the entry views itself when it finishes.
        DynamicObject entryDyn = model.getDataEntity(true).getDynamicObjectCollection("entryentity").addNew();
        setEntryValue(resultMap, model, view, entryDyn, parentRow);
    }

    /**
     * 编辑规则回调函数
     *
     * @param resultMap 回填数据
     * @param model     当前视图模型
     * @param view      当前视图
     * @param actionId  页面id
     */
    public void closedCallBackOfEdit(Map<String, Object> resultMap, IDataModel model, IFormView view,
                                     String actionId) {
        // Strips the form-id prefix from the actionId. "wtp_incdeccond2" leaves "2", which is
        // parsed to row 2. A bare "wtp_incdeccond" (the add case) would leave "" and parseInt
        // would throw, so only edit action ids may come here.
        String substring = actionId.substring("wtp_incdeccond".length());
        int parentRow = Integer.parseInt(substring);
        DynamicObject entryDyn = model.getDataEntity(true).getDynamicObjectCollection("entryentity").get(
                parentRow);
        setEntryValue(resultMap, model, view, entryDyn, parentRow);
    }

    /**
     * Writes one dialog result into a main entry row. It sets the logic and text fields, then the
     * rule fields by trigger type, then the trigger fields, and finally the conditions, all in
     * init mode.
     */
    private void setEntryValue(Map<String, Object> resultMap, IDataModel model, IFormView view,
                               DynamicObject entryDyn, int parentRow) {
        // The trigger type is taken from the result map, not recomputed from the form's suittype.
        String triggerType = (String) resultMap.get("triggertype");
        model.beginInit();
        // 逻辑赋值
        entryDyn.set("conditionstr", resultMap.get("conditionstr"));
        entryDyn.set("resultstr", resultMap.get("resultstr"));
        entryDyn.set("logictype", resultMap.get("logictype"));
        entryDyn.set("logicstr", resultMap.get("logicstr"));
        // 规则赋值
        if (HRStringUtils.equals("D", triggerType)) {
            //D 类时系数默认存成0
            entryDyn.set("indecrvalue", BigDecimal.ZERO);
            // D rows always keep their rule as result sub rows, which are replaced from
            // "resultdata".
            setResultEntry(resultMap, entryDyn);
        } else {
            // The value is unboxed, so A-type results must include a non-null "seriallimit"
            // Boolean.
            boolean serialLimit = (Boolean) resultMap.get("seriallimit");
            // This field alone is set through the model at parentRow; the other fields are set
            // directly on entryDyn. parentRow must therefore really be this row's index.
            model.setValue("seriallimit", resultMap.get("seriallimit"), parentRow);
            entryDyn.set("curattitem", resultMap.get("curattitem"));
            // With serial limit on, the rule lives in the row's own fields, from the period and
            // shift/day types through to the increase/decrease value and the trigger-item flag.
            if (serialLimit) {
                entryDyn.set("serialperiod", resultMap.get("serialperiod"));
                entryDyn.set("shifttype", resultMap.get("shifttype"));
                entryDyn.set("daytype", resultMap.get("daytype"));
                entryDyn.set("battitem", resultMap.get("battitem"));
                entryDyn.set("indecrrel", resultMap.get("indecrrel"));
                entryDyn.set("indecrvalue", resultMap.get("indecrvalue"));
                entryDyn.set("istriggeritem", resultMap.get("istriggeritem"));
                // 如果场景为连续，需要把A规则结果汇总信息清空
                clearResultSubEntry(entryDyn);
            } else {
                // Without serial limit, A rows behave like D rows: the coefficient is stored as
                // zero and the results go into the sub rows.
                entryDyn.set("indecrvalue", BigDecimal.ZERO);
                setResultEntry(resultMap, entryDyn);
            }
        }
        entryDyn.set("triggercomp", resultMap.get("triggercomp"));
        // A missing triggerval or triggerresult defaults to 1. An explicit zero is kept here;
        // setInitValue turns zeros into 1 later.
        entryDyn.set("triggerval", getValueOrDefault(resultMap.get("triggerval"), BigDecimal.ONE));
        entryDyn.set("triggeritem", resultMap.get("triggeritem"));
        entryDyn.set("triggersign", resultMap.get("triggersign"));
        entryDyn.set("triggerresult", getValueOrDefault(resultMap.get("triggerresult"), BigDecimal.ONE));
        // 条件赋值
        setConEntry(resultMap, entryDyn);
        model.endInit();
        // The three entries are refreshed after endInit so the rows written directly on the data
        // entity reach the client.
        view.updateView("entryentity");
        view.updateView("condsubentryentity");
        view.updateView("resultsubentryentity");
    }

    /**
     * 打开规律班弹窗
     *
     * @param view 当前页面
     */
    @SuppressWarnings("unchecked")
    public void openRegularTimePage(IFormView view, boolean isFirst) {
        // Appends one more embedded regular-time page at the end of "regulartimeaddflex". Its
        // actionId and pageId are recorded in "regulartimecache".
        HashMap<String, Object> map = Maps.newHashMapWithExpectedSize(4);
        DynamicObject dataEntity = view.getModel().getDataEntity();
        DynamicObject createOrg = dataEntity.getDynamicObject("createorg");
        if (HRObjectUtils.isEmpty(createOrg)) {
            view.showErrorNotification(IncDecConfKDStringHelper.createOrg());
            return;
        }

        WTCPageCache pageCache = new WTCPageCache(view);
        //缓存格式：key：regularTimeActionId,value：pageId
        Map<String, String> regularTimeCache = (Map<String, String>) pageCache.get("regulartimecache", Map.class);
        // The first open finds no cache and starts an empty map.
        if (regularTimeCache == null) {
            //init
            regularTimeCache = Maps.newHashMapWithExpectedSize(1);
        }
        // At most ten pages are allowed. With ids 0..9 cached, the size is 10 and the next open is
        // refused with a tip.
        if (regularTimeCache.size() > 9) {
            view.showTipNotification(IncDecConfKDStringHelper.resultMax());
            return;
        }
        // The next id is the current size. For example, 3 cached pages give
        // "regulartimeactionid3". This depends on ids staying contiguous from 0, which moveData
        // keeps by renumbering.
        String actionId = "regulartimeactionid" + regularTimeCache.size();
        // 页面标识
        map.put("actionid", actionId);
        if (isFirst) {
            map.put("new", "new");
        }

        // A new flex keyed by actionId is inserted at position size, which is the end. showForm
        // below uses that same key as the InContainer target.
        dynamicFlex(actionId, view, regularTimeCache.size(), "regulartimeaddflex");
        map.put("createorg", String.valueOf(createOrg.getLong("id")));
        // The child opens in the parent's status, and its close callback is routed by class name.
        FormShowParameter parameter = WTCSheetUtil.showFormParameter(ShowType.InContainer, actionId,
                "wtp_incdecconftime", new CloseCallBack(CALLBACK_CLASSNAME, actionId), map, view.getFormShowParameter().getStatus());
        view.showForm(parameter);
        view.updateView("regulartimeflex");

        // 更新cache
        regularTimeCache.put(actionId, parameter.getPageId());
        pageCache.put("regulartimecache", regularTimeCache);
    }

    /**
     * 移动节点
     *
     * @param view          父页面
     * @param copyActionId  复制id
     * @param plugin        父页面插件
     * @param preAction     子页面actionId前缀
     * @param cacheKey      缓存key
     * @param sourceKey     源容器key
     * @param sourcePage    源页面
     * @param isTime        是否规律时间
     */

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void moveData(IFormView view, String copyActionId, IFormPlugin plugin, String preAction, String cacheKey, String sourceKey, String sourcePage, boolean isTime) {
        // Rebuilds all embedded pages with a duplicate of the page at copyActionId placed just
        // before the original. Old flexes are removed and new ones are created with ids renumbered
        // from 0.
        WTCPageCache pageCache = new WTCPageCache(view);
        Map<String, String> regularTimeCache = (Map<String, String>) pageCache.get(cacheKey, Map.class);
        // Without a cache there are no pages, so nothing is copied.
        if (regularTimeCache == null) {
            return;
        }
        // 第一步：获取该层所有开窗的数据
        List<HashMap<String, Object>> list = getListAndDeleteOldFlex(view, copyActionId, regularTimeCache, preAction, sourceKey, isTime);
        // 第二步：清空全局缓存
        pageCache.put(cacheKey, null);
        regularTimeCache = Maps.newHashMapWithExpectedSize(1);

        // 第三步：重新赋值
        int index = 0;
        for (HashMap<String, Object> map : list) {
            // Ids restart at 0. For example, with pages 0, 1 and 2 and copying 1, the list holds
            // old 0, copy of 1, old 1 and old 2, which become ids 0..3.
            String actionId = preAction + index;
            // Only the first rebuilt page gets the "new" marker, whatever the old order was.
            if (index == 0) {
                // 首行标记
                map.put("new", "new");
            }
            dynamicFlex(actionId, view, index, sourceKey);
            FormShowParameter parameter = WTCSheetUtil.showFormParameter(ShowType.InContainer,
                    actionId, sourcePage, new CloseCallBack(plugin, actionId), map, view.getFormShowParameter().getStatus());
            view.showForm(parameter);
            view.updateView(sourceKey);

            // 更新cache
            regularTimeCache.put(actionId, parameter.getPageId());
            index++;
        }
        pageCache.put(cacheKey, regularTimeCache);
    }

    /**
     * Builds one parameter map per cached index, with the create org and, when the child page
     * still exists, its current values under "data". The page at the copy index gets an extra map
     * first.
     */
    private List<HashMap<String, Object>> getListAndDeleteOldFlex(IFormView view, String copyActionId, Map<String, String> regularTimeCache, String preAction, String sourceKey, boolean isTime) {
        DynamicObject dataEntity = view.getModel().getDataEntity();
        DynamicObject createOrg = dataEntity.getDynamicObject("createorg");
        // 被复制的key的下标
        String copyIndexStr = copyActionId.substring(preAction.length());
        // One extra slot is reserved for the copied entry.
        List<HashMap<String, Object>> list = Lists.newArrayListWithExpectedSize(regularTimeCache.size() + 1);
        Integer copyIndex = Integer.valueOf(copyIndexStr);
        // Pages are visited by composed id 0..size-1 rather than by map order, so the list keeps
        // display order. This assumes contiguous ids.
        for (int index = 0; index < regularTimeCache.size(); index++) {
            String actionId = preAction + index;
            String pageId = regularTimeCache.get(actionId);
            HashMap<String, Object> map = Maps.newHashMapWithExpectedSize(4);
            map.put("createorg", String.valueOf(createOrg.getLong("id")));
            // A missing page id or closed child view still adds a map without "data". The slot
            // keeps its position and reopens empty, but it is never duplicated.
            if (HRStringUtils.isNotEmpty(pageId)) {
                IFormView subView = view.getView(pageId);
                if (subView != null) {
                    HashMap<String, Object> oldData = new HashMap<>(4);
                    DynamicObject subDy = subView.getModel().getDataEntity(true);
                    DynamicObject item = subDy.getDynamicObject("curattitem");
                    // Only the item's id is carried over; an empty item leaves the key out.
                    if (!HRObjectUtils.isEmpty(item)) {
                        oldData.put("curattitem", item.getLong("id"));
                    }
                    oldData.put("indecrrel", subDy.get("indecrrel"));
                    oldData.put("indecrvalue", subDy.get("indecrvalue"));
                    if (isTime) {
                        oldData.put("regulartime", subDy.get("regulartime"));
                    }
                    map.put("data", oldData);
                    // The copy goes into the list before the original. putAll is shallow, so both
                    // maps share the same oldData map.
                    if (index == copyIndex) {
                        HashMap<String, Object> copyMap = Maps.newHashMapWithExpectedSize(4);
                        copyMap.putAll(map);
                        // 复制数据
                        list.add(copyMap);
                    }
                }
            }
            list.add(map);
            // 相当于 关闭窗口
            Container flexPanel = (Container) view.getControl(sourceKey);
            flexPanel.deleteControls(new String[]{actionId});
        }
        return list;
    }

    /**
     * 清空窗口垃圾数据
     *
     * @param view      父页面
     * @param cacheKey  缓存key
     * @param flexKey   源容器key
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void clearRegularTimeCache(IFormView view, String cacheKey, String flexKey) {
        // Deletes the flex of every cached entry that has a non-empty page id, then nulls the
        // cache so a later load or open starts from an empty set.
        WTCPageCache pageCache = new WTCPageCache(view);
        Map<String, String> regularTimeCache = (Map<String, String>) pageCache.get(cacheKey, Map.class);
        if (regularTimeCache == null) {
            return;
        }
        Set<Map.Entry<String, String>> entries = regularTimeCache.entrySet();
        for (Iterator<Map.Entry<String, String>> iterator = entries.iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> next = iterator.next();
            String pageId = next.getValue();

            if (HRStringUtils.isNotEmpty(pageId)) {
                Container flexPanel = (Container) view.getControl(flexKey);
                flexPanel.deleteControls(new String[]{next.getKey()});
            }
        }
        pageCache.put(cacheKey, null);
    }

    /**
     * 查找组件，保存数据
     *
     * @param view 容器view
     * @param isTime 是否规律时间标识
     * @param cacheKey key
     */
    @SuppressWarnings("unchecked")
    public boolean checkAndSave(IFormView view, String cacheKey, boolean isTime) {
        // Restores any cached display rows, validates them, and only then replaces the main entry.
        // It returns false, with the main entry untouched, on the first failed check.
        String prefix = isTime ? "time" : "not";
        //先获取页面当前值(包括点开未保存的值)
        DynamicObjectCollection enties = view.getModel().getEntryEntity(prefix + "entryentity");
        WTCPageCache pageCache = new WTCPageCache(view);
        // The snapshot here is the one written by cacheNotOrTimeEntry.
        List<Map<String, Object>> entryDataList = (List<Map<String, Object>>) pageCache.get(cacheKey, List.class);
        if (WTCCollections.isNotEmpty(entryDataList)) {
            // The restore deletes and recreates the display rows, so the collection is read again
            // afterwards.
            fetchNotOrTimeEntryFromCache(view, isTime, prefix, entryDataList);
            enties = view.getModel().getEntryEntity(prefix + "entryentity");
        }
        // Validation runs before anything in the main entry is deleted.
        boolean check = check(view, enties, prefix, isTime);
        if (!check) {
            return false;
        }

        IDataModel model = view.getModel();
        model.beginInit();
        // The main entry is fully replaced by one row per display row, in the same order.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", enties.size());
        for (int index = 0; index < enties.size(); index++) {
            DynamicObject dataEntity = enties.get(index);
            // 规律班
            if (isTime) {
                // Regular-time rows store the time and build their condition text from it.
                model.setValue("regulartime", dataEntity.getInt("regulartimeshow"), index);
                model.setValue("conditionstr",
                        IncDecConfCondService.getInstance().condShow(dataEntity.getInt("regulartimeshow")), index);
            } else {
                // Non-regular rows always get the empty-condition text.
                model.setValue("conditionstr", IncDecConfKDStringHelper.empty(), index);
            }
            // The result text is built from the item, the relation and the value of the display
            // row.
            model.setValue("resultstr", IncDecConfCondService.getInstance()
                    .resultShowOfTime(dataEntity.getDynamicObject(prefix + "curattitemshow"),
                            dataEntity.getString(prefix + "indecrrelshow"),
                            dataEntity.getBigDecimal(prefix + "indecrvalueshow")), index);
            model.setValue("curattitem", dataEntity.get(prefix + "curattitemshow"), index);
            model.setValue("indecrrel", dataEntity.get(prefix + "indecrrelshow"), index);
            model.setValue("indecrvalue", dataEntity.get(prefix + "indecrvalueshow"), index);
        }
        model.endInit();
        view.updateView("entryentity");
        return true;
    }

    private void fetchNotOrTimeEntryFromCache(IFormView view, boolean isTime, String prefix,
                                              List<Map<String, Object>> entryDataList) {
        // Rebuilds the display entry from the cached maps. Keys are unprefixed, and the item is
        // set back from its stored id.
        IDataModel model = view.getModel();
        model.beginInit();
        model.deleteEntryData(prefix + "entryentity");
        model.batchCreateNewEntryRow(prefix + "entryentity", entryDataList.size());

        for (int index = 0; index < entryDataList.size(); index++) {
            Map<String, Object> entryDataMap = entryDataList.get(index);
            if (isTime) {
                model.setValue("regulartimeshow", entryDataMap.get("regulartimeshow"), index);
            }
            model.setValue(prefix + "curattitemshow", entryDataMap.get("curattitemshow"), index);
            model.setValue(prefix + "indecrrelshow", entryDataMap.get("indecrrelshow"), index);
            model.setValue(prefix + "indecrvalueshow", entryDataMap.get("indecrvalueshow"), index);
        }
        model.endInit();
        view.updateView(prefix + "entryentity");
    }


    /**
     * 校验分录数据，增减值须大于0且不超过9999999999.99
     *
     * @param enties 分录数据
     * @return true：合法
     */
    private boolean check(IFormView view, DynamicObjectCollection enties, String prefix, boolean isTime) {
        // The checks run in a fixed order and stop at the first failure, showing its message. An
        // empty entry fails at once.
        if (WTCCollections.isEmpty(enties)) {
            view.showErrorNotification(IncDecConfKDStringHelper.emptyEntry());
            return false;
        }
        // 维度明细数据中，累计项目的‘起算日期’ <= 当前数据的‘生效日期’
        // 获取bsed
        Date beSd = view.getModel().getDataEntity(true).getDate("bsed");
        for (DynamicObject dataEntity : enties) {
            // 规律班 时间小于0校验
            if (isTime) {
                int regularTime = dataEntity.getInt("regulartimeshow");
                // Zero passes; only negative regular times are rejected.
                if (regularTime < 0) {
                    view.showErrorNotification(IncDecConfKDStringHelper.regularTime());
                    return false;
                }
            }
            DynamicObject attItem = dataEntity.getDynamicObject(prefix + "curattitemshow");
            if (HRObjectUtils.isEmpty(attItem)) {
                view.showErrorNotification(IncDecConfKDStringHelper.item());
                return false;
            }
            // 优先使用首次起算日期作为判断
            Date beSdDate = attItem.containsProperty("firstbsed") ? attItem.getDate("firstbsed") : attItem.getDate("bsed");
            // Only a start date strictly after the header's bsed fails; the same day passes.
            if (beSdDate.after(beSd)) {
                view.showErrorNotification(IncDecConfKDStringHelper.itemBsEd(attItem.getString("name")));
                return false;
            }
            String rel = dataEntity.getString(prefix + "indecrrelshow");
            if (HRStringUtils.isEmpty(rel)) {
                view.showErrorNotification(IncDecConfKDStringHelper.indecRel());
                return false;
            }
            BigDecimal inDeCrValue = dataEntity.getBigDecimal(prefix + "indecrvalueshow");
            if (inDeCrValue == null) {
                view.showErrorNotification(IncDecConfKDStringHelper.value());
                return false;
            }
            // The value must be in (0, 9999999999.99]. For example, 0 and 10000000000 fail, while
            // 0.01 and 9999999999.99 pass.
            if (inDeCrValue.compareTo(BigDecimal.ZERO) <= 0 || inDeCrValue.compareTo(
                    new BigDecimal("9999999999.99")) > 0) {
                view.showErrorNotification(IncDecConfKDStringHelper.incrDecrValue());
                return false;
            }
        }
        return true;
    }

    /**
     * 初始化 规律班结果汇总容器
     *
     * @param plugin 插件
     * @param view   当前页面
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void loadTimeSub(IFormPlugin plugin, IFormView view) {
        // On first load, embeds one regular-time page per main entry row and passes the whole row
        // as "load_time_sub_view". The actionIds are registered in "regulartimecache".
        WTCPageCache pageCache = new WTCPageCache(view);

        //缓存格式：key：regularTimeActionId,value：pageId
        Maps maps = pageCache.get("regulartimecache", Maps.class);
        // Any cached value stops the rebuild, so repeated calls do not embed duplicate pages.
        if (maps != null) {
            return;
        }
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        DynamicObject createOrg = view.getModel().getDataEntity().getDynamicObject("createorg");
        int idx = 0;
        // Ids are assigned 0..n-1 in row order, which keeps the contiguous-id rule that
        // openRegularTimePage and moveData rely on.
        Map<String, String> regularTimeCache = Maps.newHashMapWithExpectedSize(entryEntity.size());
        for (DynamicObject dy : entryEntity) {
            HashMap<String, Object> map = new HashMap<>(16);
            if (idx == 0) {
                // 首行标记
                map.put("new", "new");
            }
            map.put("load_time_sub_view", dy);
            String actionId = "regulartimeactionid" + idx;

            // 页面标识
            map.put("actionid", actionId);
            map.put("createorg", String.valueOf(createOrg.getLong("id")));
            // Each flex is inserted at idx, so the pages appear in row order.
            dynamicFlex(actionId, view, idx, "regulartimeaddflex");
            // view是主界面，然后把actionid当成id
            FormShowParameter parameter = WTCSheetUtil.showFormParameter(ShowType.InContainer,
                    actionId, "wtp_incdecconftime", new CloseCallBack(plugin, actionId), map, view.getFormShowParameter().getStatus());
            view.showForm(parameter);
            view.updateView("regulartimeflex");
            regularTimeCache.put(actionId, parameter.getPageId());
            idx++;
        }
        pageCache.put("regulartimecache", regularTimeCache);
    }


    /**
     * 打开非规律班条件子页面
     *
     * @param view 当前页面
     */
    @SuppressWarnings("unchecked")
    public void openNotCondPage(IFormView view, boolean isFirst) {
        // Same flow as openRegularTimePage, but for non-regular pages: "wtp_incdecconfno" in
        // "notaddflex", tracked in "notcondcache", with the same limit of ten.
        DynamicObject dataEntity = view.getModel().getDataEntity();
        DynamicObject createOrg = dataEntity.getDynamicObject("createorg");
        if (HRObjectUtils.isEmpty(createOrg)) {
            view.showErrorNotification(IncDecConfKDStringHelper.createOrg());
            return;
        }
        HashMap<String, Object> map = Maps.newHashMapWithExpectedSize(4);
        WTCPageCache pageCache = new WTCPageCache(view);

        //缓存格式：key：notCondActionId,value：pageId
        Map<String, String> notCondCache = (Map<String, String>) pageCache.get("notcondcache", Map.class);
        if (notCondCache == null) {
            notCondCache = Maps.newHashMapWithExpectedSize(1);
        }
        // Ten cached pages (ids 0..9) block another open.
        if (notCondCache.size() > 9) {
            view.showTipNotification(IncDecConfKDStringHelper.resultMax());
            return;
        }
        // The id is the current size, for example "notcondactionid4" when four pages exist.
        String actionId = "notcondactionid" + notCondCache.size();

        // 页面标识
        map.put("actionid", actionId);
        dynamicFlex(actionId, view, notCondCache.size(), "notaddflex");
        if (isFirst) {
            map.put("new", "new");
        }
        // 传递当前页面的创建组织
        map.put("createorg", String.valueOf(createOrg.getLong("id")));

        FormShowParameter parameter = WTCSheetUtil.showFormParameter(ShowType.InContainer, actionId,
                "wtp_incdecconfno", new CloseCallBack(CALLBACK_CLASSNAME, actionId), map, view.getFormShowParameter().getStatus());
        view.showForm(parameter);
        view.updateView("notflex");

        // 更新cache
        notCondCache.put(actionId, parameter.getPageId());
        pageCache.put("notcondcache", notCondCache);
    }

    @SuppressWarnings("rawtypes")
    public void loadNotCondSub(IFormPlugin plugin, IFormView view) {
        // First-load counterpart of openNotCondPage. It embeds one page per main entry row and
        // passes the row as "load_notcond_sub_view". The map it fills is saved under
        // "notcondcache".
        WTCPageCache pageCache = new WTCPageCache(view);
        //缓存格式：key：notCondActionId,value：pageId
        Maps maps = pageCache.get("notcondcache", Maps.class);
        // An existing cache skips the rebuild.
        if (maps != null) {
            return;
        }
        DynamicObject createOrg = view.getModel().getDataEntity().getDynamicObject("createorg");
        int idx = 0;
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        Map<String, String> notCondCache = Maps.newHashMapWithExpectedSize(entryEntity.size());
        for (DynamicObject dy : entryEntity) {
            HashMap<String, Object> map = new HashMap<>(16);
            if (idx == 0) {
                // 首行标记
                map.put("new", "new");
            }
            map.put("load_notcond_sub_view", dy);
            String actionId = "notcondactionid" + idx;
            map.put("createorg", String.valueOf(createOrg.getLong("id")));
            // 页面标识
            map.put("actionid", actionId);
            dynamicFlex(actionId, view, idx, "notaddflex");
            FormShowParameter parameter = WTCSheetUtil.showFormParameter(ShowType.InContainer, actionId,
                    "wtp_incdecconfno", new CloseCallBack(plugin, actionId), map, view.getFormShowParameter().getStatus());
            view.showForm(parameter);
            view.updateView("notflex");
            notCondCache.put(actionId, parameter.getPageId());
            idx++;
        }
        pageCache.put("notcondcache", notCondCache);
    }

    private String dynamicFlex(String key, IFormView view, int index, String sourceFlex) {
        // Creates an empty flex panel keyed by key, with zero top and bottom margins, so stacked
        // child pages sit flush. It inserts the panel into sourceFlex and returns the key.
        Container flexPanel = (Container) view.getControl(sourceFlex);
        FlexPanelAp childFlex = new FlexPanelAp();
        childFlex.setKey(key);
        Margin margin = new Margin();
        margin.setBottom("0px");
        margin.setTop("0px");
        Style style = new Style();
        style.setMargin(margin);
        childFlex.setStyle(style);
        // insertControls places the panel at index. For example, index 2 makes it the third child.
        flexPanel.insertControls(index, Collections.singletonList(childFlex.createControl()));
        return key;
    }

    /**
     * 条件合法性校验：不能分组，条件数不超过10，并通过公共校验
     *
     * @param view        页面
     * @param conditions  前端传回的表达式
     * @return  true：合法
     */
    public boolean checkDataTime(IFormView view, String conditions) {
        // 为空ok
        if (HRStringUtils.isEmpty(conditions)) {
            return true;
        }
        // 条件不能是分组
        if (conditions.contains("is_or_isSub")) {
            view.showTipNotification(ExKDStringHelper.gradeError());
            return false;
        }
        RuleConditionInfo accessDto = WTCSerializationUtils.fromJsonString(
                conditions, RuleConditionInfo.class);
        if (accessDto == null) {
            // A null deserialisation result is accepted as valid.
            return true;
        }
        List<ConditionInfo> conditionList = accessDto.getConditionList();
        // Eleven conditions are refused with a tip; ten pass.
        if (conditionList.size() > 10) {
            view.showTipNotification(IncDecConfKDStringHelper.condMax());
            return false;
        }
        // 调用后端公共校验方法是否合法
        RuleValidateInfo info = RuleValidateUtil.validCondition(conditions, true);
        if (!info.isSuccess()) {
            // The common validator's messages are joined with commas and appended to the
            // range-date error text.
            view.showTipNotification(
                    IncDecConfKDStringHelper.rangeDateError() + String.join(",", info.getMsgList()));
            return false;
        }
        return true;
    }

    /**
     * 判断是否有条件
     * @param conditions 条件表达式
     * @return true：有条件
     */
    public boolean haveDataTime(String conditions) {
        // True only when the text is non-empty, deserialises, and contains at least one condition.
        if (HRStringUtils.isEmpty(conditions)) {
            return false;
        }
        RuleConditionInfo accessDto = null;
        accessDto = WTCSerializationUtils.fromJsonString(
                conditions, RuleConditionInfo.class);
        if (accessDto == null) {
            return false;
        }
        List<ConditionInfo> conditionList = accessDto.getConditionList();
        if (conditionList != null && !conditionList.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 是否存在启用连续限制的数据
     *
     * @param boId 业务id
     * @return true:连续
     */
    public boolean serialLimit(long boId) {
        // Reports whether any "wtp_incdecconf" record with this boid, in data status 0, 1 or 2,
        // has an entry row with serial limit enabled.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_incdecconf");
        QFilter boIdQFilter = new QFilter("boid", "=", boId);
        boIdQFilter.and(getDataStatus());
        boIdQFilter.and(new QFilter("entryentity.seriallimit", "=", "1"));
        DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[]{boIdQFilter});
        // Full objects are loaded only to test that at least one exists; a null array counts as
        // none.
        return dynamicObjects != null && dynamicObjects.length > 0;
    }

    private QFilter getDataStatus() {
        // The filter always allows exactly the data statuses "0", "1" and "2".
        List<String> dataStatusList = Lists.newArrayListWithExpectedSize(3);
        dataStatusList.add("0");
        dataStatusList.add("1");
        dataStatusList.add("2");
        return new QFilter("datastatus", "in", dataStatusList);
    }

    private Object getValueOrDefault(Object value,Object defaultValue){
        // Only null is replaced; zero and other values pass through unchanged.
        if (null == value)  {
            return defaultValue;
        }
        return value;
    }

    private void clearResultSubEntry(DynamicObject entryDyn){
        // Used for serial-limit A rows, so results left from a former non-serial rule are not
        // kept.
        DynamicObjectCollection resultSubColl = entryDyn.getDynamicObjectCollection(
                "resultsubentryentity");
        resultSubColl.clear();
    }

    public void replaceResultStrAndCondStr(DynamicObject dataEntity) {
        // Rebuilds each row's "resultstr" and "conditionstr" from its stored fields and sub rows.
        // Rows are chosen by the header's trigger type and the row's serial-limit flag.
        DynamicObjectCollection entities = dataEntity.getDynamicObjectCollection("entryentity");
        if (entities != null && entities.size() > 0) {
            // The combo data is initialised once, before any strings are built. Nothing is done
            // when the entry is null or empty.
            IncDecConfCondService.getInstance().initComboData();
            // 结果汇总重新拼接
            for (DynamicObject entity : entities) {
                String triggerType = dataEntity.getString("triggertype");
                String resultStr;
                if (HRStringUtils.equals("D", triggerType)) {
                    DynamicObjectCollection collection = entity.getDynamicObjectCollection("resultsubentryentity");
                    List<String> resultList = Lists.newArrayListWithCapacity(collection.size());
                    collection.forEach(r -> {
                                resultList.add(IncDecConfCondService.getInstance().getOneResultStr(r));
                            }
                    );
                    // The result parts are joined with a full-width semicolon. For example, parts
                    // "a" and "b" give "a；b", and no result rows give "".
                    resultStr = String.join("；", resultList);
                } else {
                    boolean serialLimit = entity.getBoolean("seriallimit");
                    if (serialLimit) {
                        // Serial-limit rows build their text from the row's own fields instead of
                        // from sub rows.
                        resultStr = IncDecConfCondService.getInstance().resultShow(entity);
                    } else {
                        DynamicObjectCollection collection = entity.getDynamicObjectCollection("resultsubentryentity");
                        List<String> resultList = Lists.newArrayListWithCapacity(collection.size());
                        collection.forEach(r -> {
                                    resultList.add(IncDecConfCondService.getInstance().getOneResultStr(r));
                                }
                        );
                        resultStr = String.join("；", resultList);
                    }
                }
                entity.set("resultstr", resultStr);
                // The condition text combines the condition sub rows with the row's logic string
                // and logic type.
                String conditionStr = IncDecConfCondService.getInstance().condShow(entity.getDynamicObjectCollection("condsubentryentity"), entity.getString("logicstr"),entity.getString("logictype"));
                entity.set("conditionstr", conditionStr);
            }
        }
    }
    public void setInitValue(DynamicObject dataEntity) {
        DynamicObjectCollection entities = dataEntity.getDynamicObjectCollection("entryentity");
        if (WTCCollections.isEmpty(entities)) {
            return;
        }
        for (DynamicObject entity : entities) {
            BigDecimal triggerVal = entity.getBigDecimal("triggerval");
            // compareTo is used so that any zero, whatever its scale, becomes 1. For example, 0.00
            // becomes 1 and 2.5 is kept; the same rule applies to triggerresult.
            entity.set("triggerval", BigDecimal.ZERO.compareTo(triggerVal) == 0 ? BigDecimal.ONE : triggerVal);
            BigDecimal triggerResult = entity.getBigDecimal("triggerresult");
            entity.set("triggerresult", BigDecimal.ZERO.compareTo(triggerResult) == 0 ? BigDecimal.ONE : triggerResult);
        }
    }
}
