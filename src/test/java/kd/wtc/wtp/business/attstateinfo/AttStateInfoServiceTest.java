/*
 * Tests the AttStateInfoService singleton on the in-memory DataStore, which is cleared before each
 * test. The operations covered are init, freezing, lock dates with the lock status of periods,
 * storage and account dates, re-account dates with config history, exception info, and the
 * queries. state(fileBoId) loads the one state row of a file, and map() builds the two-entry maps
 * most operations take. In these maps a null value clears the field. Files that have no state row
 * are expected to be skipped rather than created.
 */
package kd.wtc.wtp.business.attstateinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.common.model.attstateinfo.AttStateInfoBO;
import kd.wtc.wtp.common.model.attstateinfo.AttStateInfoInitModel;
import kd.wtc.wtp.common.model.attstateinfo.FrozenBO;

public class AttStateInfoServiceTest {
    /**
     * One shared service instance; all state it changes lives in the DataStore, which setUp
     * clears.
     */
    private static final AttStateInfoService SERVICE = AttStateInfoService.getInstance();
    private final HRBaseServiceHelper states = new HRBaseServiceHelper("wtp_attstateinfo");
    private final HRBaseServiceHelper confs = new HRBaseServiceHelper("wtp_attinfoconf");
    private final HRBaseServiceHelper periods = new HRBaseServiceHelper("wtp_perattperiod");

    @Before
    public void setUp() {
        DataStore.clear();
    }

    private static Date d(String day) {
        return new Date(java.sql.Date.valueOf(day).getTime());
    }

    /** One stored row of the entity with the given field/value pairs. */
    private static DynamicObject add(HRBaseServiceHelper helper, Object... fieldValues) {
        DynamicObject dy = helper.generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        helper.saveOne(dy);
        return dy;
    }

    private DynamicObject state(long fileBoId) {
        // Loads the state row by file boid; each test stores at most one row per file.
        return states.loadDynamicObject(new QFilter("fileboid", "=", fileBoId));
    }

    /**
     * Builds a two-entry HashMap; a null value is kept, which the tests use to clear a date.
     */
    private static <K, V> Map<K, V> map(K k1, V v1, K k2, V v2) {
        Map<K, V> map = new HashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }

    private static FrozenBO frozenBO(long fileBoId, Date start, Date end) {
        FrozenBO bo = new FrozenBO();
        bo.setFileBoid(fileBoId);
        bo.setStart(start);
        bo.setEnd(end);
        return bo;
    }

    @Test
    public void initAttStateInfoSavesStateConfigAndHistoryRows() {
        // The assertions show the model arguments as state id, file boid, person id and re-account
        // date; the second model has no date.
        SERVICE.initAttStateInfo(Arrays.asList(new AttStateInfoInitModel(11L, 1L, 101L, d("2024-01-01")),
            new AttStateInfoInitModel(12L, 2L, 102L, null)));

        DynamicObject state1 = state(1L);
        assertEquals(11L, state1.getLong("id"));
        assertEquals(101L, state1.getLong("personid"));
        assertEquals(d("2024-01-01"), state1.getDate("allowreaccounttime"));
        assertEquals(12L, state(2L).getLong("id"));
        // Sorted by fileboid, so index 0 is file 1's config row.
        DynamicObject[] confRows = confs.loadDynamicObjectArray(null, "fileboid");
        assertEquals(2, confRows.length);
        // New config rows are expected with status "C" and enable "1".
        assertEquals("C", confRows[0].getString("status"));
        assertEquals("1", confRows[1].getString("enable"));
        assertEquals(d("2024-01-01"), confRows[0].getDate("allowreaccounttime"));
        DynamicObject[] hisRows = new HRBaseServiceHelper("wtp_attinfoconfhis").loadDynamicObjectArray(null, "fileboid");
        // Each history row points back to its config row through boid.
        assertEquals(confRows[0].getLong("id"), hisRows[0].getLong("boid"));
        assertEquals(confRows[1].getLong("id"), hisRows[1].getLong("boid"));
    }

    @Test
    public void frozenSetsTheRangeOfStoredFilesAndUnfrozenClearsIt() {
        add(states, "fileboid", 1L);
        add(states, "fileboid", 2L);
        add(states, "fileboid", 3L);

        // File 9 has no state row; the count check after this expects no row to be created for it.
        SERVICE.frozen(Arrays.asList(frozenBO(1L, d("2024-01-01"), d("2024-01-31")),
            frozenBO(2L, d("2024-02-01"), null), frozenBO(9L, d("2024-01-01"), d("2024-01-31"))));
        assertEquals(d("2024-01-31"), state(1L).getDate("frozenenddate"));
        assertEquals(d("2024-02-01"), state(2L).getDate("frozenstartdate"));
        // File 3 was not in the list, so its range stays empty.
        assertNull(state(3L).getDate("frozenstartdate"));
        assertEquals(3, states.count("wtp_attstateinfo", null));

        // Only the file boids matter here; the ranges are null and both dates are cleared.
        SERVICE.unfrozen(Arrays.asList(frozenBO(1L, null, null), frozenBO(2L, null, null)));
        assertNull(state(1L).getDate("frozenstartdate"));
        assertNull(state(1L).getDate("frozenenddate"));
        assertNull(state(2L).getDate("frozenstartdate"));
    }

    @Test
    public void lockToAndUnlockToMoveTheLockDateAndThePeriodLocks() {
        add(states, "fileboid", 1L);
        add(states, "fileboid", 2L);
        long jan1 = add(periods, "attfileid", 1L, "startdate", d("2024-01-01"), "busistatus", "1").getLong("id");
        long feb1 = add(periods, "attfileid", 1L, "startdate", d("2024-02-01"), "busistatus", "1").getLong("id");
        long mar1 = add(periods, "attfileid", 1L, "startdate", d("2024-03-01"), "busistatus", "1").getLong("id");
        // An invalid (status 0) January period of file 1, which the lock calls are expected never
        // to touch.
        long old1 = add(periods, "attfileid", 1L, "startdate", d("2024-01-01"), "busistatus", "0").getLong("id");
        long jan2 = add(periods, "attfileid", 2L, "startdate", d("2024-01-01"), "busistatus", "1").getLong("id");
        long feb2 = add(periods, "attfileid", 2L, "startdate", d("2024-02-01"), "busistatus", "1").getLong("id");

        // Locks file 1 to February 15 and file 2 to January 31.
        SERVICE.lockTo(map(1L, d("2024-02-15"), 2L, d("2024-01-31")));
        assertEquals(d("2024-02-15"), state(1L).getDate("lockto"));
        assertEquals(d("2024-01-31"), state(2L).getDate("lockto"));
        // Periods that start on or before the lock date get lockstatus "1". For file 1 that is
        // January and February but not March (starts March 1 after February 15). For file 2 it is
        // January but not February (February 1 is after January 31).
        assertEquals(Arrays.asList("1", "1", null, null, "1", null), lockStatus(jan1, feb1, mar1, old1, jan2, feb2));

        // Unlocks file 1 back to January 31 and clears file 2's lock date.
        SERVICE.unlockTo(map(1L, d("2024-01-31"), 2L, null));
        assertEquals(d("2024-01-31"), state(1L).getDate("lockto"));
        assertNull(state(2L).getDate("lockto"));
        // File 1's February and March periods become "0" while January stays locked. Both of file
        // 2's periods become "0". The invalid period is still null.
        assertEquals(Arrays.asList("1", "0", "0", null, "0", "0"), lockStatus(jan1, feb1, mar1, old1, jan2, feb2));
    }

    /**
     * Loads each period's lockstatus in the order of the ids given.
     */
    private List<String> lockStatus(long... ids) {
        return Arrays.stream(ids).mapToObj(id -> periods.loadSingle(id).getString("lockstatus"))
            .collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void storageToClearsFrozenAndRaisesLockToWhileUnstorageToOnlyResetsStorage() {
        // File 1 starts locked to January 10 with a frozen January range.
        add(states, "fileboid", 1L, "lockto", d("2024-01-10"), "frozenstartdate", d("2024-01-01"),
            "frozenenddate", d("2024-01-31"));
        add(states, "fileboid", 2L, "lockto", d("2024-03-31"));

        SERVICE.storageTo(map(1L, d("2024-01-31"), 2L, d("2024-01-31")));
        DynamicObject state1 = state(1L);
        assertEquals(d("2024-01-31"), state1.getDate("storageto"));
        // Storage to January 31 raises file 1's lock date from January 10 to January 31 and clears
        // its frozen range. File 2's later lock date, March 31, is kept.
        assertEquals(d("2024-01-31"), state1.getDate("lockto"));
        assertNull(state1.getDate("frozenstartdate"));
        assertNull(state1.getDate("frozenenddate"));
        assertEquals(d("2024-03-31"), state(2L).getDate("lockto"));

        // A null value clears file 1's storage date, and a date replaces file 2's. Neither call
        // changes the lock date.
        SERVICE.unstorageTo(map(1L, null, 2L, d("2023-12-31")));
        assertNull(state(1L).getDate("storageto"));
        assertEquals(d("2024-01-31"), state(1L).getDate("lockto"));
        assertEquals(d("2023-12-31"), state(2L).getDate("storageto"));
    }

    @Test
    public void accountToSetsOrClearsTheAccountDate() {
        add(states, "fileboid", 1L);
        add(states, "fileboid", 2L, "accountto", d("2024-01-31"));

        // A date sets file 1's account date; null clears file 2's stored one.
        SERVICE.accountTo(map(1L, d("2024-02-29"), 2L, null));
        assertEquals(d("2024-02-29"), state(1L).getDate("accountto"));
        assertNull(state(2L).getDate("accountto"));
    }

    @Test
    public void updateAllowReAccountWritesStateAndConfigRowsWithHistory() {
        add(states, "fileboid", 1L, "allowreaccounttime", d("2024-01-01"));
        add(states, "fileboid", 2L, "allowreaccounttime", d("2024-01-01"));
        long conf1 = add(confs, "fileboid", 1L, "allowreaccounttime", d("2024-01-01")).getLong("id");
        long conf2 = add(confs, "fileboid", 2L, "allowreaccounttime", d("2024-01-01")).getLong("id");

        // File 1 gets May 1; file 2 gets null.
        SERVICE.updateAllowReAccount(map(1L, d("2024-05-01"), 2L, null));
        assertEquals(d("2024-05-01"), state(1L).getDate("allowreaccounttime"));
        assertNull(state(2L).getDate("allowreaccounttime"));
        assertEquals(d("2024-05-01"), confs.loadSingle(conf1).getDate("allowreaccounttime"));
        // The null value clears the state row but leaves file 2's config row at its old date.
        assertEquals(d("2024-01-01"), confs.loadSingle(conf2).getDate("allowreaccounttime"));
        // Sorted by boid, so the row of the smaller config id comes first, which is why the index
        // compares conf1 and conf2.
        DynamicObject[] hisRows = new HRBaseServiceHelper("wtp_attinfoconfhis").loadDynamicObjectArray(null, "boid");
        assertEquals(2, hisRows.length);
        assertEquals(d("2024-05-01"), hisRows[conf1 < conf2 ? 0 : 1].getDate("allowreaccounttime"));
    }

    @Test
    public void updateExcInfoAndAccountToWriteTheExceptionFields() {
        add(states, "fileboid", 1L);
        // File 2 starts with the exception flag and a start date.
        add(states, "fileboid", 2L, "isinfoexc", true, "excstartdate", d("2024-01-01"));
        Map<String, Object> exc1 = new HashMap<>();
        exc1.put("isinfoexc", true);
        exc1.put("excstartdate", d("2024-02-01"));
        exc1.put("excenddate", d("2024-02-10"));
        Map<String, Object> exc2 = new HashMap<>();
        exc2.put("isinfoexc", false);

        // Takes one field map per file plus the list of file boids to update.
        SERVICE.updateExcInfo(map(1L, exc1, 2L, exc2), Arrays.asList(1L, 2L));
        assertTrue(state(1L).getBoolean("isinfoexc"));
        assertEquals(d("2024-02-10"), state(1L).getDate("excenddate"));
        assertFalse(state(2L).getBoolean("isinfoexc"));
        // exc2 sets the flag to false and carries no dates, and file 2's stored start date is
        // expected to be cleared.
        assertNull(state(2L).getDate("excstartdate"));

        exc2.put("accountto", d("2024-03-31"));
        // Only exc2 carries accountto, so file 2 gets March 31 and file 1's account date stays
        // null.
        SERVICE.updateExcInfoAndAccountTo(map(1L, exc1, 2L, exc2), Arrays.asList(1L, 2L));
        assertEquals(d("2024-03-31"), state(2L).getDate("accountto"));
        assertNull(state(1L).getDate("accountto"));
    }

    @Test
    public void queriesReadTheStoredStates() {
        long id1 = add(states, "fileboid", 1L, "personid", 101L, "lockto", d("2024-01-31"),
            "frozenstartdate", d("2024-02-01"), "frozenenddate", d("2024-02-29")).getLong("id");
        long id2 = add(states, "fileboid", 2L, "personid", 102L, "allowreaccounttime", d("2024-01-01")).getLong("id");
        add(states, "fileboid", 3L);

        // File 2 has no frozen dates but is still expected in the map, with a null end.
        Map<Long, FrozenBO> frozen = SERVICE.queryFrozenRange(Arrays.asList(1L, 2L));
        assertEquals(2, frozen.size());
        assertEquals(d("2024-02-01"), frozen.get(1L).getStart());
        assertEquals(d("2024-02-29"), frozen.get(1L).getEnd());
        assertNull(frozen.get(2L).getEnd());
        // Expects one row per requested file, with file 2's row second.
        List<DynamicObject> rows = SERVICE.queryAttStateInfo(new HashSet<>(Arrays.asList(1L, 2L)));
        assertEquals(2, rows.size());
        assertEquals(102L, rows.get(1).getLong("personid"));
        // Results follow the order of the requested ids, and the values are mapped into BO
        // getters.
        List<AttStateInfoBO> byId = SERVICE.queryAttStateInfoById(Arrays.asList(id1, id2));
        assertEquals(Long.valueOf(1L), byId.get(0).getFileBoid());
        assertEquals(d("2024-01-31"), byId.get(0).getLockTo());
        assertEquals(d("2024-01-01"), byId.get(1).getAllowReaccountTime());
        // File 3 has only its boid and is still returned.
        List<AttStateInfoBO> byBoid = SERVICE.queryAttStateInfoByBoid(Arrays.asList(2L, 3L));
        assertEquals(2, byBoid.size());
        assertEquals(Long.valueOf(3L), byBoid.get(1).getFileBoid());
    }

    @Test
    public void hasAnyOneFrozenLooksAtTheFrozenEndDate() {
        // The only frozen date stored here is a start date without an end, and the result is
        // false.
        add(states, "fileboid", 1L, "frozenstartdate", d("2024-01-01"));
        add(states, "fileboid", 2L);
        assertFalse(SERVICE.hasAnyOneFrozen());

        // Once file 2 has a frozen range with an end date, the result becomes true.
        SERVICE.frozen(Collections.singletonList(frozenBO(2L, d("2024-01-01"), d("2024-01-31"))));
        assertTrue(SERVICE.hasAnyOneFrozen());
    }
}
