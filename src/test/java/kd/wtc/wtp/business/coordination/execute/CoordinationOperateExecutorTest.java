/*
 * Exercises CoordinationOperateExecutor's file writes together with the schedule rows that hang
 * off a file. The first test adds a copy of a file for a second org while keeping its
 * vacation-plan rows, updates that copy from a later date, checks how the schedule rows are split,
 * and then discards it. The second test checks that an update records in the wrapper the ids of
 * every schedule row it wrote.
 */
package kd.wtc.wtp.business.coordination.execute;

import static kd.wtc.wtp.business.coordination.CoordinationData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtp.business.attfile.AttFileHelper;
import kd.wtc.wtp.business.coordination.CoordinationData;
import kd.wtc.wtp.business.coordination.wrapper.TranChangeWrapper;
import kd.wtc.wtp.common.model.coordination.CoordinationConfigModel;
import kd.wtc.wtp.enums.coordination.CoordinationConfTypeEnums;

public class CoordinationOperateExecutorTest {
    @Before
    public void setUp() {
        DataStore.clear();
        CoordinationData.setUp();
    }

    @Test
    public void addUpdateAndDiscardAFileWithItsSchedules() {
        long p = person(1, "Ann", ADMIN1, day("2023-01-01"));
        DynamicObject file = file(p, ORG1, ADMIN1, day("2023-01-01"));
        // The schedule row is keyed to the file's boid, is current, and runs open-ended from
        // 2023-01-01 with plan 11.
        add("wtp_vpschedule", "attfileid", ref("wtp_attfilebase", file.getLong("boid")), "iscurrentversion", true,
            "startdate", day("2023-01-01"), "enddate", WTCDateUtils.getMaxEndDate(), "vp", ref("wtp_vacationplan", 11L));
        // a file for another org, which keeps the vacation plan rows of the person's file
        DynamicObject other = new HRBaseServiceHelper("wtp_attfilebase").generateEmptyDynamicObject();
        // Copying without the keys in getHisIgnoreKeysSet lets addAttFile store other as a file of
        // its own: its rows below are found under the new boid and start on 2024-01-01, not on the
        // original 2023-01-01.
        HRDynamicObjectUtils.copy(file, other, WTCHisServiceHelper.getHisIgnoreKeysSet());
        other.set("org", ref("bos_org", ORG2));
        other.set("startdate", day("2024-01-01"));
        CoordinationConfigModel keepVp = new CoordinationConfigModel();
        keepVp.setCoordinationConfTypeEnums(CoordinationConfTypeEnums.VP);
        keepVp.setSetEmpty(false);
        TranChangeWrapper wrapper = new TranChangeWrapper();
        // The wrapper's only config model is VP with setEmpty false, which is what carries the
        // plan-11 row over to the new file.
        wrapper.setCoordinationConfigModelList(Collections.singletonList(keepVp));
        // The first success pk id of the add is the new file's boid, used for every later load and
        // filter.
        long boId = (Long) CoordinationOperateExecutor.getInstance().addAttFile(Collections.singletonList(other), null, wrapper)
            .getSuccessPkIds().get(0);
        DynamicObject update = new HRBaseServiceHelper("wtp_attfilebase").generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(load("wtp_attfilebase", boId), update, WTCHisServiceHelper.getHisIgnoreKeysSet());
        // Moving bsed to 2024-05-01 and setting plan 12 is meant to cut the copied plan row on
        // that date.
        update.set("bsed", day("2024-05-01"));
        update.set("vp", ref("wtp_vacationplan", 12L));

        OperationResult result = CoordinationOperateExecutor.getInstance().updateAttFileAndSch(Collections.singletonList(update),
            Collections.emptyList());

        assertTrue(result.isSuccess());
        DynamicObject saved = load("wtp_attfilebase", boId);
        assertEquals(ORG2, saved.getLong("org"));
        assertEquals(12L, saved.getLong("vp"));
        assertEquals(day("2024-05-01"), saved.getDate("bsed"));
        // Sorted by startdate: the copied row from 2024-01-01 is closed on 2024-04-30, the day
        // before the new bsed, and a second row with plan 12 opens on 2024-05-01.
        List<DynamicObject> vps = DataStore.load("wtp_vpschedule", new QFilter[] {new QFilter("attfileid", "=", boId)},
            "startdate");
        assertEquals(2, vps.size());
        assertEquals(day("2024-01-01"), vps.get(0).getDate("startdate"));
        assertEquals(day("2024-04-30"), vps.get(0).getDate("enddate"));
        assertEquals(11L, vps.get(0).getLong("vp"));
        assertEquals(day("2024-05-01"), vps.get(1).getDate("startdate"));
        assertEquals(12L, vps.get(1).getLong("vp"));
        // the file's period gets its first schedule row
        DynamicObject period = new HRBaseServiceHelper("wtp_periodschedule").loadDynamicObject((QFilter) null);
        assertEquals(PERIOD_DEFAULT, period.getLong("period"));
        assertEquals(day("2024-05-01"), period.getDate("bsed"));

        CoordinationOperateExecutor.getInstance().discardAttFile(Collections.singletonList(saved));
        // After discarding, checkAttFileIsDiscard returns the discarded-file message instead of an
        // empty string.
        assertEquals("档案已废弃，无法操作。", AttFileHelper.checkAttFileIsDiscard(boId));
    }

    @Test
    public void anUpdateKeepsTheIdsOfEveryScheduleRecordItWrote() {
        long p = person(1, "Ann", ADMIN1, day("2023-01-01"));
        DynamicObject file = file(p, ORG1, ADMIN1, day("2023-01-01"));
        add("wtp_vpschedule", "attfileid", ref("wtp_attfilebase", file.getLong("boid")), "iscurrentversion", true,
            "startdate", day("2023-01-01"), "enddate", WTCDateUtils.getMaxEndDate(), "vp", ref("wtp_vacationplan", 11L));
        DynamicObject update = new HRBaseServiceHelper("wtp_attfilebase").generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(load("wtp_attfilebase", file.getLong("boid")), update, WTCHisServiceHelper.getHisIgnoreKeysSet());
        update.set("bsed", day("2024-05-01"));
        update.set("vp", ref("wtp_vacationplan", 12L));
        TranChangeWrapper wrapper = new TranChangeWrapper();
        // An empty config list still lets the update split the plan rows.
        wrapper.setCoordinationConfigModelList(Collections.emptyList());

        assertTrue(CoordinationOperateExecutor.getInstance().updateAttFileAndSch(Collections.singletonList(update), null, wrapper).isSuccess());

        // the old row is cut and a new one added, one operation each; both ids stay
        List<Object> vpIds = DataStore.load("wtp_vpschedule", new QFilter[] {new QFilter("attfileid", "=", file.getLong("boid"))},
            "startdate").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(2, vpIds.size());
        // The list compares in order, so the wrapper holds the old row's id first and the new
        // row's id second, the same startdate order used in the load.
        assertEquals(vpIds, wrapper.getSuccessPkIdMap().get("wtp_vpschedule"));
    }
}
