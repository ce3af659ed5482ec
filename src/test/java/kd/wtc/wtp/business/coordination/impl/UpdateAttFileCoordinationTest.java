/*
 * Drives an attendance-file coordination end to end against the in-memory data store. It renames a
 * person, builds a log with a person change and an employee change, and lets the default factory
 * pick the coordination from the log's deserialized wrapper. It then maps and executes that
 * coordination. The same coordination instance is reused for a resignation log, which is first
 * only mapped and then executed with the name-only flag set. Each stage is checked by reloading
 * the stored rows.
 */
package kd.wtc.wtp.business.coordination.impl;

import static kd.wtc.wtp.business.coordination.CoordinationData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.business.coordination.CoordinationData;
import kd.wtc.wtp.business.coordination.ICoordination;
import kd.wtc.wtp.business.coordination.wrapper.TranChangeWrapper;

public class UpdateAttFileCoordinationTest {
    @Before
    public void setUp() {
        // The store is emptied before the shared fixtures are seeded, so rows saved by an earlier
        // test cannot change what the coordination finds.
        DataStore.clear();
        CoordinationData.setUp();
    }

    @Test
    public void personNameChangeSyncsOnlyTheNameAndResignationTakesTheLeaveTag() {
        long p = person(1, "Ann", ADMIN1, day("2023-01-01"));
        long fileId = file(p, ORG1, ADMIN1, day("2023-01-01")).getLong("id");
        DynamicObject person = load("hrpi_person", p);
        person.set("name", "Ann Lee");
        // The rename is persisted before the log is prepared, so the stored person already holds
        // "Ann Lee" when the coordination runs.
        new HRBaseServiceHelper("hrpi_person").saveOne(person);
        DynamicObject log = log(101240L, "wtc_personinfo", day("2024-05-01"), change("hrpi_person", "1", p, p),
            change("hrpi_employee", "1", p + 1, p + 1));
        prepare(log);
        // The wrapper is read back from the JSON in the log's contextobject field once prepare has
        // run.
        TranChangeWrapper wrapper = SerializationUtils.fromJsonString(log.getString("contextobject"), TranChangeWrapper.class);
        ICoordination coordination = new CoordinationDefaultFactory().getNeedCoordination(wrapper);
        assertTrue(coordination instanceof UpdateAttFileCoordination);

        Map<String, List<DynamicObject>> dyMap = coordination.dataMapping(log, wrapper);
        List<OperationResult> results = coordination.coordinationExecute(log, wrapper, dyMap);

        assertEquals(1, results.size());
        assertTrue(results.get(0).isSuccess());
        DynamicObject file = load("wtp_attfilebase", fileId);
        assertEquals("Ann Lee", file.getString("name"));
        assertEquals("Ann Lee", file.getString("textname"));
        // The start date stays at the file's first day, so the rename updates the existing version
        // rather than starting one at the change date.
        assertEquals(day("2023-01-01"), file.getDate("bsed"));
        assertEquals("Ann Lee", load("wtp_attendperson", p).getString("name"));

        DynamicObject resign = resignLog(p, day("2024-06-01"));
        prepare(resign);
        TranChangeWrapper resignWrapper = SerializationUtils.fromJsonString(resign.getString("contextobject"), TranChangeWrapper.class);
        // Only the first record of the first mapped list is inspected; for a resignation its
        // attendance status is "0" and its start date is the resignation day.
        DynamicObject update = coordination.dataMapping(resign, resignWrapper).values().iterator().next().get(0);
        assertEquals("0", update.getString("atttag.attendstatus"));
        assertEquals(day("2024-06-01"), update.getDate("bsed"));

        // a resignation whose wrapper carries the name-only flag is still saved as a new version
        resignWrapper.setOnlySyncName(true);
        results = coordination.coordinationExecute(resign, resignWrapper, coordination.dataMapping(resign, resignWrapper));
        assertTrue(results.get(0).isSuccess());
        // The file is looked up by business id plus the current-version flag, so the check reads
        // whichever version the resignation save left current rather than the row loaded by id
        // earlier.
        DynamicObject current = new HRBaseServiceHelper("wtp_attfilebase").loadDynamicObject(
            new QFilter("boid", "=", file.getLong("boid")).and("iscurrentversion", "=", true));
        assertEquals("0", current.getString("atttag.attendstatus"));
        assertEquals(day("2024-06-01"), current.getDate("bsed"));
    }
}
