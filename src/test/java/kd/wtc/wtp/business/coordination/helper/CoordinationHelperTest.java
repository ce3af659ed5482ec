/*
 * Tests CoordinationHelper's entry points for coordination logs. createExecute returns null when
 * it succeeds and a refusal text otherwise, and it records the outcome on the log: its status, its
 * mapped org, a failure cause, and a serialized TranChangeWrapper context. The tests cover an
 * entry followed by a resignation, refusals from rollback and org-mapping checks, a manual
 * onboarding rollback that discards files, a direct callCoordination run, and small lookups and
 * validations. Every test reloads stored records so that it checks what was persisted.
 */
package kd.wtc.wtp.business.coordination.helper;

import static kd.wtc.wtp.business.coordination.CoordinationData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.enums.AttendEnum;
import kd.wtc.wtp.business.attfile.AttFileHelper;
import kd.wtc.wtp.business.coordination.CoordinationData;
import kd.wtc.wtp.business.coordination.wrapper.TranChangeWrapper;
import kd.wtc.wtp.common.kdstring.CoordinationKDString;
import kd.wtc.wtp.common.model.ResultMap;
import kd.wtc.wtp.common.model.coordination.CoordinationTaskResponse;
import kd.wtc.wtp.enums.coordination.CoordinationExecutionStatusEnum;
import kd.wtc.wtp.enums.coordination.TaskCreateStatusEnum;

public class CoordinationHelperTest {
    private final CoordinationHelper helper = CoordinationHelper.getInstance();

    @Before
    public void setUp() {
        DataStore.clear();
        CoordinationData.setUp();
    }

    /**
     * Returns the task stored for a log, or null when createExecute made none, which is how the
     * tests assert that no task exists.
     */
    private static DynamicObject task(DynamicObject log) {
        return new HRBaseServiceHelper("wtp_coordinationtask").loadDynamicObject(new QFilter("coordinationlog", "=", log.getLong("id")));
    }

    @Test
    public void createExecuteMapsOrgAndRunsEntryTask() {
        Date entry = day("2024-03-01");
        long p = person(1, "Ann", ADMIN1, entry);
        // The three change rows carry no before id and after ids p, p+1 and p+2 for the person,
        // employee and position relation of a new entry.
        DynamicObject log = log(ENTRY, "wtc_confirmentry", entry, change("hrpi_person", "0", null, p),
            change("hrpi_employee", "0", null, p + 1), change("hrpi_empposorgrel", "0", null, p + 2));

        assertNull(helper.createExecute(log, false));
        DynamicObject savedLog = load("wtis_coordinationlog", log.getPkValue());
        assertEquals(TaskCreateStatusEnum.SUCCESS.getCode(), savedLog.getString("taskcreatestatus"));
        // ADMIN1 maps to ORG1, and that org is written back onto the log.
        assertEquals(ORG1, savedLog.getLong("org"));
        DynamicObject task = task(log);
        assertEquals(CoordinationExecutionStatusEnum.EXESUCCESS.getCode(), task.getString("executionstatus"));
        // The task name is the log's name followed by a fixed suffix.
        assertEquals("log 1任务", task.getString("name"));
        DynamicObject file = new HRBaseServiceHelper("wtp_attfilebase").loadDynamicObject(new QFilter("person.id", "=", p));
        assertEquals(ORG1, file.getLong("org"));
        assertEquals(PERIOD_RULE, file.getLong("period"));
        assertEquals("P001", file.getString("card"));
        // The entry date becomes both the file's start and its bsed, and the message subscriber
        // number becomes its sourcetype.
        assertEquals(entry, file.getDate("startdate"));
        assertEquals(entry, file.getDate("bsed"));
        assertEquals("wtc_confirmentry", file.getString("sourcetype"));
        // a log whose task exists is not taken again
        assertEquals("该消息已存在协作任务，无法重复创建。", helper.createExecute(savedLog, false));
        // a later resignation stops the file made
        assertNull(helper.createExecute(resignLog(p, day("2024-05-01")), false));
        assertEquals(AttendEnum.LEAVE.getId().longValue(), load("wtp_attfilebase", file.getPkValue()).getLong("atttag"));
        // its versions split on the resignation day
        DynamicObject[] versions = new HRBaseServiceHelper("wtp_attfilebase").loadDynamicObjectArray(new QFilter[] {
            new QFilter("boid", "=", file.getLong("boid")), new QFilter("iscurrentversion", "=", false)}, "bsed");
        // Among the non-current versions sorted by bsed, the first ends on 2024-04-30, the day
        // before the resignation, and the next carries the leave tag.
        assertEquals(Arrays.asList(day("2024-04-30"), AttendEnum.LEAVE.getId()), Arrays.asList(versions[0].getDate("bsled"),
            versions[1].getLong("atttag")));
    }

    @Test
    public void createExecuteStopsOnFailedChecks() {
        long p = person(2, "Bob", ADMIN1, day("2023-01-01"));
        DynamicObject file = file(p, ORG1, ADMIN1, day("2023-01-01"));
        // Giving the file the leave tag through the file_modify operation puts it in the state
        // that a quit rollback would revert.
        file.set("atttag", load("wtbd_attendtag", AttendEnum.LEAVE.getId()));
        OperationServiceHelper.executeOperate("file_modify", "wtp_attfilebase", new DynamicObject[] {file}, OperateOption.create());
        DynamicObject rollback = log(QUIT_ROLLBACK, "wtc_quitrollback", day("2024-05-01"), change("hrpi_person", "1", p, p),
            change("hrpi_employee", "1", p + 1, p + 1));
        // an automatic run leaves rollbacks alone; a manual one ends at the licence check
        assertNull(helper.createExecute(rollback, false));
        // The manual run is refused, and the same text is stored on the log as its fail cause with
        // no task created.
        String refusal = helper.createExecute(rollback, true);
        assertTrue(refusal.contains("refused"));
        DynamicObject savedRollback = load("wtis_coordinationlog", rollback.getPkValue());
        assertEquals(TaskCreateStatusEnum.FAIL.getCode(), savedRollback.getString("taskcreatestatus"));
        assertEquals(refusal, savedRollback.getString("taskcreatefailcause"));
        assertNull(task(rollback));
        // the file to bring back is recorded, and left as it was
        TranChangeWrapper context = SerializationUtils.fromJsonString(savedRollback.getString("contextobject"), TranChangeWrapper.class);
        // The serialized context still names the file's boid for the revert, while the file itself
        // keeps its leave tag.
        assertEquals(file.getLong("boid"), context.getRevertAttFileBoId());
        assertEquals(AttendEnum.LEAVE.getId().longValue(), load("wtp_attfilebase", file.getPkValue()).getLong("atttag"));

        // ADMIN3 has no org mapping, so the entry fails with the cannot-map message.
        long q = person(3, "Cid", ADMIN3, day("2024-03-01"));
        DynamicObject noOrg = log(ENTRY, "wtc_confirmentry", day("2024-03-01"), change("hrpi_person", "0", null, q),
            change("hrpi_employee", "0", null, q + 1));
        assertEquals(CoordinationKDString.cannotMapOrgId(), helper.createExecute(noOrg, false));
        assertEquals(TaskCreateStatusEnum.FAIL.getCode(), load("wtis_coordinationlog", noOrg.getPkValue()).getString("taskcreatestatus"));
        assertNull(task(noOrg));
    }

    @Test
    public void manualOnbrdRollbackDiscardsThePersonsFiles() {
        long p = person(5, "Eve", ADMIN1, day("2024-03-01"));
        long first = file(p, ORG1, ADMIN1, day("2024-03-01")).getLong("boid");
        DynamicObject second = file(p, ORG2, ADMIN1, day("2024-06-01"));
        DynamicObject rollback = log(ONBRD_ROLLBACK, "wtc_onbrdrollback", day("2024-03-01"), change("hrpi_person", "1", p, p),
            change("hrpi_employee", "1", p + 1, p + 1));
        // The automatic run leaves both files active, since checkAttFileIsDiscard still returns an
        // empty string.
        assertNull(helper.createExecute(rollback, false));
        assertEquals("", AttFileHelper.checkAttFileIsDiscard(first));

        Map<String, Object> runResult = new HashMap<>();
        // A manual run fills the passed map with the same result that
        // processingDiscardReturnResults gives for both boids in this order, and it discards both
        // files, the one for ORG1 and the one for ORG2.
        assertNull(helper.createExecute(rollback, true, runResult));
        assertEquals(AttFileHelper.processingDiscardReturnResults(Arrays.asList(first, second.getLong("boid"))), runResult);
        assertEquals("档案已废弃，无法操作。", AttFileHelper.checkAttFileIsDiscard(first));
        assertEquals("档案已废弃，无法操作。", AttFileHelper.checkAttFileIsDiscard(second.getLong("boid")));
    }

    @Test
    public void callCoordinationRunsTheChosenCoordination() {
        long p = person(4, "Dan", ADMIN1, day("2023-01-01"));
        long fileId = file(p, ORG1, ADMIN1, day("2023-01-01")).getLong("id");
        DynamicObject log = resignLog(p, day("2024-05-01"));
        CoordinationTaskResponse response = prepare(log);

        // callCoordination runs the coordination chosen for the task that prepare made, without
        // going through createExecute.
        ResultMap<?> result = helper.callCoordination(response, log);
        assertEquals(CoordinationExecutionStatusEnum.EXESUCCESS, result.getData());
        // The success map lists the file's row id, not its boid, so the resignation updates that
        // stored row, which now carries the leave tag and bsed 2024-05-01.
        assertEquals(fileId, response.getSuccessPkIdMap().get("wtp_attfilebase").get(0));
        assertEquals(p, response.getCoreCoordinationParam().getPersonId());
        DynamicObject file = load("wtp_attfilebase", fileId);
        assertEquals(AttendEnum.LEAVE.getId().longValue(), file.getLong("atttag"));
        assertEquals(day("2024-05-01"), file.getDate("bsed"));
    }

    @Test
    public void utilities() {
        // A resignation is recognised from the subscriber number even though the action type id
        // passed is 0.
        assertTrue(helper.isResign(0L, "wtc_resign"));
        assertTrue(helper.actionTypeIsQuitRollback(QUIT_ROLLBACK));
        assertFalse(helper.isConfirmEntry(RESIGN, "wtc_resign"));
        DynamicObject action = add("hbss_action", "actiontype", ref("hbss_actiontype", RESIGN));
        DynamicObject log = new HRBaseServiceHelper("wtis_coordinationlog").generateEmptyDynamicObject();
        log.set("msgaction", action.getLong("id"));
        // The action type is read through the log's msgaction id to the action's actiontype
        // reference.
        assertEquals(RESIGN, helper.getActionTypeId(log));

        DynamicObject conf = new HRBaseServiceHelper("wtp_coordinationconf").loadDynamicObject((QFilter) null);
        // The stored config does not count as its own duplicate, but a new record with the same
        // org and subscriber is refused.
        assertNull(helper.orgAndMsgSubscriberUniqueValidate(conf));
        DynamicObject copy = new HRBaseServiceHelper("wtp_coordinationconf").generateEmptyDynamicObject();
        copy.set("org", conf.get("org"));
        copy.set("msgsubscriber", conf.get("msgsubscriber"));
        assertEquals("不可创建重复的已订阅业务事件。", helper.orgAndMsgSubscriberUniqueValidate(copy));
    }
}
