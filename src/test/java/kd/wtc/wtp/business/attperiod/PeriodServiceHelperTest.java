/*
 * Tests PeriodServiceHelper against the in-memory DataStore stub, which setUp empties before each
 * test while setting the current user to 1. The static helpers build stored rows. day gives
 * midnight dates in 2024, save stores one row, saveFile stores a versioned file, and periodScheme
 * stores a three-month scheme. Each test seeds rows through these helpers, calls one or more
 * service methods, then checks returned values, reloaded rows or stub tables such as msg_message.
 * Row counts and ids depend on the cleared store, so each test relies on setUp having run first.
 */
package kd.wtc.wtp.business.attperiod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.history.service.WTCCommonHisService;
import kd.wtc.wtp.business.attperiod.task.model.PerPeriodEntity;
import kd.wtc.wtp.common.kdstring.PeriodDeadLineRuleKDString;
import kd.wtc.wtp.enums.attperiod.PeriodCutTypeEnum;

public class PeriodServiceHelperTest {
    /**
     * One service obtained through getInstance is shared by every test, and periods reads and
     * queries the wtp_perattperiod rows that several tests assert on.
     */
    private final PeriodServiceHelper service = PeriodServiceHelper.getInstance();
    private final HRBaseServiceHelper periods = new HRBaseServiceHelper("wtp_perattperiod");

    /** The day of 2024; used by the period and confirmation tests. */
    public static Date day(int month, int day) {
        Calendar c = Calendar.getInstance();
        // Clearing first zeroes the time fields, so two calls with equal arguments give equal
        // Dates; otherwise the assertEquals checks on dates would differ by milliseconds.
        c.clear();
        // Calendar is lenient by default, so day 0 rolls back to the last day of the previous
        // month: day(2, 0) is Jan 31 and day(3, 0) is Feb 29, since 2024 is a leap year.
        c.set(2024, month - 1, day);
        return c.getTime();
    }

    /** One stored row of the entity with the given field/value pairs. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject dy = helper.generateEmptyDynamicObject();
        // Arguments alternate between name and value. An odd count throws
        // ArrayIndexOutOfBoundsException on fieldValues[i + 1], and a non-String name throws
        // ClassCastException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        helper.saveOne(dy);
        return dy;
    }

    /** A file stored through the history save: one version per bsed/bsled pair, each with the given field/value pairs;
     * the current row carries the last one. Gives the boid. */
    public static long saveFile(Object[] fieldValues, Date... bsedBsled) {
        // The first version is saved with boid 0, and the boid read back after each save is set on
        // the next version. Bsed/bsled dates must come in pairs or indexing runs past the array.
        long boId = 0L;
        for (int v = 0; v < bsedBsled.length; v += 2) {
            DynamicObject version = new HRBaseServiceHelper("wtp_attfilebase").generateEmptyDynamicObject();
            for (int i = 0; i < fieldValues.length; i += 2) {
                version.set((String) fieldValues[i], fieldValues[i + 1]);
            }
            version.set("boid", boId);
            version.set("bsed", bsedBsled[v]);
            version.set("bsled", bsedBsled[v + 1]);
            // Versions are saved one at a time in argument order, so the last pair supplies the
            // current row.
            WTCCommonHisService.saveTimeHisModelData(new DynamicObject[] {version}, "wtp_attfilebase", 0L, Boolean.FALSE);
            boId = version.getLong("boid");
        }
        return boId;
    }

    /** A stored period scheme with monthly entries Jan..Mar of 2024 (cut-off: 3rd of the next month). */
    static DynamicObject periodScheme() {
        DynamicObject period = new HRBaseServiceHelper("wtp_attperiod").generateEmptyDynamicObject();
        period.set("looptype", "1");
        period.set("status", "C");
        DynamicObjectCollection entries = period.getDynamicObjectCollection("attperiodentry");
        for (int m = 1; m <= 3; m++) {
            DynamicObject entry = entries.addNew();
            // Names run 2024-01..2024-03 and codes P01..P03. Later tests match entries by these
            // codes and names.
            entry.set("periodname", "2024-0" + m);
            entry.set("periodcode", "P0" + m);
            entry.set("begindate", day(m, 1));
            // End dates come out as Jan 31, Feb 29 and Mar 31, and cut-offs as Feb 3, Mar 3 and
            // Apr 3, using the rollover shown in day.
            entry.set("enddate", day(m + 1, 0));
            entry.set("cutoffdate", day(m + 1, 3));
        }
        new HRBaseServiceHelper("wtp_attperiod").saveOne(period);
        return period;
    }

    @Before
    public void setUp() {
        // Tests count whole tables (three cut rows, three rule references), so rows left by an
        // earlier test would break them.
        DataStore.clear();
        // User 1 is the user the perm_userperm row in periodSyncResults grants org 1 to.
        RequestContext.get().setCurrUserId(1L);
    }

    /** Invalidate, update storage flags, insert; linked confirmations invalidated and messaged; cut data rebuilt. */
    @Test
    public void savePerPeriodDynDataSavesPeriodsAndCutData() {
        // File F21 has two versions, Jan 1–15 and Jan 16–Dec 31, so a January period spans both
        // and a February one only the second.
        long file = saveFile(new Object[] {"number", "F21"}, day(1, 1), day(1, 15), day(1, 16), day(12, 31));
        DynamicObject x = save("wtp_perattperiod", "attfileid", file, "busistatus", "1", "startdate", day(1, 1), "enddate", day(1, 31));
        DynamicObject y = save("wtp_perattperiod", "attfileid", file, "busistatus", "1", "startdate", day(2, 1), "enddate", day(2, 29));
        // Records r1 and r2 are type "2" on period x with different creators. Record r3 is type
        // "1" and serves as the record that must stay valid.
        DynamicObject r1 = save("wtam_attconrecord", "type", "2", "perattperiod", x.getPkValue(), "datastatus", "1", "creator", 7L);
        DynamicObject r2 = save("wtam_attconrecord", "type", "2", "perattperiod", x.getPkValue(), "datastatus", "1", "creator", 8L);
        DynamicObject r3 = save("wtam_attconrecord", "type", "1", "perattperiod", x.getPkValue(), "datastatus", "1", "creator", 7L);

        // Without setUpdate, status "0" on an existing id marks x invalid. The update entity only
        // flips laststorage on y, and the entity without a primary id is inserted.
        PerPeriodEntity invalid = new PerPeriodEntity();
        invalid.setPrimaryId(x.getLong("id"));
        invalid.setBusinessStatus("0");
        PerPeriodEntity update = new PerPeriodEntity();
        update.setPrimaryId(y.getLong("id"));
        update.setBusinessStatus("1");
        update.setUpdate(true);
        update.setLastStorage(true);
        PerPeriodEntity added = new PerPeriodEntity();
        added.setBusinessStatus("1");
        added.setFileBoId(file);
        added.setPerAttBeginDate(day(1, 1));
        added.setPerAttEndDate(day(1, 31));
        added.setTotalDays(31);
        added.setNumber("F21_P01");
        service.savePerPeriodDynData(Arrays.asList(invalid, update, added),
            Collections.singletonMap(PeriodCutTypeEnum.FILE_VERSION, Collections.singleton(file)));

        // Each row is folded into status + laststorage + number in query order, which matches
        // insertion order x, y, added. The x and y rows were saved without a number, hence "null".
        List<String> rows = Arrays.stream(periods.query("busistatus,laststorage,number", null))
            .map(dy -> dy.getString("busistatus") + dy.getBoolean("laststorage") + dy.getString("number")).collect(Collectors.toList());
        assertEquals(Arrays.asList("0falsenull", "1truenull", "1falseF21_P01"), rows);
        HRBaseServiceHelper records = new HRBaseServiceHelper("wtam_attconrecord");
        // Only the type "2" records of the invalidated period go to datastatus "0"; r3 keeps "1".
        assertEquals("0 0 1", Arrays.stream(new Object[] {r1, r2, r3})
            .map(r -> records.loadSingle(((DynamicObject) r).getPkValue()).getString("datastatus")).collect(Collectors.joining(" ")));
        // One message is expected per creator of an invalidated record, 7 and 8. They are sorted
        // because send order is not checked.
        assertEquals("[[7], [8]]", DataStore.rows("msg_message").stream().map(m -> String.valueOf(m.get("userids")))
            .sorted().collect(Collectors.toList()).toString());
        // Feb: one version; new Jan period: two versions
        assertEquals(3, DataStore.rows("wtp_perattperiodcut").size());
    }

    /** Sync result status from the task's sub-tasks, dates, lookups; re-run files limited to permitted ones. */
    @Test
    public void periodSyncResults() {
        DynamicObject result = save("wtp_periodsynresult", "periodsyntask", 1L);
        save("wtp_periodsubtask", "taskid", 1L, "status", "SUCCESS");
        save("wtp_periodsubtask", "taskid", 1L, "status", "ERROR");
        // One SUCCESS and one ERROR sub-task of task 1 are expected to give synstatus "3" on the
        // result row.
        service.updatePeriodSynStatus("wtp_period", 1L);
        service.updatePeriodSynResultDate(1L, day(1, 1), day(1, 31));
        assertEquals("3", service.getPeriodSynTaskByTaskId(result.getPkValue(), "synstatus").getString("synstatus"));
        assertEquals(day(1, 31), service.getPeriodSynTask(new QFilter("periodsyntask", "=", 1L), "enddate").getDate("enddate"));

        // Both files are current versions but sit in orgs 1 and 2, and user 1 is granted only org
        // 1. So only file 31's row id, not its boid, is returned.
        DynamicObject permitted = save("wtp_attfilebase", "boid", 31L, "iscurrentversion", true, "org", 1L);
        save("wtp_attfilebase", "boid", 32L, "iscurrentversion", true, "org", 2L);
        save("wtp_periodtaskdetail", "taskid", 1L, "attFileBoId", 31L);
        save("wtp_periodtaskdetail", "taskid", 1L, "attFileBoId", 32L);
        save("perm_userperm", "user", 1L, "app", "wtp", "entity", "wtp_periodtaskdetail", "org", 1L);
        assertEquals(Collections.singleton(permitted.getLong("id")), service.getReRunFileVidByTaskId(1L, null));
    }

    /** Referenced ids; the valid periods of the files become invalid. */
    @Test
    public void referencesAndInvalidation() {
        DynamicObject a = save("wtp_perattperiod", "attfileid", 41L, "busistatus", "1");
        DynamicObject b = save("wtp_perattperiod", "attfileid", 42L, "busistatus", "1");
        save("wtam_attconrecord", "perattperiod", periods.loadSingle(b.getPkValue()));
        Object[] ids = {a.getPkValue(), b.getPkValue()};
        // With true the ids of referenced periods come back, here only b. With false the
        // unreferenced ones come back, here only a.
        assertEquals(Collections.singletonList(b.getPkValue()), service.checkPerAttPeriodReferences(ids, true));
        assertEquals(Collections.singletonList(a.getPkValue()), service.checkPerAttPeriodReferences(ids, false));

        // Only file 41 is passed, so exactly one period changes: a goes to "0" and b stays "1".
        assertEquals(1, service.updatePerAttPeriodBuSiStatus(Collections.singletonList(41L)).length);
        assertEquals("0", periods.loadSingle(a.getPkValue()).getString("busistatus"));
        assertEquals("1", periods.loadSingle(b.getPkValue()).getString("busistatus"));
    }

    /** A scheme referencing a rule: end date + days + seconds; a non-day unit without extension gives no date. */
    @Test
    public void genDeadLineRuleEntityFromScheme() {
        DynamicObject row = new DynamicObject("wtp_attperiod");
        row.set("looptype", "1");
        row.set("attperiodentry.enddate", day(1, 31));
        DynamicObject rule = new DynamicObject("wtp_cutoffdayrule");
        rule.set("floatvalue", 5L);
        rule.set("unit", "1");
        rule.set("folattime", 3600L);
        // Type "1" takes the scheme path. The cut-off is Jan 31 + 5 days = Feb 5, plus folattime
        // 3600 s = 3,600,000 ms, giving Feb 5 01:00.
        service.genDeadLineRuleEntity("1", rule, new DynamicObject[] {row});
        assertEquals(new Date(day(2, 5).getTime() + 3600000L), row.getDate("attperiodentry.cutoffdate"));

        rule.set("unit", "2");
        // Unit "2" with nothing else set clears the cut-off instead of computing one.
        service.genDeadLineRuleEntity("1", rule, new DynamicObject[] {row});
        assertNull(row.getDate("attperiodentry.cutoffdate"));
    }

    /** A rule referencing a scheme: unchanged entries and neighbours of a changed one, capped at the end above. */
    @Test
    public void genDeadLineRuleEntityFromRule() {
        DynamicObject period = periodScheme();
        // The stored rule has 3 days. Folattime -1 adds no time, so expected dates stay at
        // midnight.
        DynamicObject stored = save("wtp_cutoffdayrule", "floatvalue", 3L, "unit", "1", "folattime", -1L, "period", period);
        // The copy keeps the stored rule's values except floatvalue 40, so the page rule differs
        // from its stored version.
        DynamicObject page = stored.copy();
        page.set("floatvalue", 40L);
        DynamicObject pagePeriod = new HRBaseServiceHelper("wtp_attperiod").loadSingle(period.getPkValue());
        // Feb 29 becomes Feb 28, so this entry counts as changed and keeps its stored cut-off. Its
        // new end also caps January's.
        pagePeriod.getDynamicObjectCollection("attperiodentry").get(1).set("enddate", day(2, 28));

        service.genDeadLineRuleEntity("2", page, new DynamicObject[] {pagePeriod});

        List<Date> cutOffs = pagePeriod.getDynamicObjectCollection("attperiodentry").stream()
            .map(e -> e.getDate("cutoffdate")).collect(Collectors.toList());
        // Mar: Mar 31 + 40; Feb (changed) keeps its value; Jan: Jan 31 + 40 capped at Feb's end
        assertEquals(Arrays.asList(day(5, 10), day(3, 3), day(2, 28)), cutOffs);

        // a new rule, not stored yet, on the unchanged scheme: each entry from the rule's 5 days
        DynamicObject newRule = new DynamicObject("wtp_cutoffdayrule");
        newRule.set("floatvalue", 5L);
        newRule.set("unit", "1");
        newRule.set("folattime", -1L);
        newRule.set("period", period);
        DynamicObject newRulePeriod = new HRBaseServiceHelper("wtp_attperiod").loadSingle(period.getPkValue());
        service.genDeadLineRuleEntity("2", newRule, new DynamicObject[] {newRulePeriod});
        // Mar 31, Feb 29 and Jan 31 each plus 5 days give Apr 5, Mar 5 and Feb 5.
        assertEquals(Arrays.asList(day(4, 5), day(3, 5), day(2, 5)), newRulePeriod.getDynamicObjectCollection("attperiodentry").stream()
            .map(e -> e.getDate("cutoffdate")).collect(Collectors.toList()));
    }

    /** Rule lookups and the checks of the rule/scheme pages. */
    @Test
    public void deadLineRuleLookupsAndChecks() {
        DynamicObject p1 = periodScheme();
        DynamicObject p2 = periodScheme();
        DynamicObject r1 = save("wtp_cutoffdayrule", "number", "R1", "unit", "1", "floatvalue", 1L, "folattime", 0L, "period", p1);
        DynamicObject r2 = save("wtp_cutoffdayrule", "number", "R2", "period", p1);
        DynamicObject r3 = save("wtp_cutoffdayrule", "number", "R3", "period", p2);

        // One row comes back per scheme entry of the rule, so R1 on a three-entry scheme yields
        // three rows.
        assertEquals(Arrays.asList("R1 P01", "R1 P02", "R1 P03"), service.getPeriodIdByRuleCode(Collections.singleton("R1")).stream()
            .map(r -> r.getString("number") + " " + r.getString("period.attperiodentry.periodcode")).collect(Collectors.toList()));
        Map<Long, String> delMsg = service.getDeadLineByPeriodId(Collections.singletonList(p1));
        // Both rules on p1 are keyed by id, r3 on p2 is not, and each value is the period-delete
        // message.
        assertEquals(Arrays.asList(r1.getLong("id"), r2.getLong("id")), delMsg.keySet().stream().sorted().collect(Collectors.toList()));
        assertEquals(PeriodDeadLineRuleKDString.getPeriodDelKDString(), delMsg.get(r1.getLong("id")));
        assertEquals(r2.getPkValue(), service.getDeadLineRel(Collections.singletonList(r1)).get(0).getPkValue());
        assertEquals(r3.getPkValue(), service.getCutOffDayByPeriodId(p2.getLong("id")).getPkValue());
        // Period id 0 matches no rule, and null is returned rather than an exception.
        assertNull(service.getCutOffDayByPeriodId(0L));
        assertEquals(3, service.getDeadLineRulePeriodRef().size());
        assertEquals(3, service.getPeriodByIds(Collections.singleton(p1.getLong("id"))).size());
        // R1 has unit, floatvalue and folattime set and passes with an empty string. R2 lacks them
        // and gets the need-fill message.
        assertEquals("", service.checkNeedFill(r1));
        assertEquals(PeriodDeadLineRuleKDString.getPeriodNeedFillKDString(), service.checkNeedFill(r2));
        // A rule compared with its own stored row counts as unchanged.
        assertTrue(service.ifNotChange(r1, service.getCutOffDayByRuleId(r1.getLong("id"))));

        // on the page the latest entry is on top: Feb (row 1) may be cut off from its end (Feb 29) to Mar's cut-off (Apr 3)
        p1.getDynamicObjectCollection("attperiodentry").sort((a, b) -> b.getDate("begindate").compareTo(a.getDate("begindate")));
        assertEquals("", service.checkCodDate("2", p1, 1, day(3, 1)));
        // Apr 4 is after Mar's cut-off of Apr 3, so the next-period message for 2024-02 is
        // returned.
        assertEquals(PeriodDeadLineRuleKDString.geNextEndDateKDString("2024-02"), service.checkCodDate("2", p1, 1, day(4, 4)));
        // Feb 28 is before Feb's own end of Feb 29, so the current-end message is returned.
        assertEquals(PeriodDeadLineRuleKDString.geCurEndDateKDString("2024-02"), service.checkCodDate("2", p1, 1, day(2, 28)));
        // Mar without a cut-off yet: Feb is checked against its own end only
        p1.getDynamicObjectCollection("attperiodentry").get(0).set("cutoffdate", null);
        assertEquals("", service.checkCodDate("2", p1, 1, day(4, 4)));
    }

    /** Unbinding a rule writes the rule's cut-offs by period code, or clears them all. */
    @Test
    public void updatePeriodByPeriodIdSetsOrClearsCutOffs() {
        DynamicObject period = periodScheme();
        DynamicObject ruleEntry = new DynamicObject();
        ruleEntry.set("periodcode", "P02");
        ruleEntry.set("cutoffdate", day(3, 9));
        // The entry carries only a period code and a date. P02 is matched to Feb's entry, giving
        // it Mar 9, while Jan and Mar keep Feb 3 and Apr 3.
        OperationResult result = service.updatePeriodByPeriodId(period.getLong("id"), Collections.singletonList(ruleEntry));
        DynamicObject saved = new HRBaseServiceHelper("wtp_attperiod").loadSingle(period.getPkValue());
        assertEquals(Collections.singletonList(period.getPkValue()), result.getSuccessPkIds());
        // Saving through this method leaves the scheme with status "A", whereas periodScheme
        // stored it as "C".
        assertEquals("A", saved.getString("status"));
        assertEquals(Arrays.asList(day(2, 3), day(3, 9), day(4, 3)), saved.getDynamicObjectCollection("attperiodentry").stream()
            .map(e -> e.getDate("cutoffdate")).collect(Collectors.toList()));

        // An empty entry list clears every cut-off instead of leaving them unchanged.
        service.updatePeriodByPeriodId(period.getLong("id"), Collections.emptyList());
        assertTrue(new HRBaseServiceHelper("wtp_attperiod").loadSingle(period.getPkValue()).getDynamicObjectCollection("attperiodentry")
            .stream().allMatch(e -> e.getDate("cutoffdate") == null));
    }
}
