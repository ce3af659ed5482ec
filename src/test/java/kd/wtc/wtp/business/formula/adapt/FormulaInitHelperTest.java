/*
 * Tests the staged loading of formulas. initFormula reads formula rows and fills the needInit map
 * with sets of unique codes and ids. The test then passes those sets to initCalItem, initFunction
 * and initResultItem. The assertions check how dependency strings split into code sets, how a
 * scene field's scale and tail setting become a scale and a RoundingMode, and how functions,
 * constants and result items are resolved.
 */
package kd.wtc.wtp.business.formula.adapt;

import static kd.wtc.wtp.business.formula.FormulaSetServiceTest.add;
import static kd.wtc.wtp.business.formula.FormulaSetServiceTest.ref;
import static org.junit.Assert.assertEquals;

import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.wtc.wtbd.common.constants.retrieval.WTCDataTypeEnum;
import kd.wtc.wtp.common.formula.AttCalItem;
import kd.wtc.wtp.common.formula.AttFormula;
import kd.wtc.wtp.common.formula.AttFunction;
import kd.wtc.wtp.common.formula.AttResultItem;

public class FormulaInitHelperTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loadsFormulasWithTheirItemsAndFunctions() {
        long result = add("wtbd_attitem", "name", "出勤工时").getLong("id");
        long input = add("wtbd_attitem", "name", "请假工时").getLong("id");
        // The asserted results show the scale "2" becoming 2 and the tail-processing value "2"
        // becoming RoundingMode.DOWN.
        add("wtbd_scenefieldcfg", "name", "标准工时", "uniquecode", "AE_STD", "type", "number", "scale", "2",
            "tailprocessing", "2");
        long constId = add("wtbd_constparam", "name", "系数", "type", "NUM").getLong("id");
        DynamicObject function = add("hrcs_function", "name", "MAX", "funcexp", "max(a,b)");
        // The import entry is added after add has already saved the function, so the next line
        // saves it again to store the entry.
        function.getDynamicObjectCollection("importentry").addNew().set("importcode", "java.lang.Math");
        DataStore.save("hrcs_function", new DynamicObject[] {function});
        String inputCode = "FM$B$wtbd_attitem$" + input;
        String constCode = "FM$B$wtbd_constparam$" + constId;
        // dependentcalitem is comma-separated, as in "AE_STD,FM$B$wtbd_attitem$<id>".
        // dependentcustitem holds the constant's code, dependentfunc holds the function id as
        // text, and exportitem holds the input item's code.
        long formulaId = add("wtp_formulaset", "name", "出勤", "attitem", ref(result), "executeexp", "x = 1",
            "dependentcalitem", "AE_STD," + inputCode, "dependentcustitem", constCode,
            "dependentfunc", String.valueOf(function.getLong("id")), "exportitem", inputCode).getLong("id");
        // This map is an output parameter: initFormula stores the sets under calItemUnicodeSet,
        // functionUnicodeSet and resultItemUnicodeSet.
        Map<String, Object> needInit = new HashMap<>();

        Map<Long, AttFormula> formulas = FormulaInitHelper.initFormula(Collections.singleton(formulaId), needInit);
        // The map's values are typed Object, so each set is cast; that cast is why the method
        // suppresses unchecked warnings.
        Map<String, AttCalItem> calItems = FormulaInitHelper.initCalItem(new HashMap<>(), (Set<String>) needInit.get("calItemUnicodeSet"));
        Map<String, AttFunction> functions = FormulaInitHelper.initFunction((Set<String>) needInit.get("functionUnicodeSet"));
        Map<Long, AttResultItem> resultItems = FormulaInitHelper.initResultItem((Set<Long>) needInit.get("resultItemUnicodeSet"));

        AttFormula formula = formulas.get(formulaId);
        assertEquals(Collections.singleton(result), formula.getDependedResultItemIdSet());
        // The calculation-item and custom-item codes are merged into one set of three codes.
        assertEquals(new HashSet<>(java.util.Arrays.asList("AE_STD", inputCode, constCode)), formula.getDependedCalItemUnicodeSet());
        // The export code is turned back into the item's id.
        assertEquals(Collections.singleton(input), formula.getExportItemIdSet());
        assertEquals(RoundingMode.DOWN, calItems.get("AE_STD").getRoundingMode());
        assertEquals(2, calItems.get("AE_STD").getScale());
        assertEquals("请假工时", calItems.get(inputCode).getName());
        assertEquals(WTCDataTypeEnum.NUM, calItems.get(constCode).getDataType());
        assertEquals(Collections.singleton("java.lang.Math"), functions.get(String.valueOf(function.getLong("id"))).getImportPackages());
        assertEquals("FM$B$wtbd_attitem$" + result, resultItems.get(result).getUniqueCode());
        // No scale was seeded for the result item, yet its scale is 6.
        assertEquals(6, resultItems.get(result).getScale());
    }
}
