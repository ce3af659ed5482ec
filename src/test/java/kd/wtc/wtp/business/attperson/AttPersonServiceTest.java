/*
 * Tests the attendance person check and operation services on the in-memory DataStore, which is
 * cleared before each test. Small helpers store rows from field/value pairs, add current file
 * versions, count rows by one field and build import rows with dates encoded as JSON. The tests
 * cover four cases: the first quota date check against stored file start dates, person sync
 * (update stored, insert new), deleting persons across many stores, and a refused delete that
 * leaves all data in place.
 */
package kd.wtc.wtp.business.attperson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.common.model.attperson.WTCPersonOperationResult;

public class AttPersonServiceTest {
    /** The stores the 25 delete operations clear, by the field that names the person. */
    private static final List<String> PERSON_STORES = Arrays.asList("wtte_attcalsum", "wtte_attcaldetail",
        "wtte_attcaldata", "wtte_attdata", "wtte_exrecord", "wtte_attrecordcountmsg", "wtte_attrecordtrim",
        "wtte_quotarecord", "wtte_quotatask", "wtte_settlerecord", "wtte_settletask", "wtam_cardmatchtask",
        "wtam_cardlackrecord", "wtam_validcard", "wtam_signcard", "wtam_supsignbill", "wtam_signcardapply",
        "wtam_biztripbill", "wtam_otbill", "wtam_vabill", "wtp_roster", "wtp_perattperiod");
    /**
     * Stores that addPersonData fills only for person 103; the refusal test adds rows for 101 and
     * 102 to two of them to make the delete refuse.
     */
    private static final List<String> VALIDATED_STORES = Arrays.asList("wtte_attdata", "wtte_attrecord",
        "wtam_biztripbill", "wtam_otbill", "wtam_vabill", "wtam_validcard");

    @Before
    public void setUp() {
        DataStore.clear();
    }

    private static Date d(String day) {
        // Parses a yyyy-mm-dd string to local midnight and wraps it as a java.util.Date.
        return new Date(java.sql.Date.valueOf(day).getTime());
    }

    private static DynamicObject add(String entity, Object... fieldValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject dy = helper.generateEmptyDynamicObject();
        // Reads fieldValues as name/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        helper.saveOne(dy);
        return dy;
    }

    private static void addFile(long boId, long attPersonId, String startDate) {
        // Each file is a current version, linked to the person through attperson_id.
        add("wtp_attfilebase", "boid", boId, "iscurrentversion", true, "attperson_id", attPersonId,
            "startdate", d(startDate));
    }

    private static int count(String entity, String field, Object value) {
        // Counts the rows of the entity whose field equals the value.
        return new HRBaseServiceHelper(entity).count(entity, new QFilter[] {new QFilter(field, "=", value)});
    }

    private static Map<String, String> row(long person, String qtFirstEffectDate, String startDate) {
        Map<String, String> row = new HashMap<>();
        row.put("person", String.valueOf(person));
        // A null date stays null instead of being encoded, which is the case row 3 tests.
        row.put("qtfirsteffectdate", qtFirstEffectDate == null ? null : JSON.toJSONString(d(qtFirstEffectDate)));
        row.put("startdate", JSON.toJSONString(d(startDate)));
        return row;
    }

    @Test
    public void checkQTFirstEffectDateComparesWithTheStoredFileStartDates() {
        // Gives user 1 a permission row on the file entity.
        add("perm_userperm", "user", 1L, "entity", "wtp_attfilebase");
        addFile(1L, 101L, "2024-01-10");
        addFile(2L, 102L, "2024-03-01");
        // Person 102 has two files, starting March 1 and January 10; the earlier one, January 10,
        // appears in the expected message for row 1.
        addFile(3L, 102L, "2024-01-10");
        Map<Integer, Map<String, String>> rows = new HashMap<>();
        rows.put(0, row(101L, "2024-01-05", "2024-01-01"));
        rows.put(1, row(102L, "2024-01-05", "2024-01-01"));
        rows.put(2, row(103L, "2024-01-05", "2024-01-01"));
        rows.put(3, row(101L, null, "2024-01-01"));

        // Rows are keyed by their index, and the returned map is keyed the same way.
        Map<Integer, String> errMap = AttPersonCheckService.getInstance().checkQTFirstEffectDate(rows);
        assertEquals("“系统最早定额生成日期”应晚于等于“档案开始日期”。", errMap.get(0));
        assertEquals("“系统最早定额生成日期”应晚于或等于员工首份档案的开始日期2024-01-10。", errMap.get(1));
        // Person 103 has no file, and the map is expected to hold key 2 with a null message.
        assertTrue(errMap.containsKey(2));
        assertNull(errMap.get(2));
        // Row 3 has no quota date, so no key is expected for it.
        assertFalse(errMap.containsKey(3));
    }

    @Test
    public void synOpAttPersonDataUpdatesStoredPersonsAndInsertsNewOnes() {
        add("wtp_attendperson", "id", 101L, "name", "Li", "earliestattenddate", d("2024-01-01"));
        // Built directly with the stored id 101 rather than generated, so the sync is expected to
        // update the stored row.
        DynamicObject changed = new DynamicObject("wtp_attendperson");
        changed.set("id", 101L);
        changed.set("name", "Li Lei");
        changed.set("earliestattenddate", d("2024-06-01"));
        DynamicObject added = new HRBaseServiceHelper("wtp_attendperson").generateEmptyDynamicObject();
        added.set("name", "Han");

        AttPersonOpService.getInstance().synOpAttPersonData(new DynamicObject[] {changed, added}, "wtp_attendperson");
        DynamicObject stored = new HRBaseServiceHelper("wtp_attendperson").loadSingle(101L);
        assertEquals("Li Lei", stored.getString("name"));
        // The stored earliest attend date stays January 1 even though the changed object carries
        // June 1.
        assertEquals(d("2024-01-01"), stored.getDate("earliestattenddate"));
        // The generated object had no stored row, so it is expected to be inserted.
        assertEquals(1, count("wtp_attendperson", "name", "Han"));
    }

    /** Persons 101 and 102 with a file each and a row in every deleted store; person 103 the same, kept. */
    private void addPersonData() {
        for (long person : new long[] {101L, 102L, 103L}) {
            add("wtp_attendperson", "id", person, "name", "P" + person);
            addFile(person, person, "2024-01-01");
            add("wtp_periodtaskdetail", "attfileboid", person);
            // Persons 101 and 102 get rows only in the stores that are not validated; 103 gets a
            // row in every store.
            PERSON_STORES.stream().filter(store -> person == 103L || !VALIDATED_STORES.contains(store))
                .forEach(store -> add(store, "attperson", person));
        }
        // A record row for 103 only, so it does not block deleting 101 and 102.
        add("wtte_attrecord", "attperson", 103L);
    }

    @Test
    public void deletePersonsDeletesTheirRowsInEveryStore() {
        addPersonData();

        WTCPersonOperationResult result = AttPersonOpService.getInstance().deletePersons(Arrays.asList(101L, 102L));
        assertTrue(result.isSuccess());
        for (String store : PERSON_STORES) {
            // The store name is the assertion message, so a failure names the store that still
            // holds rows.
            assertEquals(store, 0, count(store, "attperson", 101L) + count(store, "attperson", 102L));
            assertEquals(store, 1, count(store, "attperson", 103L));
        }
        assertEquals(0, count("wtp_attfilebase", "attperson", 101L) + count("wtp_attfilebase", "attperson", 102L));
        assertEquals(1, count("wtp_periodtaskdetail", "attfileboid", 103L));
        assertEquals(0, count("wtp_periodtaskdetail", "attfileboid", 102L));
        // Only person 103 is left in the person store.
        assertEquals(1, new HRBaseServiceHelper("wtp_attendperson").count("wtp_attendperson", null));
    }

    @Test
    public void deletePersonsDeletesNothingWhenAValidatorRefuses() {
        addPersonData();
        // An overtime bill for 101 and an attendance record for 102 are each expected to block the
        // delete.
        add("wtam_otbill", "attperson", 101L);
        add("wtte_attrecord", "attperson", 102L);

        WTCPersonOperationResult result = AttPersonOpService.getInstance().deletePersons(Arrays.asList(101L, 102L));
        assertFalse(result.isSuccess());
        // One message per blocked person, with 102's record message before 101's overtime bill
        // message.
        assertEquals(Arrays.asList("考勤人员“P102”存在考勤记录，不能回滚。", "考勤人员“P101”存在加班单，不能回滚。"),
            result.getErrorMsgs());
        // On refusal nothing is deleted: all three persons, 101's calculation rows and 102's file
        // are still stored.
        assertEquals(3, new HRBaseServiceHelper("wtp_attendperson").count("wtp_attendperson", null));
        assertEquals(1, count("wtte_attcalsum", "attperson", 101L));
        assertEquals(1, count("wtp_attfilebase", "attperson", 102L));
    }
}
