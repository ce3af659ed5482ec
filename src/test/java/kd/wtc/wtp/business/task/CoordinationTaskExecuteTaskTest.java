/*
 * Tests that CoordinationTaskExecuteTask runs the coordination tasks prepared from a resignation
 * log and a transfer log. It checks that both tasks are marked EXESUCCESS and that each person's
 * attendance file is updated. The people, files, logs and loaders come from CoordinationData.
 */
package kd.wtc.wtp.business.task;

import static kd.wtc.wtp.business.coordination.CoordinationData.*;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.wtc.wtbs.common.enums.AttendEnum;
import kd.wtc.wtp.business.coordination.CoordinationData;
import kd.wtc.wtp.enums.coordination.CoordinationExecutionStatusEnum;

public class CoordinationTaskExecuteTaskTest {
    @Before
    public void setUp() {
        DataStore.clear();
        // CoordinationData.setUp runs after the store is cleared, so whatever it writes to the
        // store survives the reset.
        CoordinationData.setUp();
    }

    @Test
    public void runsTheExecutingTasks() {
        long ann = person(1, "Ann", ADMIN1, day("2023-01-01"));
        long annFile = file(ann, ORG1, ADMIN1, day("2023-01-01")).getLong("id");
        long bob = person(2, "Bob", ADMIN1, day("2023-01-01"));
        long bobFile = file(bob, ORG1, ADMIN1, day("2023-01-01")).getLong("id");
        // prepare turns each log into a task; only the task id is kept, for reloading after the
        // run.
        long annTask = prepare(resignLog(ann, day("2024-05-01"))).getTaskId();
        long bobTask = prepare(transferLog(bob, ADMIN1, day("2024-06-01"))).getTaskId();

        new CoordinationTaskExecuteTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals(CoordinationExecutionStatusEnum.EXESUCCESS.getCode(), load("wtp_coordinationtask", annTask).getString("executionstatus"));
        assertEquals(CoordinationExecutionStatusEnum.EXESUCCESS.getCode(), load("wtp_coordinationtask", bobTask).getString("executionstatus"));
        // Ann's resignation changes her file's atttag to LEAVE.
        assertEquals(AttendEnum.LEAVE.getId().longValue(), load("wtp_attfilebase", annFile).getLong("atttag"));
        DynamicObject moved = load("wtp_attfilebase", bobFile);
        // Bob's transfer is asserted to move his file to empposorgrel bob + 10, with bsed set to
        // the transfer date and period set to PERIOD_RULE.
        assertEquals(bob + 10, moved.getLong("empposorgrel"));
        assertEquals(day("2024-06-01"), moved.getDate("bsed"));
        assertEquals(PERIOD_RULE, moved.getLong("period"));
    }
}
