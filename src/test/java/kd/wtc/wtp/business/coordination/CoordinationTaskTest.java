/*
 * Walks one coordination task through its lifecycle for a resignation log: creation by prepare, a
 * second manual create call, execution, a refused re-run, recording a failure message, and
 * discard. All steps work on the same task id and reload the stored record after each call, so the
 * assertions check persisted state rather than the in-memory response. Discarding also resets the
 * originating log so that a task can be created for it again.
 */
package kd.wtc.wtp.business.coordination;

import static kd.wtc.wtp.business.coordination.CoordinationData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.DataStore;
import kd.wtc.wtp.common.kdstring.AttFileKDString;
import kd.wtc.wtp.common.kdstring.CoordinationKDString;
import kd.wtc.wtp.common.model.ResultMap;
import kd.wtc.wtp.common.model.coordination.CoordinationTaskResponse;
import kd.wtc.wtp.enums.coordination.CoordinationExecutionModeEnum;
import kd.wtc.wtp.enums.coordination.CoordinationExecutionStatusEnum;
import kd.wtc.wtp.enums.coordination.CoordinationTaskStatusEnum;
import kd.wtc.wtp.enums.coordination.TaskCreateStatusEnum;

public class CoordinationTaskTest {
    private final CoordinationTask coordinationTask = CoordinationTask.getInstance();

    @Before
    public void setUp() {
        DataStore.clear();
        CoordinationData.setUp();
    }

    @Test
    public void createExecuteRecordAndDiscard() {
        // Person and file start on 2023-01-01 so that the resignation on 2024-05-01 falls inside
        // the file's validity.
        long p = person(1, "Ann", ADMIN1, day("2023-01-01"));
        file(p, ORG1, ADMIN1, day("2023-01-01"));
        DynamicObject log = resignLog(p, day("2024-05-01"));
        CoordinationTaskResponse created = prepare(log);
        DynamicObject task = load("wtp_coordinationtask", created.getTaskId());
        assertEquals(created.getNumber(), task.getString("number"));
        assertEquals(log.getLong("id"), task.getLong("coordinationlog"));
        assertEquals(ORG1, task.getLong("org"));
        assertEquals("action 101020", task.getString("msgactionname"));
        assertEquals(CoordinationExecutionStatusEnum.EXECUTING.getCode(), task.getString("executionstatus"));
        // A task created by prepare runs in automatic mode and starts out as executing.
        assertEquals(CoordinationExecutionModeEnum.AUTOMATIC.getCode(), task.getString("executionmode"));

        // A second create call for the same log returns the existing task id instead of adding a
        // task, and it switches the execution mode to manual.
        CoordinationTaskResponse again = coordinationTask.createTask(log, true);
        assertEquals(created.getTaskId(), again.getTaskId());
        assertEquals(CoordinationExecutionModeEnum.MANUAL.getCode(), load("wtp_coordinationtask", again.getTaskId()).getString("executionmode"));

        coordinationTask.execute(again, log);
        task = load("wtp_coordinationtask", again.getTaskId());
        assertEquals(CoordinationExecutionStatusEnum.EXESUCCESS.getCode(), task.getString("executionstatus"));
        assertEquals(AttFileKDString.getStopAttendanceSuccessTips(), task.getString("taskrunmsg"));
        // Once a task has ended, a further execute call is refused with the unknown-error message,
        // and the reload below shows that its success status is left as it was.
        try {
            coordinationTask.execute(again, log);
            fail("an ended task runs again");
        } catch (KDBizException e) {
            assertEquals(CoordinationKDString.sysUnKnowError(), e.getMessage());
        }
        assertEquals(CoordinationExecutionStatusEnum.EXESUCCESS.getCode(),
            load("wtp_coordinationtask", again.getTaskId()).getString("executionstatus"));

        ResultMap<CoordinationExecutionStatusEnum> failed = new ResultMap<>();
        failed.setData(CoordinationExecutionStatusEnum.EXEFAILED);
        failed.setMessage("no file");
        // afterExecute copies the result's message into taskrunmsg.
        coordinationTask.afterExecute(again, failed);
        assertEquals("no file", load("wtp_coordinationtask", again.getTaskId()).getString("taskrunmsg"));

        coordinationTask.discardTask(Collections.singletonList(again.getTaskId()));
        assertEquals(CoordinationTaskStatusEnum.DISCARD.getCode(), load("wtp_coordinationtask", again.getTaskId()).getString("taskstatus"));
        // Discarding returns the log to the to-be-created state and clears its org and serialized
        // context.
        DynamicObject savedLog = load("wtis_coordinationlog", log.getPkValue());
        assertEquals(TaskCreateStatusEnum.TOBE_CREATE.getCode(), savedLog.getString("taskcreatestatus"));
        assertNull(savedLog.get("org"));
        assertNull(savedLog.get("contextobject"));
    }
}
