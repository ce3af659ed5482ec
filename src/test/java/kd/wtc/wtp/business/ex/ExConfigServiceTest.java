/*
 * Tests the checks and text builders of ExConfigService against a stub form view.
 * dataCheckCategoryA accepts stepped rows whose ranges meet without overlapping. It rejects
 * overlapping rows, and it rejects a second row when the third argument is false; in both cases it
 * leaves its message in the view's tips. getStepRuleStr and getStepResultStr turn a filled row
 * into readable condition and result text.
 */
package kd.wtc.wtp.business.ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.stub.DataModel;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.wtc.wtp.business.ex.helper.ExKDStringHelper;

public class ExConfigServiceTest {

    private FormView view;

    @Before
    public void setUp() {
        // The stub store is static and shared, so it is cleared before each test; otherwise rows
        // saved by one test would be seen by the next.
        DataStore.clear();
        view = new FormView(new DataModel(new DynamicObject("wtp_exconfig")));
    }

    /**
     * Adds a row with a lower bound (operator are, value cul) and an upper bound (operator bre,
     * value max), both in minutes.
     */
    private static DynamicObject row(DynamicObjectCollection rows, String are, int cul, String bre, int max) {
        DynamicObject row = rows.addNew();
        row.set("are", are);
        row.set("culvalue", new BigDecimal(cul));
        row.set("culunit", "minute");
        row.set("bre", bre);
        row.set("maxvalue", new BigDecimal(max));
        row.set("maxunit", "minute");
        return row;
    }

    @Test
    public void checksSteppedRangesAndDescribesThem() {
        DynamicObjectCollection valid = new DynamicObjectCollection();
        // Kept so the test can later add result fields to it and render it as text.
        DynamicObject first = row(valid, ">=", 0, "<", 30);
        // [0,30) followed by [30,60] meet at 30 without sharing it, so the pair passes.
        row(valid, ">=", 30, "<=", 60);
        DynamicObjectCollection overlapping = new DynamicObjectCollection();
        // This row ends with <= 30 and the next one starts with >= 30, so the value 30 lies in
        // both ranges and the check fails.
        row(overlapping, ">=", 0, "<=", 30);
        row(overlapping, ">=", 30, "<=", 60);

        assertTrue(ExConfigService.dataCheckCategoryA(view, valid, true, true, null));
        // The name passed as the last argument is formatted into the tip text; with null, as
        // above, no tip is expected.
        assertFalse(ExConfigService.dataCheckCategoryA(view, overlapping, true, true, "标准打卡"));
        assertEquals(Collections.singletonList(String.format(ExKDStringHelper.noConditionWithCardError(), "标准打卡")), view.getTips());

        DynamicObject originalItem = new DynamicObject("wtbd_attitem");
        originalItem.set("name", "迟到");
        first.set("originalitem", originalItem);
        first.set("dealtype", "B");
        first.set("dealmethod", "B");
        first.set("appointunit", "hour");
        first.set("appointvalue", new BigDecimal("2.00"));
        OrmLocaleValue itemName = new OrmLocaleValue();
        itemName.setLocaleValue("迟到时长");
        // The single attitems entry holds a base-data object whose localized name is what the
        // result text shows.
        first.getDynamicObjectCollection("attitems").addNew().set("fbasedataid", new DynamicObject("wtbd_attitem"));
        first.getDynamicObjectCollection("attitems").get(0).getDynamicObject("fbasedataid").set("name", itemName);
        assertEquals("迟到 大于等于 0 分钟 且 小于 30 分钟", ExConfigService.getStepRuleStr(first));
        // appointvalue 2.00 with unit hour is rendered as "2小时", so the trailing zeros are
        // dropped.
        assertEquals("计入迟到时长 2小时", ExConfigService.getStepResultStr(first));
    }

    @Test
    public void refusesASecondRowOfANonSteppedRule() {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        row(rows, ">=", 0, "<", 30);
        row(rows, ">=", 30, "<", 60);

        // With the third argument false only one row is allowed, so two rows produce oneDataError.
        assertFalse(ExConfigService.dataCheckCategoryA(view, rows, false, true, null));
        assertEquals(Collections.singletonList(ExKDStringHelper.oneDataError()), view.getTips());
    }
}
