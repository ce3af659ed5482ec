// The host's part for formulas: the attendance calculation engine runs two formulas, the second
// reading the first's result, for one attendance file on one day.
package example;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbd.business.retrieval.service.RetrievalAttFileDateDimension;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtp.business.formula.adapt.FormulaService;

public class FormulaRun {
    public static void run() throws Exception {
        LocalDate day = LocalDate.of(2024, 3, 1);
        save("wtp_attfilebase", "boid", 7001L, "bsed", WTCDateUtils.toDate(LocalDate.of(2024, 1, 1)),
            "bsled", WTCDateUtils.toDate(LocalDate.of(2999, 12, 31)), "workhours", 8);
        save("wtbd_scenefieldcfg", "name", "workhours", "uniquecode", "AE_WORKHOURS", "number", "workhours", "type", "number");
        DynamicObject minutes = save("wtbd_attitem", "name", "standard minutes");
        DynamicObject paid = save("wtbd_attitem", "name", "paid hours");
        String minutesCode = "FM$B$wtbd_attitem$" + minutes.getPkValue();
        String paidCode = "FM$B$wtbd_attitem$" + paid.getPkValue();
        long first = save("wtp_formulaset", "name", "standard minutes", "attitem", minutes,
            "executeexp", minutesCode + " = AE_WORKHOURS * 60", "dependentcalitem", "AE_WORKHOURS").getLong("id");
        long second = save("wtp_formulaset", "name", "paid hours", "attitem", paid,
            "executeexp", paidCode + " = " + minutesCode + " / 60 + 0.5", "dependentcalitem", minutesCode).getLong("id");

        FormulaService service = new FormulaService();
        service.addRetrievalDimension(Collections.singletonList(new RetrievalAttFileDateDimension(7001L, WTCDateUtils.toDate(day))));
        service.addFormulaIds(new HashSet<>(Arrays.asList(first, second)));
        System.out.println("formula results of file 7001 on " + day + ": "
            + service.invokeFormula(Arrays.asList(second, first), Collections.emptyMap(), 7001L, day).get("7001").getResultMap());
    }

    private static DynamicObject save(String entity, Object... fieldValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject dy = helper.generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        helper.saveOne(dy);
        return dy;
    }
}
