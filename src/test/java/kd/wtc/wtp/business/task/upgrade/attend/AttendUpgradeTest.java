/*
 * Tests three attendance data upgrades: the rule split, the config day settings, and the
 * plan-to-rule merge. Each test builds rows through HRBaseServiceHelper, or through raw SQL on the
 * wtc route for tables the helpers don't fill. It then runs one upgrade and reloads the rows to
 * compare. The static helpers build unsaved rows from name/value pairs, add rule entries, format a
 * config-time-day id triple and read a rule's use orgs. setUp empties both the data store and H2,
 * so ids and row counts from one test never reach another.
 */
package kd.wtc.wtp.business.task.upgrade.attend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.H2Database;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;

public class AttendUpgradeTest {
    /**
     * Raw SQL goes through this route, for the use-org table and the plan entry table.
     */
    private static final DBRoute WTC = DBRoute.of("wtc");
    private final HRBaseServiceHelper rules = new HRBaseServiceHelper("wtp_attendrule");
    private final HRBaseServiceHelper configs = new HRBaseServiceHelper("wtp_attendconfig");
    private final HRBaseServiceHelper plans = new HRBaseServiceHelper("wtp_attendplan");

    @Before
    public void setUp() throws SQLException {
        // Both stores must be empty because the row count checked at the end of the rule test
        // counts every wtp_attendrule row, including any left over from earlier tests.
        DataStore.clear();
        H2Database.clear();
    }

    /**
     * Reads fieldValues as alternating name and value. An odd count makes fieldValues[i + 1] throw
     * ArrayIndexOutOfBoundsException, and a name that isn't a String throws ClassCastException.
     * The row is not saved here.
     */
    private static DynamicObject row(HRBaseServiceHelper helper, Object... fieldValues) {
        DynamicObject dy = helper.generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return dy;
    }

    /**
     * Appends one attendruleentity entry to the rule. A null cusTime leaves attcustimes empty; any
     * other value adds exactly one custom-time reference.
     */
    private static void entry(DynamicObject rule, int seq, long config, long time, long day, Long cusTime) {
        DynamicObject entry = rule.getDynamicObjectCollection("attendruleentity").addNew();
        entry.set("seq", seq);
        entry.set("attendconfig_id", config);
        entry.set("attendancetime_id", time);
        entry.set("attendanceday_id", day);
        if (cusTime != null) {
            entry.getDynamicObjectCollection("attcustimes").addNew().set("fbasedataid_id", cusTime);
        }
    }

    /**
     * Joins the ids of three references with dashes, so config 11, time 21 and day 31 give
     * "11-21-31". The field names are passed in, which lets the same method read a rule header or
     * an entry. An unset reference reads as 0, as in "19-0-0".
     */
    private static String triple(DynamicObject dy, String config, String time, String day) {
        return dy.getLong(config + ".id") + "-" + dy.getLong(time + ".id") + "-" + dy.getLong(day + ".id");
    }

    /**
     * Each Object[] is one parameter row of the batch.
     */
    private static void sql(String sql, Object[]... params) {
        HRDBUtil.executeBatch(WTC, sql, Arrays.asList(params));
    }

    /**
     * Sorted by fuseorgid, so a list comparison such as [7, 8] doesn't depend on insert order.
     */
    private static List<Long> useOrgs(long dataId) {
        return HRDBUtil.query(WTC, "SELECT fuseorgid FROM t_wtp_attendrule_u WHERE fdataid = ? ORDER BY fuseorgid",
            new Object[] {dataId}, rs -> {
                List<Long> orgs = new ArrayList<>();
                while (rs.next()) {
                    orgs.add(rs.getLong(1));
                }
                return orgs;
            });
    }

    /**
     * A status C rule keeps its first entry triple and gives each other triple a new rule with its use orgs;
     * a rule of another status gets no new rule and keeps all its entries.
     */
    @Test
    public void attendRuleUpgradeSplitsRuleByEntryTriple() {
        LocaleString name = new LocaleString("标准规则");
        // 501 and 500 share boid 500 as the history and current versions of one rule, and the
        // current version's sourcevid points at 501.
        DynamicObject his = row(rules, "id", 501L, "boid", 500L, "iscurrentversion", "0", "name", name, "number", "R001",
            "status", "C");
        DynamicObject cur = row(rules, "id", 500L, "boid", 500L, "iscurrentversion", "1", "sourcevid", 501L, "name", name,
            "number", "R001", "status", "C");
        // Both versions get entries added in seq order 2, 1, 3, 4. Seq 1 and 3 hold triple
        // 11-21-31, and seq 2 and 4 hold 12-21-31; only seq 2 has custom time 41. The asserts
        // expect the old rule to keep 11-21-31, the triple of seq 1, even though the seq 2 entry
        // was added first.
        for (DynamicObject rule : Arrays.asList(his, cur)) {
            entry(rule, 2, 12L, 21L, 31L, 41L);
            entry(rule, 1, 11L, 21L, 31L, null);
            entry(rule, 3, 11L, 21L, 31L, null);
            entry(rule, 4, 12L, 21L, 31L, null);
        }
        // Has no status and already has header config rule 19. The expected "19-0-0" shows its
        // entry doesn't fill the header's time and day rules.
        DynamicObject done = row(rules, "boid", 600L, "iscurrentversion", "1", "attendconfigrule_id", 19L);
        entry(done, 1, 12L, 22L, 32L, null);
        // A status A rule with two triples. It is expected not to split: its header takes the
        // first triple 11-21-31 and it keeps both entries.
        DynamicObject draft = row(rules, "boid", 700L, "iscurrentversion", "1", "status", "A");
        entry(draft, 1, 11L, 21L, 31L, null);
        entry(draft, 2, 12L, 21L, 31L, null);
        rules.save(new DynamicObject[] {his, cur, done, draft});
        // Use orgs 7 and 8 belong to rule 500 only. Both versions of the new rule are expected to
        // copy them.
        sql("INSERT INTO t_wtp_attendrule_u (fdataid, fuseorgid) VALUES (?, ?)", new Object[] {500L, 7L},
            new Object[] {500L, 8L});

        assertTrue(new AttendRuleUpgradeV1().upgrade());

        for (long id : new long[] {500L, 501L}) {
            DynamicObject old = rules.loadSingle(id);
            assertEquals("11-21-31", triple(old, "attendconfigrule", "attendancetimerule", "attendancedayrule"));
            // The remaining entries keep their seq values 1 and 3; they are not renumbered.
            assertEquals("[1, 3]", old.getDynamicObjectCollection("attendruleentity").stream()
                .map(e -> e.getInt("seq")).collect(Collectors.toList()).toString());
        }
        // The number ATUP_1001 is expected for the new rule. Filtering on iscurrentversion picks
        // the current row rather than its history copy.
        DynamicObject newCur = rules.loadDynamicObject(new QFilter("number", "=", "ATUP_1001").and("iscurrentversion", "=", "1"));
        assertEquals("标准规则_出勤", newCur.getString("name"));
        assertEquals("由出勤规则“标准规则”(R001)数据升级产生。", newCur.getString("description"));
        assertEquals("0", newCur.getString("enable"));
        assertEquals("12-21-31", triple(newCur, "attendconfigrule", "attendancetimerule", "attendancedayrule"));
        // The moved entries are renumbered 1 and 2 in the new rule. Custom time 41 of old seq 2
        // follows it to new seq 1, giving "1:[41], 2:[]".
        assertEquals("[1:[41], 2:[]]", newCur.getDynamicObjectCollection("attendruleentity").stream()
            .map(e -> e.getInt("seq") + ":" + e.getDynamicObjectCollection("attcustimes").stream()
                .map(t -> t.getLong("fbasedataid.id")).collect(Collectors.toList())).collect(Collectors.toList()).toString());
        // The new current row's sourcevid leads to its history version, which must share its boid.
        DynamicObject newHis = rules.loadSingle(newCur.getLong("sourcevid"));
        assertEquals("V0001", newHis.getString("hisversion"));
        assertEquals(newCur.getLong("boid"), newHis.getLong("boid"));
        assertEquals(Arrays.asList(7L, 8L), useOrgs(newCur.getLong("id")));
        assertEquals(Arrays.asList(7L, 8L), useOrgs(newHis.getLong("id")));
        assertEquals("19-0-0", triple(rules.loadSingle(done.getPkValue()), "attendconfigrule", "attendancetimerule",
            "attendancedayrule"));
        DynamicObject draftSaved = rules.loadSingle(draft.getPkValue());
        assertEquals("11-21-31", triple(draftSaved, "attendconfigrule", "attendancetimerule", "attendancedayrule"));
        assertEquals(2, draftSaved.getDynamicObjectCollection("attendruleentity").size());
        // Six rows: the four saved ones plus one current/history pair for triple 12-21-31. The two
        // versions of boid 500 yield one new rule between them, and the done and draft rules add
        // none.
        assertEquals(6, DataStore.rows("wtp_attendrule").size());
    }

    /** Both day settings end as A; the default shift condition goes only where none would be left. */
    @Test
    public void attendConfigUpgradeNormalisesDaySettings() {
        // neither and empty carry no shift condition JSON and are expected to get the default one
        // containing DS-0001. kept has its own JSON, which must stay unchanged. done is already
        // A/A, so it is left alone and its JSON stays null.
        DynamicObject neither = row(configs, "attenddays", "B", "attenddaysse", "C");
        DynamicObject kept = row(configs, "attenddays", "A", "attenddaysse", "B", "shiftconditionjson_tag", "{\"own\":1}");
        DynamicObject empty = row(configs, "attenddays", "B", "attenddaysse", "A");
        DynamicObject done = row(configs, "attenddays", "A", "attenddaysse", "A");
        configs.save(new DynamicObject[] {neither, kept, empty, done});

        assertTrue(new AttendConfigUpgradeV1().upgrade());

        for (DynamicObject config : Arrays.asList(neither, kept, empty)) {
            DynamicObject saved = configs.loadSingle(config.getPkValue());
            assertEquals("A", saved.getString("attenddays"));
            assertEquals("A", saved.getString("attenddaysse"));
        }
        assertTrue(configs.loadSingle(neither.getPkValue()).getString("shiftconditionjson_tag").contains("DS-0001"));
        assertEquals("{\"own\":1}", configs.loadSingle(kept.getPkValue()).getString("shiftconditionjson_tag"));
        assertTrue(configs.loadSingle(empty.getPkValue()).getString("shiftconditionjson_tag").contains("DS-0001"));
        assertNull(configs.loadSingle(done.getPkValue()).getString("shiftconditionjson_tag"));
    }

    /** Each plan version that is not an audited current row gets one new rule made of the rules its entries list. */
    @Test
    public void attendPlanUpgradeMakesOneRulePerPlanVersion() {
        // Each array holds rule id (also boid), config, time, day and custom time, where 0 means
        // no custom time. Rule 700 becomes 11-21-31 with custom time 41, and rule 710 becomes
        // 12-22-32 with none.
        for (long[] r : new long[][] {{700L, 11L, 21L, 31L, 41L}, {710L, 12L, 22L, 32L, 0L}}) {
            DynamicObject rule = row(rules, "id", r[0], "boid", r[0], "iscurrentversion", "1", "attendconfigrule_id", r[1],
                "attendancetimerule_id", r[2], "attendancedayrule_id", r[3]);
            entry(rule, 1, r[1], r[2], r[3], r[4] == 0L ? null : r[4]);
            rules.saveOne(rule);
        }
        // A data range on rule 700. The merged entry built from rule 700 is expected to carry this
        // range's id.
        DynamicObject range = row(new HRBaseServiceHelper("wtp_datarange"), "attendrule_id", 700L);
        new HRBaseServiceHelper("wtp_datarange").saveOne(range);
        // Plans 800 and 801 are the current and history versions of boid 800, both audited (status
        // C, datastatus 1). Plans 810 and 820 are status A, and 820 gets no entries.
        DynamicObject cur = row(plans, "id", 800L, "boid", 800L, "iscurrentversion", "1", "status", "C", "datastatus", "1",
            "name", "方案一");
        DynamicObject his = row(plans, "id", 801L, "boid", 800L, "iscurrentversion", "0", "status", "C", "datastatus", "1",
            "name", "方案一");
        DynamicObject draft = row(plans, "id", 810L, "boid", 810L, "iscurrentversion", "1", "status", "A", "name", "方案二");
        DynamicObject noEntry = row(plans, "id", 820L, "boid", 820L, "iscurrentversion", "1", "status", "A");
        plans.save(new DynamicObject[] {cur, his, draft, noEntry});
        // Columns are entry id, seq, rule id, entry boid and plan id. History plan 801 lists rules
        // 700 and 710, current plan 800 lists only 700, plan 810 lists 710, and plan 820 lists
        // none.
        sql("INSERT INTO t_wtp_attendplanentry (fentryid, fseq, fattruleid, fentryboid, fid) VALUES (?, ?, ?, ?, ?)",
            new Object[] {1L, 1, 700L, 1L, 801L}, new Object[] {2L, 2, 710L, 2L, 801L}, new Object[] {3L, 1, 700L, 3L, 800L},
            new Object[] {4L, 1, 710L, 4L, 810L});

        new AttendPlanUpgradeService().upgrade();

        // Only history plan 801 gets a new rule. The audited current plan 800 is expected to point
        // at that same rule rather than at one built from its own entries.
        long hisRule = plans.loadSingle(801L).getLong("attdencerule.id");
        assertEquals(hisRule, plans.loadSingle(800L).getLong("attdencerule.id"));
        DynamicObject rule = rules.loadSingle(hisRule);
        assertEquals("方案一", rule.getString("name"));
        List<DynamicObject> entries = rule.getDynamicObjectCollection("attendruleentity");
        // The merged rule holds one entry per listed rule, with seq values 1 and 2.
        assertEquals(new HashSet<>(Arrays.asList("11-21-31", "12-22-32")), entries.stream()
            .map(e -> triple(e, "attendconfig", "attendancetime", "attendanceday")).collect(Collectors.toSet()));
        DynamicObject first = entries.stream().filter(e -> e.getLong("attendconfig.id") == 11L).findFirst().get();
        assertEquals(range.getLong("id"), first.getLong("datarange.id"));
        assertEquals(41L, first.getDynamicObjectCollection("attcustimes").get(0).getLong("fbasedataid.id"));
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), entries.stream().map(e -> e.getInt("seq")).collect(Collectors.toSet()));
        // Loading the rule's boid gives a current row whose sourcevid is hisRule. So the plans
        // point at the history version of the new rule.
        assertEquals(hisRule, rules.loadSingle(rule.getLong("boid")).getLong("sourcevid"));
        DynamicObject draftRule = rules.loadSingle(plans.loadSingle(810L).getLong("attdencerule.id"));
        assertEquals("12-22-32", triple(draftRule.getDynamicObjectCollection("attendruleentity").get(0), "attendconfig",
            "attendancetime", "attendanceday"));
        // A plan with no entries gets no rule, and its reference reads 0.
        assertEquals(0L, plans.loadSingle(820L).getLong("attdencerule.id"));
    }
}
