/*
 * Drives AttFileStopAttOpValidatorService.validate and its needToValidBillData flag. setUp stores
 * the two files, their employment relations and an overtime bill, then fills the param map with
 * lock states, periods and an exclude set, all keyed by file boid. Each test changes that data
 * before calling validate and reads the error map, which is keyed by file boid.
 */
package kd.wtc.wtp.business.validator;

import static kd.wtc.wtp.business.attfile.AttFileHelperTest.day;
import static kd.wtc.wtp.business.attfile.AttFileHelperTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.period.PerAttPeriod;
import kd.wtc.wtbs.common.predata.wtp.PreDataAttend;
import kd.wtc.wtp.common.constants.AttFileConstants;
import kd.wtc.wtp.common.model.attstateinfo.AttStateInfoBO;

/**
 * The stop-attendance validator runs the enabled steps of its shipped wtp_validator record.
 * File 1 stops on 2024-02-01 and passes; file 2 stops on 2024-01-16 inside its locked period, before
 * its employment ended and with an overtime bill after the stop date.
 */
public class AttFileStopAttOpValidatorServiceTest {

    private List<DynamicObject> files;

    private Map<String, Object> param;

    @Before
    public void setUp() {
        DataStore.clear();
        // Both locks run to 2024-01-31 and both periods cover January, so only file 2's stop date
        // falls in a locked period. Both employments end 2024-01-20; file 2 stops before that date
        // and file 1 after it.
        files = Arrays.asList(file(1L, 11L, day(2024, 2, 1)), file(2L, 12L, day(2024, 1, 16)));
        save("hrpi_empentrel", row("employee", 11L, "labrelstatusprd", ref(AttFileConstants.LABRELSTATUSPRD_STOP_ID),
            "enddate", day(2024, 1, 20)));
        save("hrpi_empentrel", row("employee", 12L, "labrelstatusprd", ref(AttFileConstants.LABRELSTATUSPRD_STOP_ID),
            "enddate", day(2024, 1, 20)));
        // The overtime bill on 2024-01-20 lies after file 2's stop date of 2024-01-16.
        save("wtp_overtimebill", row("attfile", 2L, "startdate", day(2024, 1, 20), "enddate", day(2024, 1, 20)));
        Map<Long, AttStateInfoBO> states = new HashMap<>();
        Map<Long, List<PerAttPeriod>> periods = new HashMap<>();
        for (long boId : new long[] {1L, 2L}) {
            AttStateInfoBO state = new AttStateInfoBO();
            state.setFileBoid(boId);
            state.setLockTo(day(2024, 1, 31));
            states.put(boId, state);
            PerAttPeriod period = new PerAttPeriod();
            period.setPerAttBeginDate(day(2024, 1, 1));
            period.setPerAttEndDate(day(2024, 1, 31));
            periods.put(boId, Collections.singletonList(period));
        }
        // validate reads these three keys. The last test shows that without excludeFileBoIdSet,
        // validate throws.
        param = new HashMap<>();
        param.put("frozeAllInfoMap", states);
        param.put("perAttPeriod", periods);
        param.put("excludeFileBoIdSet", new HashSet<Long>());
    }

    @Test
    public void validateRunsTheEnabledStepsOnEachFile() {
        AttFileStopAttOpValidatorService service = new AttFileStopAttOpValidatorService();
        ValidateResult result = service.validate(files, param);

        // File 1 has an entry holding an empty set, so files without errors still appear in the
        // map.
        assertTrue(result.getErrMsgMap().get(1L).isEmpty());
        Set<String> errors = result.getErrMsgMap().get(2L);
        assertEquals(3, errors.size());
        // A locked period, a bill after the stop date, a stop date not after the employment end
        assertTrue(errors.contains("停止考勤日期所在人员考勤期间为锁定状态，请先解锁再操作。"));
        assertTrue(errors.contains("该员工自2024-01-16停止考勤后仍存在加班单，导致信息异常。"));
        assertTrue(errors.contains("停止考勤的生效日期只能晚于用工结束日期2024-01-20。"));
        // The tips map uses the Integer key 1, not the Long boid 2, and holds the same messages as
        // file 2's error set.
        assertEquals(errors, result.getErrTipsMap().get(1));
        // The success list is the very list passed in, even though file 2 has errors.
        assertSame(files, result.getSuccessDataList());
        assertFalse(param.containsKey("labrelstatusprd_stop"));
        assertTrue(service.needToValidBillData());
    }

    @Test
    public void excludedFilesAreSkippedAndOngoingEmploymentIsRejected() {
        // File 1's relation is replaced by one with status 1010 and no end date, and file 2 is
        // excluded.
        DataStore.delete("hrpi_empentrel", new QFilter[] {new QFilter("employee", "=", 11L)});
        save("hrpi_empentrel", row("employee", 11L, "labrelstatusprd", ref(1010L)));
        ((Set<Long>) param.get("excludeFileBoIdSet")).add(2L);

        ValidateResult result = new AttFileStopAttOpValidatorService().validate(files, param);

        assertEquals(Collections.singleton("该人员未用工终止，不允许停止考勤。"), result.getErrMsgMap().get(1L));
        // An excluded boid gets no entry at all, not even an empty one.
        assertFalse(result.getErrMsgMap().containsKey(2L));
    }

    @Test
    public void disabledStepsPassAllAndAFailingStepIsWrapped() {
        param.remove("excludeFileBoIdSet");
        try {
            new AttFileStopAttOpValidatorService().validate(files, param);
            fail();
        } catch (KDBizException e) {
            assertEquals("校验异常", e.getMessage());
        }
        // the steps would fail again if they ran
        DynamicObject validator = new HRBaseServiceHelper("wtp_validator").loadSingle(2077717913682324480L);
        validator.getDynamicObjectCollection("entryentity").forEach(entry -> entry.set("entryenable", false));
        save("wtp_validator", validator);
        ValidateResult result = new AttFileStopAttOpValidatorService().validate(files, param);
        assertTrue(result.getErrMsgMap().isEmpty());
        assertSame(files, result.getSuccessDataList());
        assertFalse(new AttFileStopAttOpValidatorService().needToValidBillData());
    }

    /**
     * id and boid are both boId. atttag is a nested row with id PD_LEAVE and attendstatus "0".
     */
    private static DynamicObject file(long boId, long employeeId, Date bsed) {
        DynamicObject file = row("id", boId, "boid", boId, "bsed", bsed, "employee", ref(employeeId), "atttag",
            row("id", PreDataAttend.PD_LEAVE, "attendstatus", "0"));
        save("wtp_attfilebase", file);
        return file;
    }

    /**
     * A row holding only an id, used as a reference field value.
     */
    static DynamicObject ref(long id) {
        return row("id", id);
    }

    static void save(String entity, DynamicObject dy) {
        new HRBaseServiceHelper(entity).save(new DynamicObject[] {dy});
    }
}
