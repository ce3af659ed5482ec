/*
 * Tests UpgradeTaskManager.runTask over two runs. The first run renames the account step with boid
 * PD_AT_1020_S by adding (废弃) and records each task's tag in wtbs_upgradedeploy. A step added
 * before the second run keeps its name and enable value, and no tag is recorded twice.
 */
package kd.wtc.wtp.business.task.upgrade;

import static org.junit.Assert.assertEquals;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.predata.wtp.PreDataAccountSteps;

public class UpgradeTaskManagerTest {
    private final HRBaseServiceHelper steps = new HRBaseServiceHelper("wtp_accountsteps");

    @Before
    public void setUp() {
        DataStore.clear();
    }

    private DynamicObject step(String name) {
        DynamicObject step = steps.generateEmptyDynamicObject();
        // Every step made here uses the retired boid, so each one is a target of the step upgrade.
        step.set("boid", PreDataAccountSteps.PD_AT_1020_S);
        step.set("name", name);
        step.set("enable", "1");
        steps.saveOne(step);
        return step;
    }

    /** Every registered task runs once and is recorded; a second pass skips them all. */
    @Test
    public void runTaskRunsEachRegisteredTaskOnce() {
        DynamicObject first = step("加班核算");
        new UpgradeTaskManager().runTask();
        // Added between the runs; if the step task ran again, this name would get the (废弃) suffix
        // too.
        DynamicObject second = step("夜班核算");
        new UpgradeTaskManager().runTask();

        // Exactly four tags, each recorded once and in this order, even though runTask ran twice.
        assertEquals("[kd_1.5.211_wtp_accountsteps_update.task, kd_1.5.211_wtp_accountplan_update.task, "
            + "kd_1.5.211_wtp_attendrule_update.task, kd_1.5.211_wtp_attendconfig_update.task]",
            DataStore.rows("wtbs_upgradedeploy").stream().map(d -> d.getString("tag")).collect(Collectors.toList()).toString());
        assertEquals("加班核算(废弃)", steps.loadSingle(first.getPkValue()).getString("name"));
        assertEquals("夜班核算", steps.loadSingle(second.getPkValue()).getString("name"));
        assertEquals("1", steps.loadSingle(second.getPkValue()).getString("enable"));
    }
}
