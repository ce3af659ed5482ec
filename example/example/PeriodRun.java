// The host's part for personal attendance periods: the scheduler's clean-up task.
package example;

import java.util.Arrays;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.business.task.PerAttPeriodRegularCleanTask;

public class PeriodRun {
    public static void run() {
        HRBaseServiceHelper periods = new HRBaseServiceHelper("wtp_perattperiod");
        DynamicObject[] rows = new DynamicObject[3];
        String[] statuses = {"0", "0", "1"};
        for (int i = 0; i < rows.length; i++) {
            rows[i] = periods.generateEmptyDynamicObject();
            rows[i].set("busistatus", statuses[i]);
        }
        periods.save(rows);
        // a confirmation record still points at the second (invalid) period
        HRBaseServiceHelper records = new HRBaseServiceHelper("wtam_attconrecord");
        DynamicObject record = records.generateEmptyDynamicObject();
        record.set("perattperiod", periods.loadSingle(rows[1].getPkValue()));
        records.saveOne(record);

        System.out.println("periods before clean-up (id:busistatus): " + periodIds(periods));
        new PerAttPeriodRegularCleanTask().execute(RequestContext.get(), new HashMap<>());
        System.out.println("periods after clean-up  (id:busistatus): " + periodIds(periods));
    }

    private static String periodIds(HRBaseServiceHelper periods) {
        return Arrays.toString(Arrays.stream(periods.query("id,busistatus", null))
            .map(dy -> dy.getPkValue() + ":" + dy.getString("busistatus")).toArray());
    }
}
