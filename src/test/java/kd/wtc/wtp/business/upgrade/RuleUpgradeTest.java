/*
 * Tests three rule-engine upgrades: copying policies to _v2 scenes, adding bill type K to
 * self-service rules, and adding org properties to the mobile scheme scene. save stores a row
 * built from name/value pairs, and text wraps a string as an OrmLocaleValue. condition builds a
 * one-condition filter JSON on a given param path, and policy stores a policy with two such rules
 * and one business unit. setUp empties the data store and H2 because the copy test counts every
 * brm_policy_edit row.
 */
package kd.wtc.wtp.business.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.H2Database;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;

public class RuleUpgradeTest {
    private final HRBaseServiceHelper scenes = new HRBaseServiceHelper("brm_scene");
    private final HRBaseServiceHelper policies = new HRBaseServiceHelper("brm_policy_edit");
    private final HRBaseServiceHelper associations = new HRBaseServiceHelper("wtp_ruleassociation");

    @Before
    public void setUp() throws SQLException {
        DataStore.clear();
        H2Database.clear();
    }

    /**
     * Builds the row from alternating name/value pairs, where an odd count throws. It saves the
     * row before returning, so callers can read its id.
     */
    private static DynamicObject save(HRBaseServiceHelper helper, Object... fieldValues) {
        DynamicObject dy = helper.generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        helper.saveOne(dy);
        return dy;
    }

    private static OrmLocaleValue text(String value) {
        OrmLocaleValue text = new OrmLocaleValue();
        text.setLocaleValue(value);
        return text;
    }

    /**
     * Always name T01, display param 行政组织, operator == and value 9; only the param path differs
     * between calls. The copy test expects the adminorg path to be remapped and the job path to
     * become an invalid condition.
     */
    private static String condition(String param) {
        return "{\"conditionList\":[{\"index\":0,\"name\":\"T01\",\"displayParam\":\"行政组织\",\"param\":\"" + param
            + "\",\"operators\":\"==\",\"displayValue\":\"研发部\",\"value\":\"9\"}],\"conditionExpressType\":\"0\","
            + "\"conditionExpressList\":[{\"name\":\"T01\"}],\"conditionExpressStr\":\"T01\"}";
    }

    /**
     * Two rules per policy, on the hrpi_depemp adminorg and job paths. Both createbu and the
     * single entrybulist row use business unit 100.
     */
    private DynamicObject policy(long sceneId, String name, String number) {
        DynamicObject policy = policies.generateEmptyDynamicObject();
        policy.set("scene_id", sceneId);
        policy.set("name", name);
        policy.set("number", number);
        policy.set("createbu_id", 100L);
        String[][] rules = {{"按组织", "hrpi_depemp.hrpi_depemp.adminorg.id"}, {"按岗位", "hrpi_depemp.hrpi_depemp.job.id"}};
        for (String[] rule : rules) {
            DynamicObject row = policy.getDynamicObjectCollection("entryrulelist").addNew();
            row.set("rulename", text(rule[0]));
            row.set("ruledescription", text(""));
            row.set("filtercondition", condition(rule[1]));
        }
        policy.getDynamicObjectCollection("entrybulist").addNew().set("entitybu_id", 100L);
        policies.saveOne(policy);
        return policy;
    }

    /**
     * Each policy an association of rule set 2 uses is copied to the _v2 scene with remapped conditions;
     * a policy whose _v2 scene is missing is skipped.
     */
    @Test
    public void ruleEngineUpgradeCopiesPoliciesToNewScenes() {
        // vacation and tp each have a _v2 counterpart, while the idp scene made below has none.
        long vacation = save(scenes, "number", "wtc_scene_vacation").getLong("id");
        long vacationV2 = save(scenes, "number", "wtc_scene_vacation_v2").getLong("id");
        long tp = save(scenes, "number", "wtc_scene_tp").getLong("id");
        save(scenes, "number", "wtc_scene_tp_v2");
        DynamicObject leave = policy(vacation, "年假_旧", "P001");
        DynamicObject trip = policy(tp, "出差", "P002");
        // Only ruleset 2 associations are upgraded. used should point at a copy afterwards,
        // otherSet (ruleset 1) keeps trip, and noNewScene keeps idp because there is no
        // wtc_scene_idp_v2.
        DynamicObject used = save(associations, "policyid", leave.getLong("id"), "ruleset", "2");
        DynamicObject otherSet = save(associations, "policyid", trip.getLong("id"), "ruleset", "1");
        DynamicObject idp = policy(save(scenes, "number", "wtc_scene_idp").getLong("id"), "补卡", "P003");
        DynamicObject noNewScene = save(associations, "policyid", idp.getLong("id"), "ruleset", "2");

        new RuleEngineUpgradeService().startUpgradeTask();

        // The association's policyid is expected to be repointed at the copy in the _v2 scene.
        DynamicObject copy = policies.loadSingle(associations.loadSingle(used.getPkValue()).getLong("policyid"));
        assertEquals(vacationV2, copy.getLong("scene.id"));
        // The _旧 suffix of 年假_旧 is gone and a suffix starting with BRM_POLICY_EDIT is appended.
        // The number P001 gets the same suffix.
        assertTrue(copy.getString("name").startsWith("年假BRM_POLICY_EDIT"));
        assertTrue(copy.getString("number").startsWith("P001BRM_POLICY_EDIT"));
        DynamicObject mapped = copy.getDynamicObjectCollection("entryrulelist").get(0);
        assertEquals("按组织", mapped.getString("rulename"));
        assertTrue(mapped.getString("filtercondition").contains("wtp_attfilebase.wtp_attfilebase.adminorg.id"));
        // The job rule has no counterpart in the new scene. It is expected to be renamed with the
        // 失效规则 prefix, to describe its condition in display form, and to have its value replaced
        // with 无效条件.
        DynamicObject invalid = copy.getDynamicObjectCollection("entryrulelist").get(1);
        assertTrue(invalid.getString("rulename").startsWith("失效规则"));
        assertEquals("失效条件：行政组织 == 研发部；", invalid.getString("ruledescription"));
        assertTrue(invalid.getString("filtercondition").contains("\"value\":\"无效条件\""));
        assertEquals(100L, copy.getDynamicObjectCollection("entrybulist").get(0).getLong("entitybu.id"));
        assertEquals(trip.getLong("id"), associations.loadSingle(otherSet.getPkValue()).getLong("policyid"));
        assertEquals(idp.getLong("id"), associations.loadSingle(noNewScene.getPkValue()).getLong("policyid"));
        // Four rows: the three source policies plus one copy, since only one association was
        // upgraded.
        assertEquals(4, DataStore.rows("brm_policy_edit").size());
    }

    /** Every workspace A rule gets bill type K in its stored selectedbill. */
    @Test
    public void selfServiceRuleUpgradeAddsBillTypeK() {
        HRBaseServiceHelper mobileRules = new HRBaseServiceHelper("wtp_mobilerule");
        // Pairs of workspace and selectedbill. The expected results are ",A,B" to ",A,B,K,", "" to
        // ",K,", ",A,K," unchanged because K is already there, and the workspace B row unchanged.
        String[][] rows = {{"A", ",A,B"}, {"A", ""}, {"A", ",A,K,"}, {"B", ",A,"}};
        Object[][] params = new Object[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            long id = save(mobileRules, "workspace", rows[i][0], "selectedbill", rows[i][1]).getLong("id");
            params[i] = new Object[] {id, rows[i][1]};
        }
        // The same values go into t_wtp_mobileconf with the rule id as fid, and the asserts read
        // this table rather than the entity.
        HRDBUtil.executeBatch(DBRoute.of("wtc"), "INSERT INTO t_wtp_mobileconf (fid, fselectedbill) VALUES (?, ?)",
            Arrays.asList(params));

        new SelfServiceRuleUpgrade().execute(RequestContext.get(), new HashMap<>());

        Map<Long, String> stored = HRDBUtil.query(DBRoute.of("wtc"), "SELECT fid, fselectedbill FROM t_wtp_mobileconf",
            null, rs -> {
                Map<Long, String> bills = new HashMap<>();
                while (rs.next()) {
                    bills.put(rs.getLong("fid"), rs.getString("fselectedbill"));
                }
                return bills;
            });
        assertEquals(",A,B,K,", stored.get((Long) params[0][0]));
        assertEquals(",K,", stored.get((Long) params[1][0]));
        assertEquals(",A,K,", stored.get((Long) params[2][0]));
        assertEquals(",A,", stored.get((Long) params[3][0]));
    }

    /** The attfilebase input of the mobile scheme scene gains the missing org / adminorg properties. */
    @Test
    public void wtssHomeUpgradeAddsMissingOrgProperties() {
        // attfilebase carries only the org property; attperson has an empty property array.
        DynamicObject scene = scenes.generateEmptyDynamicObject();
        scene.set("number", "wtc_scene_mobilescheme");
        DynamicObject file = scene.getDynamicObjectCollection("sceneinputparams").addNew();
        file.set("inputnumber", "attfilebase");
        file.set("inputdynprop", "[{\"fDName\":\"考勤管理组织\",\"fName\":\"考勤管理组织\",\"Name\":\"org\"}]");
        DynamicObject person = scene.getDynamicObjectCollection("sceneinputparams").addNew();
        person.set("inputnumber", "attperson");
        person.set("inputdynprop", "[]");
        scenes.saveOne(scene);

        new WTSSHomeRuleEngineUpgradeService().startUpgradeTask();

        DynamicObject saved = scenes.loadDynamicObject(new QFilter("number", "=", "wtc_scene_mobilescheme"));
        JSONArray props = JSONArray.parseArray(saved.getDynamicObjectCollection("sceneinputparams").get(0).getString("inputdynprop"));
        // org stays first and adminorg is appended after it, while the attperson array is left as
        // "[]".
        assertEquals(2, props.size());
        assertEquals("org", props.getJSONObject(0).getString("Name"));
        assertEquals("adminorg", props.getJSONObject(1).getString("Name"));
        assertEquals("[]", saved.getDynamicObjectCollection("sceneinputparams").get(1).getString("inputdynprop"));
    }
}
