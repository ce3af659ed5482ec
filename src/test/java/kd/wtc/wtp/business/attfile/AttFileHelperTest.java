/*
 * Covers the checks and revisions that AttFileHelper and AttFileCheckService run on stored
 * attendance files. These are business data left after a stop date, version-range authorization,
 * card uniqueness and format, start-date revision with the schedules and state info it moves,
 * revision pre-checks against plans and time-history schedules, and discard checks with their
 * dialogs. Every test starts from an emptied DataStore holding one grant for user 1 on
 * wtp_attfilebase in org 1. Rows are then built with the static helpers at the end of the class.
 * AttFileHelperFormTest imports those helpers, so their defaults are shared by both classes.
 */
package kd.wtc.wtp.business.attfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.DataModel;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.predata.wtp.PreDataAttend;

/**
 * Checks and revisions of attendance files, on files of the store. Files are kept as in
 * the history model: a current row (id = boid) and dated versions.
 */
public class AttFileHelperTest {

    /**
     * The open end of a version range: files and schedules with no planned end use this date as
     * bsled or enddate.
     */
    static final Date MAX = WTCHisServiceHelper.getMaxEndDate();

    /**
     * The duplicate-card message, expected from both checkCard and checkCardPage.
     */
    static final String DUPLICATE = "请核对您填写的考勤卡号，与其他考勤人员的数据存在重复。";

    @Before
    public void setUp() {
        // Emptying first and then granting only org 1 gives each test the same permitted org, so a
        // file in org 2 lies outside it.
        DataStore.clear();
        save("perm_userperm", "user", 1L, "entity", "wtp_attfilebase", "org", 1L);
    }

    @Test
    public void file1BusinessDataAfterTheStopDate() {
        // f1's tag has attendance status "1" and f2's has "0". Only f1 gets a business-data
        // message below.
        DynamicObject f1 = file(1L, 1L, true, day(2024, 3, 1), MAX, "atttag", row("id", PreDataAttend.PD_LEAVE, "attendstatus", "1"));
        DynamicObject f2 = file(2L, 2L, true, day(2024, 3, 1), MAX, "atttag", row("id", PreDataAttend.PD_LEAVE, "attendstatus", "0"));
        save("wtp_vacationbill", "attfile", 1L, "startdate", day(2024, 3, 5), "enddate", day(2024, 3, 5));
        save("wtp_vacationbillbatch", "attfile", 1L, "startdate", day(2024, 3, 6), "enddate", day(2024, 3, 7));
        // The overtime bill lies before the stop date and is left out of the counts. The evection
        // bill straddles the stop date and counts as tpBillData.
        save("wtp_overtimebill", "attfile", 1L, "startdate", day(2024, 2, 10), "enddate", day(2024, 2, 10));
        save("wtp_evectionbill", "attfile", 1L, "startdate", day(2024, 2, 28), "enddate", day(2024, 3, 2));

        Map<String, List<DynamicObject>> data = AttFileCheckService.getInstance()
            .getStopAttCheckDataMap(Collections.singletonList(1L), false, day(2024, 3, 1), MAX);
        // With true, batch leave bills are merged into vaBillData (1 + 1 = 2). With false they
        // stay under batchVaBillData.
        assertEquals(map("vaBillData", 2, "tpBillData", 1), AttFileHelper.getCheckMap(data, true));
        assertEquals(map("vaBillData", 1, "batchVaBillData", 1, "tpBillData", 1), AttFileHelper.getCheckMap(data, false));
        assertEquals("该员工自2024-03-01停止考勤后仍存在休假单、出差单，导致信息异常。",
            AttFileHelper.callIfHasBusinessData(f1, PreDataAttend.PD_LEAVE));
        assertEquals("", AttFileHelper.callIfHasBusinessData(f2, PreDataAttend.PD_LEAVE));
        // a shift tag is checked only when the app parameter attfilecheck is on
        assertEquals("", AttFileHelper.callIfHasBusinessData(f1, PreDataAttend.PD_SHIFT));
        // The parameter is stored under app wtp, and once it is true the shift check returns a
        // non-empty message for f1.
        save("bos_appparameter", "app", "wtp", "key", "attfilecheck", "value", true);
        assertFalse(AttFileHelper.callIfHasBusinessData(f1, PreDataAttend.PD_SHIFT).isEmpty());
        // stopping: the edited tag stops while the stored one did not
        f1.set("atttag", row("id", 9L, "attendstatus", "0"));
        // isStopAttendance compares the edited tag (status "0") with the stored tag (status "1").
        // f2 was stored with "0" already, so it is not a stop.
        assertTrue(AttFileHelper.isStopAttendance(f1));
        assertFalse(AttFileHelper.isStopAttendance(f2));
    }

    @Test
    public void file2VersionRangeAuthorization() {
        // Versions of file 100 cover January, February, and 1 April onward, leaving March as a
        // gap. The row with id 100 is the current row.
        file(101L, 100L, false, day(2024, 1, 1), day(2024, 1, 31));
        file(102L, 100L, false, day(2024, 2, 1), day(2024, 2, 29));
        file(103L, 100L, false, day(2024, 4, 1), MAX);
        file(100L, 100L, true, day(2024, 4, 1), MAX);
        // File 200 lies in org 2, outside the user's grant.
        file(200L, 200L, true, day(2024, 1, 1), MAX, "org", row("id", 2L));
        DynamicObject inside = row("boid", 100L, "bsed", day(2024, 1, 10), "bsled", day(2024, 2, 20));
        DynamicObject across = row("boid", 100L, "bsed", day(2024, 2, 10), "bsled", day(2024, 4, 10));
        DynamicObject notPermitted = row("boid", 200L, "bsed", day(2024, 1, 1));

        // With no versions passed, the helper loads them itself. The range 10 January to 20
        // February runs from version 101 into 102, which join without a gap, so there is no
        // message.
        assertTrue(AttFileHelper.checkAttFileVersionAuth(new DynamicObject[] {inside}, null, 0, false).isEmpty());
        // across runs from 10 February to 10 April over the March gap, so file 100 gets a message
        // naming those two dates. File 200 has no version the user may see.
        Map<Long, String> msg = AttFileHelper.checkAttFileVersionAuth(new DynamicObject[] {inside, across, notPermitted}, null, 0, false);
        assertEquals("档案在2024-02-10至2024-04-10期间不是同一个连续的有效版本，无权维护该期间的数据。", msg.get(100L));
        assertEquals("未查询到档案的任何有效版本，无权维护该数据。", msg.get(200L));
        // schedule rows: checked against the file's versions; on import an empty start is the file's start date
        List<DynamicObject> versions = AttFileHelper.getAttFileByFileBoId(Collections.singleton(100L), true);
        // March lies in the gap between versions, so this schedule row is refused.
        DynamicObject inGap = schedule("wtp_wsschedule", 100L, "bsed", day(2024, 3, 1), "bsled", day(2024, 3, 31));
        // No bsed is set. With the import flag true the start falls back to the file's start date,
        // and the row passes.
        DynamicObject imported = schedule("wtp_wsschedule", 100L, "bsled", day(2024, 1, 31));
        assertEquals(Collections.singleton(100L),
            AttFileHelper.checkAttFileVersionAuth(new DynamicObject[] {inGap}, versions, 1, false).keySet());
        assertTrue(AttFileHelper.checkAttFileVersionAuth(new DynamicObject[] {imported}, versions, 1, true).isEmpty());
    }

    @Test
    public void file3CardUniquenessAndFormat() {
        // File 9 holds card B002 through a non-current card schedule, under person index 99.
        file(9L, 9L, true, day(2024, 1, 1), MAX, "person", row("id", 90L, "personindexid", 99L));
        file(5L, 5L, true, day(2024, 1, 1), MAX, "person", row("id", 50L, "personindexid", 15L));
        save("wtp_cardschedule", "attfileid", row("id", 9L), "card", "B002", "iscurrentversion", false);
        // Rows 0 and 1 share A001. Row 2 has a space and "!". Row 3 is empty. Row 4 reuses B002
        // under person index 15. Row 5 is "##" but gets type V.
        List<DynamicObject> rows = Arrays.asList(cardRow(1L, "A001", 11L), cardRow(2L, "A001", 12L), cardRow(3L, "bad card!", 13L),
            cardRow(4L, "", 14L), cardRow(5L, "B002", 15L), cardRow(6L, "##", 16L));
        rows.get(5).set("type", "V");
        Map<String, String> errors = new HashMap<>();

        // Errors are keyed by row index as a string. Of the pair sharing A001 only row 0 is
        // reported. The empty card and the type V row raise nothing, which leaves three errors.
        AttFileHelper.checkCard(rows, errors, true, true);

        assertEquals(DUPLICATE, errors.get("0"));
        assertEquals("考勤卡号只能由字母和数字组成，且不超过30位。", errors.get("2"));
        assertEquals(DUPLICATE, errors.get("4"));
        assertEquals(3, errors.size());
        // B002 given for person index 15 but mapped to file 5 with flag true returns the duplicate
        // message. Unknown card C003 with a null flag returns an empty string.
        assertEquals(DUPLICATE, AttFileHelper.checkCardPage(Collections.singletonMap("B002", 15L),
            Collections.singletonMap("B002", 5L), Collections.singletonMap("B002", true), true));
        assertEquals("", AttFileHelper.checkCardPage(Collections.emptyMap(), Collections.singletonMap("C003", 0L),
            Collections.singletonMap("C003", null), true));
    }

    @Test
    public void file4StartDateRevisionSyncsSchedulesAndState() {
        // newFile goes through the save operation, so the operation assigns boid and sourcevid.
        long boId = newFile("F100", day(2024, 1, 1)).getLong("boid");
        DynamicObject discarded = newFile("F200", day(2024, 1, 1));
        // This file is discarded so that its revision can be shown to be refused at the end.
        OperationServiceHelper.executeOperate("discard", "wtp_attfilebase", new DynamicObject[] {discarded}, OperateOption.create());
        // Two non-current work-schedule versions: January, and February onward. Only the one
        // starting on the old file start should move.
        DynamicObject first = schedule("wtp_wsschedule", boId, "bsed", day(2024, 1, 1), "bsled", day(2024, 1, 31), "iscurrentversion", false);
        DynamicObject later = schedule("wtp_wsschedule", boId, "bsed", day(2024, 2, 1), "bsled", MAX, "iscurrentversion", false);
        // The current and history rows share boid 300, and both start on the old file start date.
        DynamicObject vp = schedule("wtp_vpschedule", boId, "boid", 300L, "startdate", day(2024, 1, 1), "enddate", MAX, "iscurrentversion", true);
        DynamicObject vpHis = schedule("wtp_vpschedule", boId, "boid", 300L, "startdate", day(2024, 1, 1), "enddate", MAX, "iscurrentversion", false);
        for (DynamicObject dy : new DynamicObject[] {first, later, vp, vpHis}) {
            new HRBaseServiceHelper(dy.entityName()).save(new DynamicObject[] {dy});
        }
        save("wtp_attstateinfo", "fileboid", boId, "allowreaccounttime", day(2024, 1, 1));

        // Revising the version to start on 2023-12-01 moves the file's bsed, startdate and
        // firstbsed. It also moves the January schedule, the history row of wtp_vpschedule and the
        // state info's allowreaccounttime. The February schedule keeps its date.
        AttFileHelper.saveReviseInfo(load("wtp_attfilebase", boId).getLong("sourcevid"), day(2023, 12, 1), true);

        DynamicObject revised = load("wtp_attfilebase", boId);
        assertEquals(day(2023, 12, 1), revised.getDate("bsed"));
        assertEquals(day(2023, 12, 1), revised.getDate("startdate"));
        assertEquals(day(2023, 12, 1), revised.getDate("firstbsed"));
        assertEquals(day(2023, 12, 1), load("wtp_wsschedule", first.getLong("id")).getDate("bsed"));
        assertEquals(day(2024, 2, 1), load("wtp_wsschedule", later.getLong("id")).getDate("bsed"));
        assertEquals(day(2023, 12, 1), load("wtp_vpschedule", vpHis.getLong("id")).getDate("startdate"));
        assertEquals(day(2023, 12, 1), DataStore.rows("wtp_attstateinfo").get(0).getDate("allowreaccounttime"));
        // A discarded file and an unknown id (999) each throw KDBizException, with two different
        // messages.
        assertRevisionRefused(discarded.getLong("id"), "档案已废弃，无法操作。");
        assertRevisionRefused(999L, "档案已删除，无法操作。");
    }

    @Test
    public void file5RevisionPreChecks() {
        file(100L, 100L, true, day(2024, 1, 1), MAX);
        file(200L, 200L, true, day(2024, 1, 1), MAX);
        for (long boId : new long[] {100L, 200L}) {
            // Both files get a wtp_vpschedule row pointing at vacation plan 500.
            save(schedule("wtp_vpschedule", boId, "vp", row("id", 500L), "startdate", day(2024, 1, 1), "enddate", MAX, "iscurrentversion", true));
        }
        // The plan's only version starts on 2023-12-15. Moving file 100 to 2023-12-01 falls before
        // that and is refused; file 200's 2023-12-20 falls after and passes.
        save("wtp_vacationplan", "boid", 500L, "iscurrentversion", false, "datastatus", "1", "bsed", day(2023, 12, 15), "name", "年假方案");
        Map<Long, Date> verify = new HashMap<>();
        verify.put(100L, day(2023, 12, 1));
        verify.put(200L, day(2023, 12, 20));
        Map<Long, Long> attFileMap = new HashMap<>();
        // Each boid maps to itself in attFileMap.
        attFileMap.put(100L, 100L);
        attFileMap.put(200L, 200L);

        Map<Long, Map<AttFileScheduleEnum, String>> planMsg =
            AttFileHelper.attFileScheduleReviseVerify(verify, Collections.singletonMap("attFileMap", attFileMap));
        assertEquals(Collections.singleton(100L), planMsg.keySet());
        assertEquals("休假方案“年假方案”最早生效日期为2023-12-15，档案开始日期不能早于该日期。", planMsg.get(100L).get(AttFileScheduleEnum.VP));

        // time-history: the work schedule lacks 2023-12-29, the period has entries from 2023-12-01
        save(schedule("wtp_wsschedule", 100L, "ws", row("id", 700L, "name", "标准工时"), "bsed", day(2024, 1, 1), "bsled", MAX,
            "iscurrentversion", false, "datastatus", "1"));
        // Period 800 has an entry from 2023-12-01, so no period message is raised.
        save(schedule("wtp_periodschedule", 100L, "period", row("id", 800L, "name", "自然月"), "bsed", day(2024, 1, 1), "bsled", MAX,
            "iscurrentversion", false, "datastatus", "1"));
        // Work-schedule entries exist for 30 December, 31 December and 1 January. 29 December is
        // missing, so the revision to 2023-12-29 leaves that range incomplete and yields only a WS
        // message.
        for (int d : new int[] {30, 31}) {
            save("wtbd_workscheduleentryq", "fid", 700L, "workdate", day(2023, 12, d));
        }
        save("wtbd_workscheduleentryq", "fid", 700L, "workdate", day(2024, 1, 1));
        save("wtp_attperiodentry", "masterid", 800L, "begindate", day(2023, 12, 1));
        Map<Long, Map<AttFileScheduleEnum, String>> timeHisMsg =
            AttFileHelper.attFileTimeHisScheduleReviseVerify(Collections.singletonMap(100L, day(2023, 12, 29)), null);
        assertEquals(Collections.singletonMap(AttFileScheduleEnum.WS, "工作制“标准工时”在2023-12-29至2024-01-01期间没有完整的排班明细。"),
            timeHisMsg.get(100L));
        // An empty map gives null, not an empty map.
        assertNull(AttFileHelper.attFileTimeHisScheduleReviseVerify(Collections.emptyMap(), null));
        // File 100 has schedule rows, while boid 300 has none.
        assertTrue(AttFileHelper.existScheduleData(Collections.singleton(100L)));
        assertFalse(AttFileHelper.existScheduleData(Collections.singleton(300L)));
    }

    @Test
    public void file6DiscardChecksAndDialogs() {
        // usablestatus "-1" marks file 100 as discarded for the checks below.
        file(100L, 100L, true, day(2024, 1, 1), MAX, "usablestatus", "-1");
        DynamicObject withData = file(200L, 200L, true, day(2024, 1, 1), MAX);
        DynamicObject noData = file(300L, 300L, true, day(2024, 1, 1), MAX);
        save("wtp_vacationbill", "attfile", 200L, "startdate", day(2024, 3, 5), "enddate", day(2024, 3, 5));
        // One vacation bill and one wtis_payattdata row give file 200 business data, while file
        // 300 has none.
        save("wtis_payattdata", "attfile", 200L);
        FormView view = new FormView(new DataModel(new DynamicObject("wtp_attfilebase")));
        // checkIsDiscard reads the file's boid from this custom param, given as a string.
        view.getFormShowParameter().setCustomParam("boid", "100");
        IFormPlugin plugin = new IFormPlugin() {
        };

        assertEquals("档案已废弃，无法操作。", AttFileHelper.checkIsDiscard(view));
        assertEquals("", AttFileHelper.checkAttFileIsDiscard(200L));
        // Duplicate ids collapse: 1, 1, 2 give one success entry each for 1 and 2, both with an
        // empty message.
        assertEquals(Collections.singletonMap("success", map(1L, "", 2L, "")),
            AttFileHelper.processingDiscardReturnResults(Arrays.asList(1L, 1L, 2L)));
        // business data: the modal form with the counts; no business data: a confirmation
        AttFileHelper.genShowDiscardConfirmPageByBusinessData(Collections.singletonList(withData), new HashMap<>(),
            Collections.singletonList(200L), plugin, view, 0L);
        // File 300 opens no form, only a confirmation, which is why a single form is recorded.
        AttFileHelper.genShowDiscardConfirmPageByBusinessData(Collections.singletonList(noData), new HashMap<>(),
            Collections.singletonList(300L), plugin, view, 0L);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("wtp_discardconfirmm", shown.getFormId());
        // The vacation bill counts under vaBillData, the pay data row under attPushData, and the
        // form opens 380px high.
        assertEquals(map("vaBillData", 1, "attPushData", 1), shown.getCustomParam("checkDataMap"));
        assertEquals("380px", shown.getOpenStyle().getInlineStyleCss().getHeight());
        assertEquals(1, view.getShownForms().size());
        // onboarding rollback names the current files of the attendance person
        AttFileHelper.genShowDiscardConfirmPageByBusinessData(Collections.singletonList(noData), new HashMap<>(),
            Collections.singletonList(300L), plugin, view, 1060L);
        // A non-zero last argument (1060) adds the onboarding-rollback confirmation after the
        // plain discard confirmation, and both name file F300.
        assertEquals(Arrays.asList("将废弃张三的考勤档案F300。废弃后不可恢复，是否继续？", "入职撤回将废弃张三的考勤档案F300，是否继续？"),
            view.getConfirms());
        // 3000 is the attperson id given to file 100 (boid × 30), and with "S" the tip names F100.
        // 4000 with "M" gives an empty tip.
        assertEquals("入职撤回将同时废弃张三的考勤档案F100。", AttFileHelper.getDiscardPageTopTipsByCoordination(3000L, "张三", "S", null));
        assertEquals("", AttFileHelper.getDiscardPageTopTipsByCoordination(4000L, "李四", "M", null));
    }

    /**
     * Runs the revision and expects exactly the given message. Returning normally fails the
     * calling test.
     */
    private static void assertRevisionRefused(long fileId, String message) {
        try {
            AttFileHelper.saveReviseInfo(fileId, day(2023, 12, 1), true);
            fail();
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static DynamicObject cardRow(long boId, String card, long personIndexId) {
        // The person id and the person index both equal the given value, and mode and type default
        // to "A".
        return row("boid", boId, "card", card, "mode", "A", "type", "A", "person", row("id", personIndexId, "personindexid", personIndexId));
    }

    /** A file row of wtp_attfilebase in org 1 (person, attperson and number follow the boid). */
    static DynamicObject file(long id, long boId, boolean current, Date bsed, Date bsled, Object... more) {
        // Defaults follow the boid: number "F" + boid, person id and index boid × 10, attperson
        // boid × 30, employee boid × 70. For boid 100 these are F100, 1000, 3000 and 7000.
        DynamicObject file = row("id", id, "boid", boId, "iscurrentversion", current, "bsed", bsed, "bsled", bsled, "startdate", bsed,
            "enddate", bsled, "number", "F" + boId, "usablestatus", "0", "datastatus", "1", "org", row("id", 1L, "number", "ORG1"),
            "person", row("id", boId * 10, "name", "张三", "personindexid", boId * 10), "attperson", row("id", boId * 30),
            "employee", row("id", boId * 70));
        // Extra pairs are set after the defaults, so they can replace org, person or any other
        // default.
        for (int i = 0; i < more.length; i += 2) {
            file.set((String) more[i], more[i + 1]);
        }
        // The row is stored as given, with the caller's id and boid, without the save operation.
        return save(file);
    }

    /** A new file in org 1 from the date on, saved by the save operation as a new user's file is (no statuses
     * set); gives its current row. */
    static DynamicObject newFile(String number, Date bsed, Object... more) {
        // Starting from an empty object of the entity lets the save operation assign id, boid and
        // sourcevid.
        DynamicObject file = new HRBaseServiceHelper("wtp_attfilebase").generateEmptyDynamicObject();
        for (Object[] pair : new Object[][] {{"number", number}, {"org", row("id", 1L, "number", "ORG1")}, {"person", row("id", 10L)},
            {"bsed", bsed}, {"bsled", MAX}, {"startdate", bsed}, {"enddate", MAX}}) {
            file.set((String) pair[0], pair[1]);
        }
        for (int i = 0; i < more.length; i += 2) {
            file.set((String) more[i], more[i + 1]);
        }
        OperationServiceHelper.executeOperate("save", "wtp_attfilebase", new DynamicObject[] {file}, OperateOption.create());
        // After the save the current row is loaded by boid, not the object that was passed in.
        return load("wtp_attfilebase", file.getLong("boid"));
    }

    static DynamicObject schedule(String entity, long fileBoId, Object... values) {
        DynamicObject dy = row(values);
        dy.entityName(entity);
        // attfileid holds only the file's boid.
        dy.set("attfileid", row("id", fileBoId));
        return dy;
    }

    /** An unsaved row with the given field/value pairs; also used by the stop-attendance validator test. */
    public static DynamicObject row(Object... values) {
        DynamicObject dy = new DynamicObject();
        // Values alternate field name and value. An odd count fails on the missing value.
        for (int i = 0; i < values.length; i += 2) {
            dy.set((String) values[i], values[i + 1]);
        }
        return dy;
    }

    static DynamicObject save(String entity, Object... values) {
        DynamicObject dy = row(values);
        dy.entityName(entity);
        return save(dy);
    }

    static DynamicObject save(DynamicObject dy) {
        // A row with no entity name is saved as wtp_attfilebase, which file() relies on. The first
        // element of the save result is returned.
        String entity = dy.entityName() == null ? "wtp_attfilebase" : dy.entityName();
        return new HRBaseServiceHelper(entity).save(new DynamicObject[] {dy})[0];
    }

    static DynamicObject load(String entity, long id) {
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }

    static Map<Object, Object> map(Object... values) {
        // Insertion order is kept so that printed maps read in the order given.
        Map<Object, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            map.put(values[i], values[i + 1]);
        }
        return map;
    }

    public static Date day(int year, int month, int day) {
        // Midnight in the default time zone, so the dates carry no time part.
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
