// The host's part for upgrades: the upgrade framework's run of the registered upgrade tasks (twice: the
// second run skips every deployed task) and the scheduler's run of the self-service rule upgrade job.
package example;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.wtc.wtbs.common.predata.wtp.PreDataAccountSteps;
import kd.wtc.wtp.business.task.upgrade.UpgradeTaskManager;
import kd.wtc.wtp.business.upgrade.SelfServiceRuleUpgrade;

public class UpgradeRun {
    private static final HRBaseServiceHelper STEPS = new HRBaseServiceHelper("wtp_accountsteps");
    private static final HRBaseServiceHelper RULES = new HRBaseServiceHelper("wtp_attendrule");
    private static final HRBaseServiceHelper CONFIGS = new HRBaseServiceHelper("wtp_attendconfig");

    public static void run() {
        // Two account steps share the boid PD_AT_1020_S, both enabled with "1".
        step("加班核算");
        step("旧步骤(停用)");
        DynamicObject plan = new HRBaseServiceHelper("wtp_accountplan").generateEmptyDynamicObject();
        DynamicObject planEntry = plan.getDynamicObjectCollection("entryentity").addNew();
        // The plan has one entry with two sub rows, naming step ids PD_AT_1020_S and 2001. The
        // first upgrade run's result is read back from these sub rows.
        planEntry.getDynamicObjectCollection("subentryentity").addNew().set("stepid_id", PreDataAccountSteps.PD_AT_1020_S);
        planEntry.getDynamicObjectCollection("subentryentity").addNew().set("stepid_id", 2001L);
        new HRBaseServiceHelper("wtp_accountplan").saveOne(plan);
        // an audited rule whose entries hold two config/time/day triples
        DynamicObject rule = RULES.generateEmptyDynamicObject();
        // Header pairs for an audited (status "C") current version with id and boid 500.
        Object[] header = {"id", 500L, "boid", 500L, "iscurrentversion", "1", "name", "标准规则", "number", "R001", "status", "C"};
        for (int i = 0; i < header.length; i += 2) {
            rule.set((String) header[i], header[i + 1]);
        }
        for (long config : new long[] {11L, 12L}) {
            DynamicObject entry = rule.getDynamicObjectCollection("attendruleentity").addNew();
            // seq is the config id minus 10, so config 11 gets seq 1 and config 12 gets seq 2.
            // Both entries share time 21 and day 31.
            entry.set("seq", (int) config - 10);
            entry.set("attendconfig_id", config);
            entry.set("attendancetime_id", 21L);
            entry.set("attendanceday_id", 31L);
        }
        // The copy becomes a non-current version with id 501, and the rule points at it through
        // sourcevid. Both rows are written in one save call.
        DynamicObject ruleVersion = rule.copy();
        ruleVersion.set("id", 501L);
        ruleVersion.set("iscurrentversion", "0");
        rule.set("sourcevid", 501L);
        RULES.save(new DynamicObject[] {rule, ruleVersion});
        // Two configs: one with attenddays B and attenddaysse C, and one with A for both.
        for (String[] days : new String[][] {{"B", "C"}, {"A", "A"}}) {
            DynamicObject config = CONFIGS.generateEmptyDynamicObject();
            config.set("name", "参数" + days[0] + days[1]);
            config.set("attenddays", days[0]);
            config.set("attenddaysse", days[1]);
            CONFIGS.saveOne(config);
        }

        new UpgradeTaskManager().runTask();
        // Lists the tag of every wtbs_upgradedeploy row after the first run.
        System.out.println("upgrade run 1, deployed tags: " + values("wtbs_upgradedeploy", "tag"));
        System.out.println("  account steps (name/enable): " + steps());
        System.out.println("  account plan steps: " + new HRBaseServiceHelper("wtp_accountplan").loadSingle(plan.getPkValue())
            .getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").stream()
            .map(s -> s.getLong("stepid.id")).collect(Collectors.toList()));
        System.out.println("  attendance rules (number/name/config): " + Arrays.stream(RULES.loadDynamicObjectArray(null))
            .map(r -> r.getString("number") + "/" + r.getString("name") + "/" + r.getLong("attendconfigrule.id"))
            .collect(Collectors.toList()));
        System.out.println("  attendance configs (days/daysse): " + Arrays.stream(CONFIGS.loadDynamicObjectArray(null))
            .map(c -> c.getString("name") + ":" + c.getString("attenddays") + "/" + c.getString("attenddaysse"))
            .collect(Collectors.toList()));
        // A third step with the same boid is added between the runs, so the second run's step list
        // shows whether that step was touched.
        step("夜班核算");
        new UpgradeTaskManager().runTask();
        System.out.println("upgrade run 2 skips the deployed tasks, account steps: " + steps());

        HRBaseServiceHelper mobileRules = new HRBaseServiceHelper("wtp_mobilerule");
        // Three mobile rules: workspace A with ",A,B", workspace A with an empty string, and
        // workspace B with ",A,". Each one is also inserted into t_wtp_mobileconf under the id
        // read after saveOne, with the same selectedbill.
        for (String[] bill : new String[][] {{"A", ",A,B"}, {"A", ""}, {"B", ",A,"}}) {
            DynamicObject mobileRule = mobileRules.generateEmptyDynamicObject();
            mobileRule.set("workspace", bill[0]);
            mobileRule.set("selectedbill", bill[1]);
            mobileRules.saveOne(mobileRule);
            HRDBUtil.executeBatch(DBRoute.of("wtc"), "INSERT INTO t_wtp_mobileconf (fid, fselectedbill) VALUES (?, ?)",
                Arrays.<Object[]>asList(new Object[] {mobileRule.getLong("id"), bill[1]}));
        }
        System.out.println("mobile configs before self-service upgrade (fid=selectedbill): " + mobileConfs());
        // The self-service rule upgrade job runs with an empty parameter map, between two prints
        // of the same table.
        new SelfServiceRuleUpgrade().execute(RequestContext.get(), new HashMap<>());
        System.out.println("mobile configs after self-service upgrade  (fid=selectedbill): " + mobileConfs());
    }

    /**
     * Each call stores another step row under the same boid PD_AT_1020_S, enabled with "1".
     */
    private static void step(String name) {
        DynamicObject step = STEPS.generateEmptyDynamicObject();
        step.set("boid", PreDataAccountSteps.PD_AT_1020_S);
        step.set("name", name);
        step.set("enable", "1");
        STEPS.saveOne(step);
    }

    private static List<String> steps() {
        return Arrays.stream(STEPS.loadDynamicObjectArray(null)).map(s -> s.getString("name") + "/" + s.getString("enable"))
            .collect(Collectors.toList());
    }

    private static List<String> values(String entity, String field) {
        return Arrays.stream(new HRBaseServiceHelper(entity).loadDynamicObjectArray(null)).map(d -> d.getString(field))
            .collect(Collectors.toList());
    }

    private static List<String> mobileConfs() {
        // Reads the table with plain SQL, ordered by fid, as fid=selectedbill strings.
        return HRDBUtil.query(DBRoute.of("wtc"), "SELECT fid, fselectedbill FROM t_wtp_mobileconf ORDER BY fid", null, rs -> {
            List<String> rows = new java.util.ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getLong("fid") + "=" + rs.getString("fselectedbill"));
            }
            return rows;
        });
    }
}
