/*
 * Tests PerAttPeriodRegularCleanTask on three wtp_perattperiod rows: one with busistatus "0" that
 * is not referenced, one with "0" that a wtp_perattperiodcut row points at, and one with "1". Only
 * the first row is expected to be deleted.
 */
package kd.wtc.wtp.business.task;

import static kd.wtc.wtp.business.attperiod.PeriodServiceHelperTest.save;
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
    /**
     * Used only to read back which periods remain after the task runs.
     */
    private final HRBaseServiceHelper periods = new HRBaseServiceHelper("wtp_perattperiod");

    @Before
    public void setUp() {
        DataStore.clear();
    }

    /** Only invalid periods that no other row references are deleted. */
    @Test
    public void executeDeletesUnreferencedInvalidPeriods() {
        // The only row expected to be deleted: status "0" and not referenced by any cut row.
        save("wtp_perattperiod", "busistatus", "0");
        DynamicObject referenced = save("wtp_perattperiod", "busistatus", "0");
        DynamicObject valid = save("wtp_perattperiod", "busistatus", "1");
        // a cut row points at the second one, by id as the cut rows are saved
        save("wtp_perattperiodcut", "perattperiod", referenced.getLong("id"));

        new PerAttPeriodRegularCleanTask().execute(RequestContext.get(), new HashMap<>());

        // With a null filter, query returns every row. The expected list also relies on the rows
        // coming back in the order they were saved.
        List<Object> left = Arrays.stream(periods.query("id", null)).map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(Arrays.asList(referenced.getPkValue(), valid.getPkValue()), left);
    }
}
