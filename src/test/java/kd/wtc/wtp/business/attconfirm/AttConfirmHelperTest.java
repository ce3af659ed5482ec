/*
 * Tests AttConfirmHelper against stub storage and form classes. The areas covered are bill
 * generation from daily and period item values, writing confirm and revoke fields, collecting file
 * ids, opening the result page, invalidation messages, checking the last record, permission
 * checks, list search filtering, and message template selection. Every test starts from an empty
 * DataStore with user 1 as the current user. Rows are created with save, which is shared with
 * PeriodServiceHelperTest, and dates are built with day(month, day).
 */
package kd.wtc.wtp.business.attconfirm;

import static kd.wtc.wtp.business.attperiod.PeriodServiceHelperTest.day;
import static kd.wtc.wtp.business.attperiod.PeriodServiceHelperTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.DataModel;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordModeEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordStatusEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordTypeEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConfirmDataStatusEnum;
import kd.wtc.wtp.common.kdstring.AttConfirmKDString;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordGenModel;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordModel;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordOpResult;

public class AttConfirmHelperTest {
    /**
     * The helper is a singleton obtained once and shared by every test.
     */
    private final AttConfirmHelper helper = AttConfirmHelper.getInstance();
    private final HRBaseServiceHelper records = new HRBaseServiceHelper("wtam_attconrecord");
    private final HRBaseServiceHelper bills = new HRBaseServiceHelper("wtam_attconfirmbill");

    /**
     * Sets only the id, type, file boid and range. Every other field stays null or 0, which the
     * tests use to mean that the field has no value.
     */
    static AttConfirmRecordModel model(long id, AttConRecordTypeEnum type, long fileBoId, Date start, Date end) {
        AttConfirmRecordModel model = new AttConfirmRecordModel();
        model.setId(id);
        model.setType(type);
        model.setAttFile(fileBoId);
        model.setStartDate(start);
        model.setEndDate(end);
        return model;
    }

    /**
     * Renders the entries of the record's bill as "attitem=value" joined by commas in stored
     * order. A bill without entries gives "".
     */
    private String entries(long recordId) {
        return bills.loadDynamicObject(new QFilter("attconrecord", "=", recordId)).getDynamicObjectCollection("entryentity")
            .stream().map(e -> e.getLong("attitem") + "=" + e.getString("value")).collect(Collectors.joining(","));
    }

    @Before
    public void setUp() {
        // Clears the store so that rows from earlier tests cannot match. User 1 is also the user
        // that the perm_userperm rows grant.
        DataStore.clear();
        RequestContext.get().setCurrUserId(1L);
    }

    /** Bills from daily values and period sums; a later change updates the bill and writes history, equal bills are skipped. */
    @Test
    public void genAttConfirmBillHisDataInsertsUpdatesAndSkips() {
        // Checked before any data exists: an empty model list still yields a one-element result.
        assertEquals(1, helper.genAttConfirmBillHisData(Collections.emptyList(), true).size());
        // Grants user 1 the file entity without an org restriction.
        save("perm_userperm", "user", 1L, "entity", "wtp_attfilebase");
        // a file saved, then modified from 1-16: two versions
        DynamicObject file = new HRBaseServiceHelper("wtp_attfilebase").generateEmptyDynamicObject();
        file.set("bsed", day(1, 1));
        file.set("bsled", day(12, 31));
        OperationServiceHelper.executeOperate("save", "wtp_attfilebase", new DynamicObject[] {file}, OperateOption.create());
        file.set("bsed", day(1, 16));
        OperationServiceHelper.executeOperate("file_modify", "wtp_attfilebase", new DynamicObject[] {file}, OperateOption.create());
        long fileBoId = file.getLong("boid");
        // Sorted by bsed, so versions[0] is the earlier version and versions[1] the one starting
        // on the 16th.
        DynamicObject[] versions = new HRBaseServiceHelper("wtp_attfilebase").loadDynamicObjectArray(new QFilter[] {
            new QFilter("boid", "=", fileBoId), new QFilter("iscurrentversion", "=", false)}, "bsed");
        long v1 = versions[0].getLong("id");
        long v2 = versions[1].getLong("id");
        // The active scheme lists files 11 and the saved file, and items 501 and 502. Item 503 of
        // file 11 is not listed and so never appears on a bill.
        DynamicObject scheme = new HRBaseServiceHelper("wtbs_mobilescheme").generateEmptyDynamicObject();
        scheme.set("status", "A");
        scheme.getDynamicObjectCollection("attfileentry").addNew().set("attfileboid", 11L);
        scheme.getDynamicObjectCollection("attfileentry").addNew().set("attfileboid", fileBoId);
        scheme.getDynamicObjectCollection("itementry").addNew().set("attitem", 501L);
        scheme.getDynamicObjectCollection("itementry").addNew().set("attitem", 502L);
        new HRBaseServiceHelper("wtbs_mobilescheme").saveOne(scheme);
        // Daily item 501 of file 11 is 8 on day 1-5. It is kept so that it can be changed later.
        DynamicObject daily = save("wtbs_dailyattitem", "attfileboid", 11L, "date", day(1, 5), "attitem", 501L, "value", "8");
        save("wtbs_dailyattitem", "attfileboid", 11L, "date", day(1, 5), "attitem", 503L, "value", "1");
        // Period item values link to this period through its entry 900, passed as the string
        // "900".
        long period = save("wtp_perattperiod", "attfileid", fileBoId, "periodentry", 900L).getLong("id");
        // Item 501 is 3 in v1 and 2 in v2, so the period bill shows 501=5. Item 502 exists only in
        // v2 and shows 1.5.
        save("wtbs_periodattitem", "attfilevid", v1, "periodid", "900", "attitem", 501L, "value", new BigDecimal("3"));
        save("wtbs_periodattitem", "attfilevid", v2, "periodid", "900", "attitem", 501L, "value", new BigDecimal("2"));
        save("wtbs_periodattitem", "attfilevid", v2, "periodid", "900", "attitem", 502L, "value", new BigDecimal("1.5"));
        AttConfirmRecordModel byDate = model(1001L, AttConRecordTypeEnum.BY_DATE, 11L, day(1, 5), day(1, 5));
        AttConfirmRecordModel byPeriod = model(1002L, AttConRecordTypeEnum.BY_PERIOD, fileBoId, day(1, 1), day(1, 31));
        byPeriod.setPerAttPeriod(period);
        byPeriod.setAttFileVersion(v2);
        // a period record whose period is gone gets a bill without entries
        AttConfirmRecordModel lostPeriod = model(1003L, AttConRecordTypeEnum.BY_PERIOD, fileBoId, day(1, 1), day(1, 31));
        // No wtp_perattperiod row has this id.
        lostPeriod.setPerAttPeriod(999L);
        List<AttConfirmRecordModel> models = Arrays.asList(byDate, byPeriod, lostPeriod);

        // The first run stores three bills. The second run follows the daily change from 8 to 7.5:
        // it updates bill 1001 and writes one history row, and leaves the two unchanged bills
        // alone.
        helper.genAttConfirmBillHisData(models, true);
        daily.set("value", "7.5");
        new HRBaseServiceHelper("wtbs_dailyattitem").saveOne(daily);
        helper.genAttConfirmBillHisData(models, true);

        assertEquals("501=7.5", entries(1001L));
        assertEquals("501=5,502=1.5", entries(1002L));
        assertEquals("", entries(1003L));
        // Still one bill per record; the second run adds none.
        assertEquals(3, DataStore.rows("wtam_attconfirmbill").size());
        List<DynamicObject> history = DataStore.rows("wtam_attconfirmbillhis");
        assertEquals(1, history.size());
        assertEquals(1001L, history.get(0).getLong("attconrecord"));
    }

    /** When the item service fails, generation fails and the stored bills keep their entries. */
    @Test
    public void genAttConfirmBillHisDataKeepsBillsWhenServiceFails() {
        save("perm_userperm", "user", 1L, "entity", "wtp_attfilebase");
        // The only row for boid 12 is a non-current version, whose id keys the period value.
        long vid = save("wtp_attfilebase", "boid", 12L, "iscurrentversion", false).getLong("id");
        DynamicObject scheme = new HRBaseServiceHelper("wtbs_mobilescheme").generateEmptyDynamicObject();
        scheme.set("status", "A");
        scheme.getDynamicObjectCollection("attfileentry").addNew().set("attfileboid", 11L);
        scheme.getDynamicObjectCollection("attfileentry").addNew().set("attfileboid", 12L);
        scheme.getDynamicObjectCollection("itementry").addNew().set("attitem", 501L);
        new HRBaseServiceHelper("wtbs_mobilescheme").saveOne(scheme);
        save("wtbs_dailyattitem", "attfileboid", 11L, "date", day(1, 5), "attitem", 501L, "value", "8");
        save("wtbs_periodattitem", "attfilevid", vid, "periodid", "900", "attitem", 501L, "value", new BigDecimal("3"));
        AttConfirmRecordModel byDate = model(1001L, AttConRecordTypeEnum.BY_DATE, 11L, day(1, 5), day(1, 5));
        AttConfirmRecordModel byPeriod = model(1002L, AttConRecordTypeEnum.BY_PERIOD, 12L, day(1, 1), day(1, 31));
        byPeriod.setPerAttPeriod(save("wtp_perattperiod", "attfileid", 12L, "periodentry", 900L).getLong("id"));
        // This run stores 501=8 and 501=3 as the baseline.
        helper.genAttConfirmBillHisData(Arrays.asList(byDate, byPeriod), true);

        // Removing the registered service makes the item lookup fail. The finally block restores
        // it so that later tests find it again.
        Object service = DispatchServiceHelper.SERVICES.remove("wtbs/IMobileSchemeQueryService");
        try {
            assertThrows(KDBizException.class, () -> helper.genAttConfirmBillHisData(Collections.singletonList(byDate), true));
            assertThrows(KDBizException.class, () -> helper.genAttConfirmBillHisData(Collections.singletonList(byPeriod), true));
        } finally {
            DispatchServiceHelper.SERVICES.put("wtbs/IMobileSchemeQueryService", service);
        }
        // Both bills keep the entries from the baseline run.
        assertEquals("501=8", entries(1001L));
        assertEquals("501=3", entries(1002L));
    }

    /** Confirm/revoke fields are written where the model has a value. */
    @Test
    public void updateAttConfirmRecordData() {
        long r1 = save("wtam_attconrecord", "status", "B").getLong("id");
        long r2 = save("wtam_attconrecord", "status", "B").getLong("id");
        // The type is null, the boid 0 and the dates null, so only the fields set below may be
        // written.
        AttConfirmRecordModel confirm = model(r1, null, 0L, null, null);
        confirm.setConFirmer(9L);
        confirm.setConfirmMode(AttConRecordModeEnum.RECEIVER_CONFIRM);
        confirm.setConfirmTime(day(2, 1));
        confirm.setStatus(AttConRecordStatusEnum.CONFIRM);
        AttConfirmRecordModel revoke = model(r2, null, 0L, null, null);
        revoke.setRevoker(5L);
        revoke.setRevokeTime(day(2, 2));

        helper.updateAttConfirmRecordData(Arrays.asList(confirm, revoke));

        DynamicObject d1 = records.loadSingle(r1);
        DynamicObject d2 = records.loadSingle(r2);
        // Confirmer 9, mode "A" for RECEIVER_CONFIRM, status "C" for CONFIRM, and the confirm
        // time.
        assertEquals("9 A C " + day(2, 1), d1.getLong("confirmer") + " " + d1.getString("confirmmode") + " "
            + d1.getString("status") + " " + d1.getDate("confirmtime"));
        // The revoke model's status is null, so the status stays "B", and the confirmer 0 is not
        // written.
        assertEquals("5 B 0 " + day(2, 2), d2.getLong("revoker") + " " + d2.getString("status") + " "
            + d2.getLong("confirmer") + " " + d2.getDate("revoketime"));
    }

    /** Permitted file ids, and the boids of all the persons' files. */
    @Test
    public void initAttConfirmRecordGenModelFileIdSet() {
        // User 1 is granted org 1 only, which covers files 11 and 13. The person ids 101 and 102
        // select files 11 and 12, so only file 11 is both selected and permitted.
        long permitted = save("wtp_attfilebase", "boid", 11L, "attperson", 101L, "org", 1L, "iscurrentversion", true).getLong("id");
        save("wtp_attfilebase", "boid", 12L, "attperson", 102L, "org", 2L, "iscurrentversion", true);
        save("wtp_attfilebase", "boid", 13L, "attperson", 103L, "org", 1L, "iscurrentversion", true);
        save("perm_userperm", "user", 1L, "entity", "wtp_attfilebase", "org", 1L);
        AttConfirmRecordGenModel genModel = new AttConfirmRecordGenModel();

        // The permitted set gets the id of file 11. The boid set gets 11 and 12, regardless of
        // permission. The person set is stored as passed.
        helper.initAttConfirmRecordGenModelFileIdSet(genModel, new HashSet<>(Arrays.asList(101L, 102L)), null);

        assertEquals(Collections.singleton(permitted), genModel.getFileAuthIdSet());
        assertEquals(new HashSet<>(Arrays.asList(11L, 12L)), genModel.getFileBoIdSet());
        assertEquals(new HashSet<>(Arrays.asList(101L, 102L)), genModel.getPersonIdSet());
    }

    /** The result page opens modal with the result as JSON and a close callback. */
    @Test
    public void genShowAttConfirmOpResult() {
        // The FormView stub records the forms it is asked to show.
        FormView view = new FormView(new DataModel(new DynamicObject("wtam_attconrecord")));
        // An empty anonymous plugin stands in as the receiver of the close callback.
        helper.genShowAttConfirmOpResult(new AttConfirmRecordOpResult(), new IFormPlugin() {
        }, view, "wtam_attconopresult");

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("wtam_attconopresult", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // The callback's action id is the same as the form id.
        assertEquals("wtam_attconopresult", shown.getCloseCallBack().getActionId());
        // The result is passed under its simple class name as JSON, which is "{}" because it has
        // no fields.
        assertEquals("{}", shown.getCustomParam("AttConfirmRecordOpResult"));
    }

    /** One message per creator of the invalidated records, linking that creator's records. */
    @Test
    public void sendMessageWhenAttConRecordInvalidity() {
        // Creator 7 owns r1 and r2 and creator 8 owns r3, so two messages are expected.
        long r1 = save("wtam_attconrecord", "creator", 7L).getLong("id");
        long r2 = save("wtam_attconrecord", "creator", 7L).getLong("id");
        long r3 = save("wtam_attconrecord", "creator", 8L).getLong("id");

        helper.sendMessageWhenAttConRecordInvalidity(Arrays.asList(r1, r2, r3), null);

        List<DynamicObject> messages = new ArrayList<>(DataStore.rows("msg_message"));
        // Sorting by userids puts creator 7's message first.
        messages.sort((a, b) -> a.getString("userids").compareTo(b.getString("userids")));
        assertEquals(2, messages.size());
        DynamicObject first = messages.get(0);
        // Expected values are recipient [7], biz data id r1 (the creator's first record), type
        // notice, template MT01 and the title.
        assertEquals("[7] " + r1 + " notice MT01 考勤确认失效", first.get("userids") + " " + first.getLong("bizdataid") + " "
            + first.getString("type") + " " + first.getString("templatenumber") + " " + first.get("title"));
        assertTrue(first.getString("contenturl").startsWith("http://localhost/ierp/?"));
        // centerIds lists all of that creator's records in order.
        assertTrue(first.getString("contenturl").contains("centerIds=[" + r1 + "," + r2 + "]"));
        assertTrue(messages.get(1).getString("contenturl").contains("centerIds=[" + r3 + "]"));
    }

    /** True when the employee's latest earlier record is invalid and was confirmed by its receiver. */
    @Test
    public void checkLastRecordInvalidAndReconfirmed() {
        // Employee 55 has two current files, boids 11 and 12, covering the whole year.
        save("wtp_attfilebase", "boid", 11L, "employee", 55L, "iscurrentversion", true, "startdate", day(1, 1), "enddate", day(12, 31));
        save("wtp_attfilebase", "boid", 12L, "employee", 55L, "iscurrentversion", true, "startdate", day(1, 1), "enddate", day(12, 31));
        // An earlier record on file 12 for day 1-5: data status "0", received and confirmed by
        // user 5 in mode A, created on 1-6.
        save("wtam_attconrecord", "attfile", 12L, "startdate", day(1, 5), "enddate", day(1, 5), "datastatus", "0",
            "receiver", 5L, "confirmer", 5L, "confirmmode", "A", "createtime", day(1, 6));
        // The current record is on the other file for the same day and is created on 1-8. The
        // record on file 12 still counts because records are matched by employee.
        AttConfirmRecordModel current = model(-1L, AttConRecordTypeEnum.BY_DATE, 11L, day(1, 5), day(1, 5));
        current.setDataStatus(AttConfirmDataStatusEnum.EFFECT);
        current.setStatus(AttConRecordStatusEnum.GEN);
        current.setCreateTime(day(1, 8));
        // The latest earlier record is the one created on 1-6. It is invalid and was confirmed by
        // its own receiver (5 = 5, mode A), so the result is true.
        assertTrue(helper.checkLastRecordInvalidAndReconfirmed(current));

        // A record created on 1-7 with data status "1" is now the latest earlier one, and it is
        // effective, so the result is false.
        save("wtam_attconrecord", "attfile", 11L, "startdate", day(1, 5), "enddate", day(1, 5), "datastatus", "1", "createtime", day(1, 7));
        assertFalse(helper.checkLastRecordInvalidAndReconfirmed(current));
    }

    /** List permission (default app wtss when opening the list) and data permission on one bill. */
    @Test
    public void permissionChecks() {
        // Two permission rows for the bill entity in app wtam: one without an org and one limited
        // to org 1.
        save("perm_userperm", "user", 1L, "app", "wtam", "entity", "wtam_attconfirmbill", "permitem", "4KKUPH9CCX15");
        save("perm_userperm", "user", 1L, "app", "wtam", "entity", "wtam_attconfirmbill", "permitem", "47150e89000000ac", "org", 1L);
        long own = save("wtam_attconfirmbill", "org", 1L).getLong("id");
        long other = save("wtam_attconfirmbill", "org", 2L).getLong("id");
        // An empty string means permitted.
        assertEquals("", helper.checkPermissionAttConBillList("wtam"));
        assertEquals("", helper.checkPermissionAttConViewDetail("wtam", own));
        // The bill of org 2 is outside the granted org, so the no-view text is returned.
        assertEquals(AttConfirmKDString.getAttConViewNoAuth(), helper.checkPermissionAttConViewDetail("wtam", other));

        // No app is given here, so the list check falls back to the default app wtss, where user 1
        // has no rows. Opening is cancelled with the no-list-auth text, while the show parameter
        // is still marked as having right.
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(null, new FormShowParameter());
        helper.checkAttConListAuthAndShowTips(args);
        assertTrue(args.isCancel());
        assertEquals(AttConfirmKDString.getAttConListNoAuth(), args.getCancelMessage());
        assertTrue(args.getFormShowParameter().isHasRight());
    }

    /** My bills of the searched month; a search text that is no date finds nothing. */
    @Test
    public void searchSetFilter() {
        save("perm_userperm", "user", 1L, "entity", "wtp_attfilebase");
        // The file version that belongs to user 1.
        long mine = save("wtp_attfilebase", "boid", 11L, "attperson", 1L, "iscurrentversion", true).getLong("id");
        // Bills for January and February on user 1's file, plus a January bill on a version that
        // is not user 1's.
        long jan = bill(mine, day(1, 1), day(1, 31));
        bill(mine, day(2, 1), day(2, 29));
        bill(mine + 1000L, day(1, 1), day(1, 31));

        // A month search text matches only user 1's January bill.
        assertEquals(Collections.singletonList(jan), searched("number#202401"));
        // Text that is not a date yields no rows, not all rows.
        assertEquals(Collections.emptyList(), searched("number#abc"));
    }

    /**
     * Each bill gets its own record, received by user 1, with status "B" and data status "1".
     */
    private long bill(long fileVid, Date start, Date end) {
        DynamicObject record = save("wtam_attconrecord", "receiver", 1L, "status", "B", "datastatus", "1", "startdate", start, "enddate", end);
        return save("wtam_attconfirmbill", "attfilevid", fileVid, "attconrecord", record).getLong("id");
    }

    /**
     * Runs the helper on a billno ftlike filter. It then loads the bills with both the rewritten
     * event filters and the added custom filters, as the list would.
     */
    private List<Long> searched(String text) {
        SetFilterEvent event = new SetFilterEvent(new ArrayList<>(Collections.singletonList(new QFilter("billno", "ftlike", text))));
        helper.searchSetFilter(event);
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
        return DataStore.load("wtam_attconfirmbill", filters.toArray(new QFilter[0]), null).stream()
            .map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    /** The template list needs a scene and is limited to its number; rule numbers split on commas. */
    @Test
    public void beforeF7SelectAndRuleNumbers() {
        // The page has scene number S01 but no message scene selected yet.
        DynamicObject page = new DynamicObject("wtam_attconfirmset");
        page.set("scenenumber", "S01");
        FormView view = new FormView(new DataModel(page));
        BeforeF7SelectEvent noScene = new BeforeF7SelectEvent(null, null, new BasedataProp("msgtemplate", "msg_template"));
        helper.beforeF7Select(noScene, view.getModel(), view, "msgtemplate", "scenenumber", "msgscene");
        // Without a scene, selection is cancelled and the select-scene tip is shown.
        assertTrue(noScene.isCancel());
        assertEquals(Collections.singletonList(AttConfirmKDString.getPleaseSelectMsgTplScene()), view.getTips());

        page.set("msgscene", 3L);
        BeforeF7SelectEvent withScene = new BeforeF7SelectEvent(null, null, new BasedataProp("msgtemplate", "msg_template"));
        helper.beforeF7Select(withScene, view.getModel(), view, "msgtemplate", "scenenumber", "msgscene");
        assertFalse(withScene.isCancel());
        // Once a scene is chosen, the templates are limited to its number S01.
        assertEquals("[msgscene = S01]", withScene.getCustomQFilters().toString());

        // Splits on commas; the duplicate R1 collapses because the result is a set.
        assertEquals(new HashSet<>(Arrays.asList("R1", "R2")),
            helper.getRuleNumberSet(Collections.singletonMap("rules", "R1,R2,R1"), "rules"));
    }
}
