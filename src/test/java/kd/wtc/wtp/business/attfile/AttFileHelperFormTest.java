/*
 * Exercises the form side of AttFileHelper: jumps to the pages of blocking business data,
 * permission filters for lists and F7 pickers, field behaviours on a stub form, file queries and
 * small utilities, and the adjustments made to schedule import, export and submit. Each test runs
 * on the in-memory DataStore. setUp empties the store, then saves one grant so that user 1 holds
 * wtp_attfilebase in org 1. The shared FormView wraps a model whose entity sits in org 1. The
 * helper records shown forms, updated keys and errors on that view, and the assertions read them
 * back. Stored rows come from the static builders of AttFileHelperTest, so their defaults (org
 * ORG1, MAX end) hold here too.
 */
package kd.wtc.wtp.business.attfile;

import static kd.wtc.wtp.business.attfile.AttFileHelperTest.MAX;
import static kd.wtc.wtp.business.attfile.AttFileHelperTest.day;
import static kd.wtc.wtp.business.attfile.AttFileHelperTest.load;
import static kd.wtc.wtp.business.attfile.AttFileHelperTest.newFile;
import static kd.wtc.wtp.business.attfile.AttFileHelperTest.map;
import static kd.wtc.wtp.business.attfile.AttFileHelperTest.row;
import static kd.wtc.wtp.business.attfile.AttFileHelperTest.save;
import static kd.wtc.wtp.business.attfile.AttFileHelperTest.schedule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.DataModel;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;

/**
 * What the file pages, lists and import/export ask of the helper, on forms and files of
 * the store.
 */
public class AttFileHelperFormTest {

    private FormView view;

    @Before
    public void setUp() {
        // Emptying the store first keeps rows saved by one test from changing the counts and org
        // lists of another.
        DataStore.clear();
        // Without this grant the org conditions expected below, such as "org in [1]", would have
        // no org to list.
        save("perm_userperm", "user", 1L, "entity", "wtp_attfilebase", "org", 1L);
        // The model entity carries org 1, which setEntryF7QFilter later hands on as the use org of
        // the F7 list.
        view = new FormView(new DataModel(row("org", row("id", 1L))));
    }

    @Test
    public void file7JumpToTheBlockingData() {
        List<Long> boIds = Collections.singletonList(1L);
        // Four kinds of blocking data are asked for, but only three pages open: the list of shown
        // form ids has no page for swsBillData. The stop date 2024-03-01 reaches the pages as
        // 2024-02-29, the day before it.
        AttFileHelper.jumpToCheckDataPage("otBillData", boIds, day(2024, 3, 1), MAX, Collections.singletonList("OT-1"), view, null);
        AttFileHelper.jumpToCheckDataPage("signCardData", boIds, day(2024, 3, 1), MAX, null, view, null);
        AttFileHelper.jumpToCheckDataPage("vaBillData", boIds, day(2024, 3, 1), MAX, null, view, "other");
        AttFileHelper.jumpToCheckDataPage("swsBillData", boIds, day(2024, 3, 1), MAX, null, view, null);

        List<FormShowParameter> shown = view.getShownForms();
        assertEquals(Arrays.asList("wtp_overtimebill", "wtc_signcard", "wtp_adjustmentbill"),
            shown.stream().map(FormShowParameter::getFormId).collect(Collectors.toList()));
        assertEquals(day(2024, 2, 29), shown.get(0).getCustomParam("startDate"));
        assertEquals("OPEN_SOURCE_STOP_ATTFILE", shown.get(0).getCustomParam("openSource"));
        assertEquals(boIds, shown.get(1).getCustomParam("attFileBoIdList"));
        // The sign-card page gets the same day-before date, but as a JSON string rather than a
        // Date.
        assertEquals(JSONObject.toJSONString(day(2024, 2, 29)), shown.get(1).getCustomParam("startdate"));
        // Passing "other" as the last argument for vaBillData opens that page under app wtam.
        assertEquals("wtam", shown.get(2).getAppId());
    }

    @Test
    public void file8ListAndF7PermissionFilters() {
        // The user's data rule on wtp_wsschedule limits org to [1], which appears as the third
        // condition of the list filter.
        save("perm_datarule", "user", 1L, "app", "wtam", "entity", "wtp_wsschedule", "property", "org", "cp", "in", "value",
            Collections.singletonList(1L));
        // For wtp_vafilebase the data rule (org = 5) and the grant (org 5) each give one
        // condition. getAuthQFilter on wtp_vafilegroup returns both below, with the attfilevid.
        // prefix.
        save("perm_datarule", "user", 1L, "app", "wtabm", "entity", "wtp_vafilebase", "property", "org", "cp", "=", "value", 5L);
        save("perm_userperm", "user", 1L, "entity", "wtp_vafilebase", "org", 5L);

        assertEquals("[iscurrentversion = true, datastatus = 1, org in [1]]",
            AttFileHelper.getScheduleListFilter(false, false, null, null, "wtp_wsschedule", "wtam").toString());
        // With the "details" argument the common filter has three conditions. With Boolean.TRUE
        // and no detail key only the version condition is left, compared with 0.
        assertEquals(3, AttFileHelper.getScheduleCommonQFilter(true, null, "details", "wtp_wsschedule", "wtam").size());
        assertEquals("[iscurrentversion = 0]",
            AttFileHelper.getScheduleCommonQFilter(true, Boolean.TRUE, null, "wtp_wsschedule", "wtam").toString());
        // F7 of files: the orgs the user holds, from custom params or from the parent page's entity
        List<QFilter> filters = new ArrayList<>();
        FormShowParameter f7 = new FormShowParameter();
        f7.setCustomParam("fileF7AppId", "wtam");
        f7.setCustomParam("fileF7FormId", "wtp_attfilebase");
        // The app and form ids come from the custom params fileF7AppId and fileF7FormId, so the
        // filter is built for wtp_attfilebase under wtam with no parent page.
        AttFileHelper.addOrgQFilter(filters, f7, null);
        assertEquals("[org in [1]]", filters.toString());
        // This second grant on the same entity has no org, and after it getAttFileF7OrgFilter
        // returns null instead of an org list.
        save("perm_userperm", "user", 1L, "entity", "wtp_attfilebase");
        assertNull(AttFileHelper.getAttFileF7OrgFilter("wtam", "wtp_attfilebase"));
        QFilter[] auth = AttFileHelper.getAuthQFilter("wtp_vafilegroup");
        assertEquals("attfilevid.org = 5", auth[0].toString());
        assertEquals("attfilevid.org in [5]", auth[1].toString());
    }

    @Test
    public void file9FormFieldBehaviours() {
        DataModel model = (DataModel) view.getModel();
        model.setValue("adminorg", row("id", 10L));
        model.setValue("affiliateadminorg", row("id", 20L));
        // ismanaged ends up true for admin org 10 and affiliate admin org 20, the values set
        // above.
        AttFileHelper.setIsManaged("adminorg", model);
        assertEquals(true, model.getDataEntity().get("ismanaged"));

        // "mode" only needs to exist as a control. The card field is a TextEdit so that its
        // must-input flag can be read.
        view.addControl(new Control("mode"));
        TextEdit card = view.addControl(new TextEdit("card"));
        model.setValue("mode", "B");
        // Mode "B" leaves the card optional, and the view records "card" as an updated key. Below,
        // mode "A" makes the card required and an empty mode does not.
        AttFileHelper.setCardIsMustInput(model, view);
        assertFalse(card.isMustInput());
        assertEquals(Collections.singletonList("card"), view.getUpdatedKeys());
        assertTrue(AttFileHelper.getCardIsMustInput("A"));
        assertFalse(AttFileHelper.getCardIsMustInput(""));

        model.setValue("ws", row("id", 7L, "timezoneid", row("id", 8L)));
        // The time zone is taken from the selected row's timezoneid, so tz.id reads 8, not the
        // row's own id 7.
        AttFileHelper.setTimeZoneByWs("ws", model);
        assertEquals(8L, model.getDataEntity().getLong("tz.id"));

        BasedataEdit vp = view.addControl(new BasedataEdit("vp"));
        BasedataEdit period = view.addControl(new BasedataEdit("period"));
        view.addControl(new BasedataEdit("ws"));
        // Each of the listed basedata controls gets exactly one before-F7 listener.
        AttFileHelper.addFileEntrySelectListener(view, event -> { });
        assertEquals(1, vp.getBeforeF7SelectListeners().size());
        assertEquals(1, period.getBeforeF7SelectListeners().size());

        BeforeF7SelectEvent withOrg = new BeforeF7SelectEvent(vp, new ListShowParameter());
        // When the data entity has an org, the F7 list opens with that org (1) as its use org.
        AttFileHelper.setEntryF7QFilter(withOrg, "vp", view, model.getDataEntity());
        assertEquals(Long.valueOf(1L), ((ListShowParameter) withOrg.getFormShowParameter()).getUseOrgId());
        BeforeF7SelectEvent noOrg = new BeforeF7SelectEvent(vp, new ListShowParameter());
        // A row with no org cancels the selection and leaves exactly one error on the view.
        AttFileHelper.setEntryF7QFilter(noOrg, "vp", view, row("number", "F1"));
        assertTrue(noOrg.isCancel());
        assertEquals(Collections.singletonList("请先选择“考勤管理组织”。"), view.getErrors());

        // Two employee groups are stored: one with business field 104010 and one with another
        // value. The filter column lists the second group's id and "1".
        save("hbss_empgroup", "bussinessfield", 104010L);
        DynamicObject other = save("hbss_empgroup", "bussinessfield", 999L);
        FilterContainerInitArgs args = new FilterContainerInitArgs();
        CommonBaseDataFilterColumn column = new CommonBaseDataFilterColumn("empgroup.id");
        column.getComboItems().add(new ComboItem(String.valueOf(other.getLong("id"))));
        column.getComboItems().add(new ComboItem("1"));
        args.getCommonFilterColumns().add(column);
        // Only item "1" remains, so the column loses the group whose business field is not 104010.
        AttFileHelper.empGroupFilterContainer(args, "empgroup.id");
        assertEquals(Collections.singletonList("1"), column.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
    }

    @Test
    public void file10FileQueriesAndUtilities() {
        // a file of two versions: its first is cut by a change from 2024-02-01
        DynamicObject file = newFile("F100", day(2024, 1, 1), "empposorgrel", row("id", 41L), "adminorg", row("id", 42L));
        // boid names the file across its versions, and sourcevid names the version row. Saving
        // again with a later bsed yields a second sourcevid.
        long boId = file.getLong("boid");
        long first = file.getLong("sourcevid");
        file.set("bsed", day(2024, 2, 1));
        // Running save again with bsed moved to 2024-02-01 splits the file, so the reloaded
        // current row points at a new version.
        OperationServiceHelper.executeOperate("save", "wtp_attfilebase", new DynamicObject[] {file}, OperateOption.create());
        long second = load("wtp_attfilebase", boId).getLong("sourcevid");
        long other = newFile("F200", day(2024, 1, 1), "employee", row("id", 14000L)).getLong("boid");
        // The other file's boid is in the query set but also in the excluded set, so only the two
        // versions of F100 come back, first then second.
        assertEquals(Arrays.asList(first, second), AttFileHelper.getAttFileByFileBoId(new HashSet<>(Arrays.asList(boId, other)),
            Collections.singleton(other), false, "id,boid", null).stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()));
        // 14000 is the employee id given to F200, and two rows come back for it.
        assertEquals(2, AttFileHelper.queryAttListByPersonIdSet(Collections.singleton(14000L)).size());
        List<DynamicObject> sorted = AttFileHelper.getAttFileByFileBoId(Collections.singleton(boId), false);
        // With true, sorting on bsed puts the 2024-02-01 version ahead of the 2024-01-01 one.
        AttFileHelper.sortAttFileList(sorted, "bsed", true);
        assertEquals(second, sorted.get(0).getLong("id"));
        // The revision record holds two entries for the two-version file. An unknown boid such as
        // 300 gives null, not an empty record.
        assertEquals(2, AttFileHelper.obtainReviseRecordByBoId(boId).getData().size());
        assertNull(AttFileHelper.obtainReviseRecordByBoId(300L));
        // The first version carries the empposorgrel row, and its admin org 42 comes back keyed by
        // that version id.
        assertEquals(42L, AttFileHelper.getAttFileEmpPosOrgRels(Collections.singleton(first)).get(first).getAdminOrgId());

        // The key is the person id followed by the date as yyyy-MM-dd, so 1000 and 2024-03-01 give
        // "10002024-03-01".
        assertEquals("10002024-03-01", AttFileHelper.getPersonDateFileKey(row("person", row("id", 1000L)), day(2024, 3, 1)));
        // The start is 15 hours into 2024-03-01, yet the list still holds three days, 1 to 3
        // March, so the time of day does not drop the first day. A start after the end gives null.
        assertEquals(3, AttFileHelper.getDateListByDateRange(new Date(day(2024, 3, 1).getTime() + 54000000L), day(2024, 3, 3)).size());
        assertNull(AttFileHelper.getDateListByDateRange(day(2024, 3, 3), day(2024, 3, 1)));
        DynamicObject[] baseData = {row("status", "C", "enable", "1"), row("status", "A", "enable", "1"), row("name", "x")};
        assertEquals(2, AttFileHelper.filterAuditedBaseData(baseData).length);
        List<Map<String, Object>> queryList = new ArrayList<>();
        // The param map holds the person's number and the admin org's id, not the rows themselves.
        AttFileHelper.getDepQueryParamList(queryList, row("person", row("number", "P1"), "adminorg", row("id", 5L)));
        assertEquals(map("number", "P1", "adminorg", 5L), queryList.get(0));

        DynamicObject copy = new DynamicObject("wtp_attfilebase");
        // card is copied, id and datastatus stay null, and iscurrentversion is set true on the
        // copy.
        AttFileHelper.copySaveNotTimeHisModelData(row("id", 1L, "boid", 1L, "card", "A1", "datastatus", "1"), copy, "false");
        assertEquals("A1", copy.getString("card"));
        assertNull(copy.get("id"));
        assertNull(copy.get("datastatus"));
        assertEquals(true, copy.get("iscurrentversion"));
        QFilter dateFilter = new QFilter("bsed", ">=", day(2024, 3, 1)).and("bsed", "<=", day(2024, 3, 31));
        // resetDateQFilter returns a new filter on startdate and enddate. It also rewrites the
        // passed filter in place into id >= 0 conditions.
        QFilter rebuilt = AttFileHelper.resetDateQFilter("startdate", "enddate", null, null, dateFilter);
        assertEquals("id >= 0 [and (id >= 0)]", dateFilter.toString());
        // The rebuilt filter matches ranges that overlap March 2024: 1 February to 10 March
        // overlaps, 1 to 10 April does not.
        assertTrue(rebuilt.test(row("startdate", day(2024, 2, 1), "enddate", day(2024, 3, 10))));
        assertFalse(rebuilt.test(row("startdate", day(2024, 4, 1), "enddate", day(2024, 4, 10))));

        // The superior of depemp 10 is 20, and the charge of org 5 is person 30, read back under
        // the key person_id.
        save("hrpi_superiorrel", "depemp", 10L, "superior", row("id", 20L));
        save("haos_orgcharge", "adminorg", 5L, "person", row("id", 30L));
        assertEquals(20L, AttFileHelper.getDirectSuperiorByDepempId(Collections.singletonList(10L)).get(10L).get(0).get("superior"));
        assertEquals(30L, AttFileHelper.getMainChargeByOrg(Collections.singletonList(5L)).get(0).get("person_id"));
    }

    @Test
    public void file11ScheduleImportExportAndSubmit() {
        Map<String, String> ops = new HashMap<>();
        // The suffix is appended to each schedule entity name: wtp_wsschedule_dg maps to save and
        // wtp_vpschedule_dg to saverule.
        AttFileHelper.resetSubmitOPs(ops, "_dg");
        assertEquals("save", ops.get("wtp_wsschedule_dg"));
        assertEquals("saverule", ops.get("wtp_vpschedule_dg"));

        long boId = newFile("F100", day(2024, 1, 5)).getLong("boid");
        ImportBillData schedules = new ImportBillData("wtp_wsschedule_dg");
        // Import rows name files by number: F100 exists in org ORG1, F999 does not.
        JSONObject known = JSONObject.parseObject("{\"attfileid\":{\"number\":\"F100\"}}");
        JSONObject unknown = JSONObject.parseObject("{\"attfileid\":{\"number\":\"F999\"}}");
        schedules.getData().put("0", known);
        schedules.getData().put("1", unknown);
        ImportBillData other = new ImportBillData("wtp_attfilebase");
        JSONObject file = JSONObject.parseObject("{\"attfileid\":{\"number\":\"F100\"}}");
        other.getData().put("0", file);
        // Only rows of the suffixed work-schedule bill get an org. The known file's org number is
        // written in, while the unknown file's row and the wtp_attfilebase bill's row stay without
        // one.
        AttFileHelper.resetImportOpAndScheduleOrgID(Arrays.asList(schedules, other));
        assertEquals("ORG1", known.getJSONObject("org").getString("number"));
        assertFalse(unknown.containsKey("org"));
        assertFalse(file.containsKey("org"));

        ExportHeaderWriterFormat header = new ExportHeaderWriterFormat("wtp_wsschedule_dg");
        // org and ws are both properties and fields of the header, and the reset removes org from
        // the properties.
        header.getProperties().addAll(Arrays.asList("org", "ws"));
        header.getFields().addAll(Arrays.asList("org", "ws"));
        ExportHeaderWriterFormat next = new ExportHeaderWriterFormat("wtp_wsentry");
        next.setStartColNumber(5);
        header.getNext().add(next);
        // After the reset, the nested wtp_wsentry header starts at column 7 instead of 5.
        AttFileHelper.resetExportFields(Collections.singletonList(header), "_dg");
        assertEquals(Collections.singletonList("ws"), header.getProperties());
        assertEquals(7, next.getStartColNumber());

        // Both schedules carry boid 0 and point at the file saved above, which starts on
        // 2024-01-05.
        DynamicObject newWs = schedule("wtp_wsschedule", boId, "boid", 0L);
        DynamicObject newVp = schedule("wtp_vpschedule", boId, "boid", 0L);
        // The plain string in the array passes through without error. The wtp_wsschedule row takes
        // the file's start and MAX as its end, while the wtp_vpschedule row gets no bsed.
        AttFileHelper.resetBaseScheduleDate(new Object[] {newWs, newVp, "text"});
        assertEquals(day(2024, 1, 5), newWs.getDate("bsed"));
        assertEquals(MAX, newWs.getDate("bsled"));
        assertNull(newVp.get("bsed"));
    }
}
