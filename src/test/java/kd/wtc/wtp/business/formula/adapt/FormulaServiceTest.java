/*
 * Tests FormulaService end to end. Formulas are seeded as rows whose executeexp assigns a value to
 * an item code. The service is given retrieval dimensions and formula ids, and invokeFormula
 * evaluates the formulas for one attendance file and day. Results are returned in a map keyed by
 * the file id as text, such as "7001". The tests cover a chain where one formula's output feeds
 * another, data supplied by a registered FormulaDataProvideExtPlugin, and the error for a formula
 * without an attendance item.
 */
package kd.wtc.wtp.business.formula.adapt;

import static kd.wtc.wtp.business.formula.FormulaSetServiceTest.add;
import static kd.wtc.wtp.business.formula.FormulaSetServiceTest.ref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.stub.DataStore;
import kd.sdk.wtc.wtp.business.formula.FormulaDataProvideExtPlugin;
import kd.wtc.wtbd.business.retrieval.service.RetrievalAttFileDateDimension;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtp.business.formula.adapt.result.WTCCalResultDetailVO;

public class FormulaServiceTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    @Test
    public void evaluatesTwoChainedFormulasForAFileAndADay() throws Exception {
        LocalDate day = LocalDate.of(2024, 3, 1);
        // The file's validity runs from 2024-01-01 to 2999-12-31, so the day tested, 2024-03-01,
        // falls inside it. workhours is 8.
        add("wtp_attfilebase", "boid", 7001L, "bsed", WTCDateUtils.toDate(LocalDate.of(2024, 1, 1)),
            "bsled", WTCDateUtils.toDate(LocalDate.of(2999, 12, 31)), "workhours", 8);
        // The scene field AE_WORKHOURS reads the file's workhours, which the first formula
        // multiplies: 8 * 60 = 480.
        add("wtbd_scenefieldcfg", "name", "标准工时", "uniquecode", "AE_WORKHOURS", "number", "workhours", "type", "number");
        long minutesId = add("wtbd_attitem", "name", "标准分钟").getLong("id");
        String minutes = "FM$B$wtbd_attitem$" + minutesId;
        String overtime = "FM$B$wtbd_attitem$" + add("wtbd_attitem", "name", "加班分钟").getLong("id");
        long paidId = add("wtbd_attitem", "name", "计薪工时").getLong("id");
        long first = add("wtp_formulaset", "name", "标准分钟", "attitem", ref(minutesId),
            "executeexp", minutes + " = AE_WORKHOURS * 60", "dependentcalitem", "AE_WORKHOURS").getLong("id");
        // This formula depends on the first formula's output and on the overtime input: (480 + 30)
        // / 7.
        long second = add("wtp_formulaset", "name", "计薪工时", "attitem", ref(paidId),
            "executeexp", "FM$B$wtbd_attitem$" + paidId + " = (" + minutes + " + " + overtime + ") / 7",
            "dependentcalitem", minutes + "," + overtime).getLong("id");
        FormulaService service = new FormulaService();
        service.addRetrievalDimension(Collections.singletonList(new RetrievalAttFileDateDimension(7001L, WTCDateUtils.toDate(day))));
        service.addFormulaIds(new HashSet<>(Arrays.asList(first, second)));

        // The ids are passed with second before first, yet the asserted value of the second
        // formula needs the first's 480.
        Map<String, WTCCalResultDetailVO> result = service.invokeFormula(Arrays.asList(second, first),
            Collections.singletonMap(overtime, 30), 7001L, day);

        Map<String, Object> values = result.get("7001").getResultMap();
        // The value carries the result item's scale of 6, so 480 becomes 480.000000.
        assertEquals(new BigDecimal("480.000000"), values.get(minutes));
        // (480 + 30) / 7 = 72.857142857..., to the result item's scale 6, HALF_UP
        assertEquals(new BigDecimal("72.857143"), values.get("FM$B$wtbd_attitem$" + paidId));
    }

    @Test
    public void aServiceBuiltWithFormulaIdsLetsTheCustomerPluginProvideData() throws Exception {
        // Plugins are registered under the fully qualified name of the plugin interface.
        String key = "kd.sdk.wtc.wtp.business.formula.FormulaDataProvideExtPlugin";
        String overtime = "FM$B$wtbd_attitem$" + add("wtbd_attitem", "name", "加班分钟").getLong("id");
        long doubledId = add("wtbd_attitem", "name", "双倍加班").getLong("id");
        long formulaId = add("wtp_formulaset", "name", "双倍加班", "attitem", ref(doubledId),
            "executeexp", "FM$B$wtbd_attitem$" + doubledId + " = " + overtime + " * 2", "dependentcalitem", overtime).getLong("id");
        // The plugin puts overtime 30 into the parameter map of file "7001"; the call itself
        // passes no input values.
        FormulaDataProvideExtPlugin plugin = paramMaps -> paramMaps.get("7001").put(overtime, new BigDecimal(30));
        WTCPluginProxyFactory.setPlugins(key, Collections.singletonList(plugin));
        try {
            Map<String, WTCCalResultDetailVO> result = new FormulaService(Collections.singleton(formulaId))
                .invokeFormula(Collections.singletonList(formulaId), Collections.emptyMap(), 7001L, LocalDate.of(2024, 3, 1));

            // 30 * 2 = 60, at scale 6.
            assertEquals(new BigDecimal("60.000000"), result.get("7001").getResultMap().get("FM$B$wtbd_attitem$" + doubledId));
        } finally {
            // The plugin factory is static, so the registration is reset in finally; otherwise the
            // plugin would leak into later tests.
            WTCPluginProxyFactory.setPlugins(key, Collections.emptyList());
        }
    }

    @Test
    public void refusesAFormulaWithoutAttendanceItem() {
        // This formula has no attitem reference, which makes the next call throw an error.
        long formulaId = add("wtp_formulaset", "name", "空项目", "executeexp", "x = 1").getLong("id");
        try {
            // fail() is reached only if addFormulaIds does not throw. The message names the
            // formula, 空项目.
            new FormulaService().addFormulaIds(Collections.singleton(formulaId));
            fail();
        } catch (KDBizException e) {
            assertEquals("公式初始化异常：公式配置【空项目】的考勤项目为空，请修改配置保存后重新核算。", e.getMessage());
        }
    }
}
