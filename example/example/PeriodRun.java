// The host's part for personal attendance periods: the scheduler's clean-up task and the sharding
// task that computes the persons' periods of a shard of files.
package example;

import static example.Main.day;
import static example.Main.save;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.DistributeCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.history.service.WTCCommonHisService;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtp.business.attperiod.task.PeriodTaskConsumer;
import kd.wtc.wtp.business.attperiod.task.model.PeriodTaskRepVo;
import kd.wtc.wtp.business.task.PerAttPeriodRegularCleanTask;

public class PeriodRun {
    /**
     * Shared by run, runPeriodTask and periodIds to write and read wtp_perattperiod rows.
     */
    private static final HRBaseServiceHelper PERIODS = new HRBaseServiceHelper("wtp_perattperiod");

    public static void run() {
        // Three periods with busistatus 0, 0 and 1. Only the second is kept in a variable, so that
        // the confirmation record below can point at it.
        save("wtp_perattperiod", "busistatus", "0");
        DynamicObject referenced = save("wtp_perattperiod", "busistatus", "0");
        save("wtp_perattperiod", "busistatus", "1");
        // a confirmation record still points at the second (invalid) period
        save("wtam_attconrecord", "perattperiod", PERIODS.loadSingle(referenced.getPkValue()));

        // Both lines print every period as id:busistatus, so the two lines together show which
        // rows the clean-up task removed or changed.
        System.out.println("periods before clean-up (id:busistatus): " + periodIds());
        new PerAttPeriodRegularCleanTask().execute(RequestContext.get(), new HashMap<>());
        System.out.println("periods after clean-up  (id:busistatus): " + periodIds());
        runPeriodTask();
    }

    /** The sharding task PeriodTaskConsumer on a sub-task whose shard holds two files. */
    private static void runPeriodTask() {
        HRBaseServiceHelper schemes = new HRBaseServiceHelper("wtp_attperiod");
        DynamicObject scheme = schemes.generateEmptyDynamicObject();
        DynamicObjectCollection entries = scheme.getDynamicObjectCollection("attperiodentry");
        // One entry per month, coded "2024-01" to "2024-03". day(2024, m + 1, 0) is the last day
        // of month m: Jan 31, Feb 29 (2024 is a leap year) and Mar 31. The "2024-0" prefix only
        // fits m below 10.
        for (int m = 1; m <= 3; m++) {
            Main.set(entries.addNew(), "periodcode", "2024-0" + m, "begindate", day(2024, m, 1), "enddate", day(2024, m + 1, 0));
        }
        schemes.saveOne(scheme);
        // file A: Jan 1 - Feb 15 (versions from Jan 1 and Jan 21), stored up to Jan 31; file B: from Feb 1 (versions from
        // Feb 1 and Mar 1), with a January period of an earlier run
        DynamicObject fileA = saveFile(new Object[] {"number", "A", "startdate", day(2024, 1, 1), "enddate", day(2024, 2, 15)},
            day(2024, 1, 1), day(2024, 1, 20), day(2024, 1, 21), day(2024, 2, 15));
        // File B has no enddate field; its last version runs to the maximum end date.
        DynamicObject fileB = saveFile(new Object[] {"number", "B", "startdate", day(2024, 2, 1)},
            day(2024, 2, 1), day(2024, 2, 29), day(2024, 3, 1), WTCDateUtils.getMaxEndDate());
        DynamicObject subTask = save("wtp_periodsubtask", "taskid", 1L);
        for (DynamicObject file : new DynamicObject[] {fileA, fileB}) {
            // Each file gets a non-current schedule row for the scheme, valid 2024-01-01 to
            // 2024-12-31. file.getPkValue() is the file's boid, since saveFile loads the file by
            // it.
            save("wtp_periodschedule", "attfileid", file.getPkValue(), "period", scheme.getPkValue(),
                "iscurrentversion", false, "bsed", day(2024, 1, 1), "bsled", day(2024, 12, 31));
            save("wtp_periodtaskdetail", "taskid", 1L, "subtaskid", subTask.getPkValue(), "attfileboid", file.getPkValue());
            // A marker "1" per file in the wtp cache; the report below prints what is left of it
            // after the task.
            DistributeCache.getCache("wtp").put("wtp_periodsync_fileboid_" + file.getPkValue(), "1");
        }
        // File A has state info stored up to Jan 31. File B gets a January period with busistatus
        // "1" on the scheme's first entry, standing for an earlier run.
        save("wtp_attstateinfo", "fileboid", fileA.getPkValue(), "storageto", day(2024, 1, 31));
        save("wtp_perattperiod", "attfileid", fileB.getPkValue(), "periodentry", entries.get(0).getPkValue(),
            "busistatus", "1", "startdate", day(2024, 1, 1), "enddate", day(2024, 1, 31));

        // The consumer's parameters: task id 1, the sub-task id, category wtp_period, and a
        // PeriodTaskRepVo with an empty existing-file map, serialized to Base64.
        PeriodTaskRepVo repVo = new PeriodTaskRepVo();
        repVo.setExistsFileBoIdMap(Collections.emptyMap());
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", 1L);
        params.put("subTaskId", subTask.getPkValue());
        params.put("category", "wtp_period");
        params.put("PerPeriodTaskRepVo", SerializationUtils.serializeToBase64(repVo));
        new PeriodTaskConsumer().execute(RequestContext.get(), params);

        for (DynamicObject file : new DynamicObject[] {fileA, fileB}) {
            // Each file's periods are ordered by startdate and formatted with %tF as yyyy-MM-dd. F
            // and L are appended for the firstnotstorage and laststorage flags, followed by the
            // number of cut segments and the cache mark.
            System.out.println("file " + file.getString("number") + " periods (start..end:busistatus, first not stored F, last stored L): "
                + Arrays.toString(Arrays.stream(PERIODS.query("startdate,enddate,busistatus,firstnotstorage,laststorage",
                new QFilter[] {new QFilter("attfileid", "=", file.getPkValue())}, "startdate")).map(dy -> String.format(
                "%tF..%tF:%s%s%s", dy.getDate("startdate"), dy.getDate("enddate"), dy.getString("busistatus"),
                dy.getBoolean("firstnotstorage") ? " F" : "", dy.getBoolean("laststorage") ? " L" : "")).toArray())
                + ", cut segments: " + new HRBaseServiceHelper("wtp_perattperiodcut").query("id",
                new QFilter[] {new QFilter("attfileid", "=", file.getPkValue())}).length
                + ", cache mark left: " + DistributeCache.getCache("wtp").get("wtp_periodsync_fileboid_" + file.getPkValue()));
        }
        // The sub-task is reloaded so that the status printed is the one stored after the consumer
        // ran.
        System.out.println("sub-task status: " + new HRBaseServiceHelper("wtp_periodsubtask").loadSingle(subTask.getPkValue())
            .getString("status"));
    }

    /** A file saved through the history save: one version per bsed/bsled pair, each with the given field/value pairs;
     * gives the current row, which carries the last one. */
    private static DynamicObject saveFile(Object[] fieldValues, Date... bsedBsled) {
        HRBaseServiceHelper files = new HRBaseServiceHelper("wtp_attfilebase");
        // The first version is saved with boid 0. Each later version takes the boid read back from
        // the version before, so all the versions share one boid.
        long boId = 0L;
        // bsedBsled is read in start/end pairs and must hold an even number of dates. File A's
        // four dates give two versions: Jan 1–Jan 20 and Jan 21–Feb 15.
        for (int v = 0; v < bsedBsled.length; v += 2) {
            DynamicObject version = Main.set(files.generateEmptyDynamicObject(), fieldValues);
            Main.set(version, "boid", boId, "bsed", bsedBsled[v], "bsled", bsedBsled[v + 1]);
            WTCCommonHisService.saveTimeHisModelData(new DynamicObject[] {version}, "wtp_attfilebase", 0L, Boolean.FALSE);
            boId = version.getLong("boid");
        }
        // The row whose id equals the boid is loaded and returned as the file's current row.
        return files.loadSingle(boId);
    }

    private static String periodIds() {
        return Arrays.toString(Arrays.stream(PERIODS.query("id,busistatus", null))
            .map(dy -> dy.getPkValue() + ":" + dy.getString("busistatus")).toArray());
    }
}
