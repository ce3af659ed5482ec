// The host's part for the stop-attendance validation: the stop-attendance operation runs the
// validator of its shipped wtp_validator record on two files that stop attendance. File 9001 passes; file
// 9002 stops inside its locked period, before its employment ended and with an overtime bill after
// the stop date.
package example;

import static example.Main.day;
import static example.Main.row;
import static example.Main.save;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.model.period.PerAttPeriod;
import kd.wtc.wtbs.common.predata.wtp.PreDataAttend;
import kd.wtc.wtp.business.attstateinfo.AttStateInfoService;
import kd.wtc.wtp.business.validator.AttFileStopAttOpValidatorService;
import kd.wtc.wtp.business.validator.ValidateResult;
import kd.wtc.wtp.common.constants.AttFileConstants;
import kd.wtc.wtp.common.model.attstateinfo.AttStateInfoBO;

public class ValidatorRun {
    public static void run() {
        List<DynamicObject> files = Arrays.asList(stopFile(9001L, day(2024, 2, 1)), stopFile(9002L, day(2024, 1, 16)));
        for (DynamicObject file : files) {
            save("hrpi_empentrel", "employee", file.getLong("employee.id"), "labrelstatusprd",
                row("id", AttFileConstants.LABRELSTATUSPRD_STOP_ID), "enddate", day(2024, 1, 20));
            save("wtp_attstateinfo", "fileboid", file.getLong("boid"), "lockto", day(2024, 1, 31));
        }
        save("wtp_overtimebill", "attfile", 9002L, "startdate", day(2024, 1, 20), "enddate", day(2024, 1, 20));

        // the operation hands the steps the files' states, their personal periods and the files it leaves out
        List<Long> boIds = Arrays.asList(9001L, 9002L);
        Map<Long, AttStateInfoBO> states = AttStateInfoService.getInstance().queryAttStateInfoByBoid(boIds).stream()
            .collect(Collectors.toMap(AttStateInfoBO::getFileBoid, Function.identity()));
        PerAttPeriod january = new PerAttPeriod();
        january.setPerAttBeginDate(day(2024, 1, 1));
        january.setPerAttEndDate(day(2024, 1, 31));
        Map<String, Object> param = new HashMap<>();
        param.put("frozeAllInfoMap", states);
        param.put("perAttPeriod", boIds.stream().collect(Collectors.toMap(Function.identity(), id -> Collections.singletonList(january))));
        param.put("excludeFileBoIdSet", new HashSet<Long>());

        AttFileStopAttOpValidatorService service = new AttFileStopAttOpValidatorService();
        ValidateResult result = service.validate(files, param);
        System.out.println("stop-attendance validation (bill data step enabled: " + service.needToValidBillData() + ")");
        for (Long boId : boIds) {
            System.out.println("  file " + boId + ": " + (result.getErrMsgMap().get(boId).isEmpty() ? "passes"
                : "fails " + result.getErrMsgMap().get(boId)));
        }
    }

    private static DynamicObject stopFile(long boId, Date stopDate) {
        return save("wtp_attfilebase", "id", boId, "boid", boId, "iscurrentversion", true, "bsed", stopDate, "employee",
            row("id", boId + 100L), "atttag", row("id", PreDataAttend.PD_LEAVE, "attendstatus", "0"));
    }
}
