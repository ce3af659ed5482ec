/*
 * Tests two account upgrades called directly. AccountStepUpgradeV1 disables steps that have the
 * retired boid and adds (废弃) to their name in each locale. AccountPlanUpgradeV1 removes that step
 * from the subentries of every plan entry. Each upgrade returns true.
 */
package kd.wtc.wtp.business.task.upgrade.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.stub.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.predata.wtp.PreDataAccountSteps;

public class AccountUpgradeTest {
    private final HRBaseServiceHelper steps = new HRBaseServiceHelper("wtp_accountsteps");
    private final HRBaseServiceHelper plans = new HRBaseServiceHelper("wtp_accountplan");

    @Before
    public void setUp() {
        DataStore.clear();
    }

    /**
     * Builds a step whose name has a default Chinese value and an en_US value, so the test can
     * check both locales.
     */
    private DynamicObject step(long boid, String zh, String en) {
        DynamicObject step = steps.generateEmptyDynamicObject();
        LocaleString name = new LocaleString(zh);
        name.put("en_US", en);
        step.set("boid", boid);
        step.set("name", name);
        step.set("enable", "1");
        steps.saveOne(step);
        return step;
    }

    /** The retired step is disabled and its name marked in every language; a marked name is skipped. */
    @Test
    public void accountStepUpgradeDiscardsRetiredStep() {
        DynamicObject retired = step(PreDataAccountSteps.PD_AT_1020_S, "加班核算", "OT");
        // This name already ends in a parenthesised mark, though not (废弃), and the test expects
        // the step untouched: still enabled, with the same name.
        DynamicObject marked = step(PreDataAccountSteps.PD_AT_1020_S, "旧步骤(停用)", "Old(off)");
        // A step with another boid, used to check that the name of an unrelated step is left as it
        // is.
        DynamicObject other = step(2001L, "出勤核算", "Attend");

        assertTrue(new AccountStepUpgradeV1().upgrade());

        DynamicObject saved = steps.loadSingle(retired.getPkValue());
        assertEquals("0", saved.getString("enable"));
        assertEquals("加班核算(废弃)", saved.getLocaleString("name").get("zh_CN"));
        // The English name gets the same Chinese suffix: "OT" becomes "OT(废弃)".
        assertEquals("OT(废弃)", saved.getLocaleString("name").get("en_US"));
        assertEquals("1", steps.loadSingle(marked.getPkValue()).getString("enable"));
        assertEquals("旧步骤(停用)", steps.loadSingle(marked.getPkValue()).getString("name"));
        assertEquals("出勤核算", steps.loadSingle(other.getPkValue()).getString("name"));
    }

    /** The retired step is removed from the nested step entries of every plan. */
    @Test
    public void accountPlanUpgradeRemovesRetiredStep() {
        DynamicObject plan = plans.generateEmptyDynamicObject();
        DynamicObject first = plan.getDynamicObjectCollection("entryentity").addNew();
        // Subentries reference their step through stepid_id. The first entry holds the retired
        // step and 2001; the second entry holds only 2002.
        first.getDynamicObjectCollection("subentryentity").addNew().set("stepid_id", PreDataAccountSteps.PD_AT_1020_S);
        first.getDynamicObjectCollection("subentryentity").addNew().set("stepid_id", 2001L);
        plan.getDynamicObjectCollection("entryentity").addNew().getDynamicObjectCollection("subentryentity").addNew()
            .set("stepid_id", 2002L);
        plans.saveOne(plan);

        assertTrue(new AccountPlanUpgradeV1().upgrade());

        DynamicObject saved = plans.loadSingle(plan.getPkValue());
        // Only the retired step is removed from the first entry, and the second entry keeps 2002.
        assertEquals("[2001]", stepIds(saved.getDynamicObjectCollection("entryentity").get(0)));
        assertEquals("[2002]", stepIds(saved.getDynamicObjectCollection("entryentity").get(1)));
    }

    /**
     * Reads each subentry's step id through stepid.id and prints the ids as a list string, e.g.
     * "[2001]".
     */
    private static String stepIds(DynamicObject entry) {
        return entry.getDynamicObjectCollection("subentryentity").stream().map(s -> s.getLong("stepid.id"))
            .collect(Collectors.toList()).toString();
    }
}
