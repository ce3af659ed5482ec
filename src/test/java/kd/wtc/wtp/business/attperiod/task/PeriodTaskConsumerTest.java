/*
 * Runs the period task consumer on one sub-task (shard) of three attendance files and checks the
 * periods it stores. setUp saves a schedule with monthly entries for January to March 2024, and
 * three files with versions. Only f11 and f12 get schedules, f11 gets a storage date, and f12
 * keeps a January period from an earlier run. All three are linked to a WAIT sub-task and each has
 * a cache flag. params() builds the map the consumer reads, where a serialized PeriodTaskRepVo
 * lists f12 in its exists map. periodsOf turns a file's stored periods into short strings that the
 * tests compare.
 */
package kd.wtc.wtp.business.attperiod.task;

import static kd.wtc.wtp.business.attperiod.PeriodServiceHelperTest.day;
import static kd.wtc.wtp.business.attperiod.PeriodServiceHelperTest.save;
import static kd.wtc.wtp.business.attperiod.PeriodServiceHelperTest.saveFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.DistributeCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.stub.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.business.attperiod.task.model.PeriodTaskRepVo;

public class PeriodTaskConsumerTest {
    /**
     * Store of the per-file attendance periods that periodsOf reads after the consumer has run.
     */
    private final HRBaseServiceHelper periods = new HRBaseServiceHelper("wtp_perattperiod");
    private final HRBaseServiceHelper subTasks = new HRBaseServiceHelper("wtp_periodsubtask");
    /**
     * Holds one sync flag per file, keyed by the file boid, which setUp sets to "1" and the first
     * test checks after execution.
     */
    private final DistributeCache cache = DistributeCache.getCache("wtp");
    private DynamicObject subTask;
    private long janEntry;
    private long f11;
    private long f12;
    private long f13;

    @Before
    public void setUp() {
        // Clears the in-memory store so rows and ids from an earlier test do not leak into this
        // one.
        DataStore.clear();
        DynamicObject period = new HRBaseServiceHelper("wtp_attperiod").generateEmptyDynamicObject();
        DynamicObjectCollection entries = period.getDynamicObjectCollection("attperiodentry");
        // Adds one entry per month with codes "2024-01" to "2024-03"; the single-digit "0" prefix
        // only fits months 1 to 9.
        for (int m = 1; m <= 3; m++) {
            DynamicObject entry = entries.addNew();
            entry.set("periodcode", "2024-0" + m);
            entry.set("begindate", day(m, 1));
            entry.set("enddate", day(m + 1, 0));
        }
        // The entry ids are read only after the schedule is saved, so janEntry holds the stored
        // January entry id.
        new HRBaseServiceHelper("wtp_attperiod").saveOne(period);
        janEntry = entries.get(0).getLong("id");
        // file 11 from Jan 1 to Feb 15 (versions from Jan 1 and Jan 21), stored up to Jan 31; file 12 from Feb 1 (versions
        // from Feb 1 and Mar 1); file 13 has no period schedule
        f11 = saveFile(new Object[] {"number", "F11", "attperson", 101L, "startdate", day(1, 1), "enddate", day(2, 15)},
            day(1, 1), day(1, 20), day(1, 21), day(2, 15));
        // f12 has no end date, so its periods run to the end of the schedule's March entry.
        f12 = saveFile(new Object[] {"number", "F12", "attperson", 102L, "startdate", day(2, 1)},
            day(2, 1), day(2, 29), day(3, 1), day(12, 31));
        // f13 has no attperson and no period schedule, so the consumer is expected to store
        // nothing for it.
        f13 = saveFile(new Object[] {"number", "F13", "startdate", day(1, 1)}, day(1, 1), day(12, 31));
        // Both schedules are non-current versions that cover the whole of 2024.
        for (long boId : new long[] {f11, f12}) {
            save("wtp_periodschedule", "attfileid", boId, "period", period.getPkValue(), "iscurrentversion", false,
                "bsed", day(1, 1), "bsled", day(12, 31));
        }
        // Storage up to January 31 is why f11's January period is expected with the L mark and its
        // February period with the F mark.
        save("wtp_attstateinfo", "fileboid", f11, "storageto", day(1, 31));
        // file 12 still has a January period from an earlier run
        save("wtp_perattperiod", "attfileid", f12, "periodentry", janEntry, "busistatus", "1",
            "startdate", day(1, 1), "enddate", day(1, 31));
        // taskid 1 and this sub-task's id are the values params() passes to the consumer.
        subTask = save("wtp_periodsubtask", "taskid", 1L, "status", "WAIT");
        for (long boId : new long[] {f11, f12, f13}) {
            // Each detail row puts one file in this sub-task's shard.
            save("wtp_periodtaskdetail", "taskid", 1L, "subtaskid", subTask.getPkValue(), "attFileBoId", boId);
            // After the run, the flags of f11 and f13 are expected to be gone and the flag of f12
            // to remain.
            cache.put("wtp_periodsync_fileboid_" + boId, "1");
        }
    }

    /**
     * Builds the execute parameters: the task and sub-task ids, the category, and the rep vo as a
     * Base64 string under "PerPeriodTaskRepVo".
     */
    private Map<String, Object> params() {
        PeriodTaskRepVo repVo = new PeriodTaskRepVo();
        // Only f12 is entered in the exists map, which matches the test expecting its cache flag
        // to stay.
        repVo.setExistsFileBoIdMap(Collections.singletonMap(f12, "another task"));
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", 1L);
        params.put("subTaskId", subTask.getPkValue());
        params.put("category", "wtp_period");
        params.put("PerPeriodTaskRepVo", SerializationUtils.serializeToBase64(repVo));
        return params;
    }

    /**
     * Loads all period rows sorted by start date and keeps those of the file. Each row becomes
     * start-end as MMdd, then the status, then F for firstnotstorage, L for laststorage and
     * /totaldays when set. For example, f11's January row with status 1, laststorage and 31 days
     * prints as "0101-0131:1L/31". Rows are joined by spaces, and a file without rows gives "".
     */
    private String periodsOf(long boId) {
        return Arrays.stream(periods.query("attfileid,startdate,enddate,busistatus,firstnotstorage,laststorage,totaldays",
            null, "startdate")).filter(dy -> dy.getLong("attfileid") == boId)
            .map(dy -> String.format("%tm%<td-%tm%<td:%s%s%s%s", dy.getDate("startdate"), dy.getDate("enddate"),
                dy.getString("busistatus"), dy.getBoolean("firstnotstorage") ? "F" : "", dy.getBoolean("laststorage") ? "L" : "",
                dy.get("totaldays") == null ? "" : "/" + dy.get("totaldays")))
            .collect(Collectors.joining(" "));
    }

    /** The shard's files get their periods, old ones are invalidated, the shard is released from the cache. */
    @Test
    public void executeGeneratesPeriodsOfTheShard() {
        new PeriodTaskConsumer().execute(RequestContext.get(), params());

        // f11 ends on February 15, so its February period stops there and counts 15 days.
        assertEquals("0101-0131:1L/31 0201-0215:1F/15", periodsOf(f11));
        // The earlier January row of f12 now has status 0 and no day count; February counts 29
        // days because 2024 is a leap year.
        assertEquals("0101-0131:0 0201-0229:1F/29 0301-0331:1/31", periodsOf(f12));
        assertEquals("", periodsOf(f13));
        // one cut a version in each period: Jan of 11 two, Feb of 11, Feb and Mar of 12 one each
        assertEquals(5, DataStore.rows("wtp_perattperiodcut").size());
        // A sub-task that runs to the end is expected to be marked SUCCESS.
        assertEquals("SUCCESS", subTasks.loadSingle(subTask.getPkValue()).getString("status"));
        assertNull(cache.get("wtp_periodsync_fileboid_" + f11));
        assertEquals("1", cache.get("wtp_periodsync_fileboid_" + f12));
        assertNull(cache.get("wtp_periodsync_fileboid_" + f13));
    }

    /** A sub-task stopped before it ran is marked TERMINATED and computes nothing. */
    @Test
    public void terminatedSubTaskDoesNotRun() {
        // The terminate flag is saved before execute, so the consumer sees it when it loads the
        // sub-task.
        subTask.set("terminate", true);
        subTasks.saveOne(subTask);

        new PeriodTaskConsumer().execute(RequestContext.get(), params());

        assertEquals("TERMINATED", subTasks.loadSingle(subTask.getPkValue()).getString("status"));
        // Termination leaves even f11, which has a schedule, without periods.
        assertEquals("", periodsOf(f11));
    }
}
