package kd.wtc.wtp.business.task;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PerAttPeriodRegularCleanTaskTest {
    private final HRBaseServiceHelper periods = new HRBaseServiceHelper("wtp_perattperiod");

    @Before
    public void setUp() {
        DataStore.clear();
    }

    private DynamicObject period(String busiStatus) {
        DynamicObject dy = periods.generateEmptyDynamicObject();
        dy.set("busistatus", busiStatus);
        periods.saveOne(dy);
        return dy;
    }

    /** PER-1: only invalid periods that no other row references are deleted. */
    @Test
    public void executeDeletesUnreferencedInvalidPeriods() {
        DynamicObject unreferenced = period("0");
        DynamicObject referenced = period("0");
        DynamicObject valid = period("1");
        HRBaseServiceHelper records = new HRBaseServiceHelper("wtam_attconrecord");
        DynamicObject record = records.generateEmptyDynamicObject();
        record.set("perattperiod", periods.loadSingle(referenced.getPkValue()));
        records.saveOne(record);

        new PerAttPeriodRegularCleanTask().execute(RequestContext.get(), new HashMap<>());

        List<Object> left = Arrays.stream(periods.query("id", null)).map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(Arrays.asList(referenced.getPkValue(), valid.getPkValue()), left);
    }
}
