/*
 * Tests IncDecConfService on a stub view over a wtp_incdecconf bill. Regular-time rules edited in
 * the timeentryentity display rows are checked and written back to entryentity, together with
 * condition and result text. Child pages are embedded into a flex container, and their page ids
 * are kept in the page cache. The form state of an unlocked rule is set, and serialLimit looks up
 * saved configs by boid.
 */
package kd.wtc.wtp.business.incrdecrrules;

import static kd.wtc.wtp.business.formula.FormulaSetServiceTest.add;
import static kd.wtc.wtp.business.formula.FormulaSetServiceTest.ref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.ruleengine.controls.TargetCondition;
import kd.bos.form.container.Container;
import kd.bos.stub.DataModel;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.wtc.wtbs.common.util.WTCPageCache;

public class IncDecConfServiceTest {

    private FormView view;

    @Before
    public void setUp() {
        DataStore.clear();
        DynamicObject bill = new DynamicObject("wtp_incdecconf");
        bill.set("createorg", ref(100L));
        bill.set("bsed", java.sql.Date.valueOf("2024-01-01"));
        // Declares the two entry entities and their fields; curattitem and its display twin
        // timecurattitemshow are base data of wtbd_attitem.
        DataModel model = new DataModel(bill)
            .entryField("entryentity", "regulartime", "conditionstr", "resultstr", "curattitem", "indecrrel", "indecrvalue")
            .entryField("timeentryentity", "regulartimeshow", "timecurattitemshow", "timeindecrrelshow", "timeindecrvalueshow")
            .basedataField("curattitem", "wtbd_attitem").basedataField("timecurattitemshow", "wtbd_attitem");
        view = new FormView(model);
    }

    @Test
    public void savesTheRegularTimeRulesAndRefusesAZeroValue() {
        // The item's firstbsed, 2023-12-01, is earlier than the bill's bsed, 2024-01-01.
        DynamicObject item = add("wtbd_attitem", "name", "年假", "firstbsed", java.sql.Date.valueOf("2023-12-01"));
        DynamicObject row = view.getModel().getEntryEntity("entryentity").addNew();
        row.set("regulartime", 8);
        row.set("curattitem", item);
        row.set("indecrrel", "1");
        row.set("indecrvalue", new BigDecimal("1.5"));
        IncDecConfService service = IncDecConfService.getInstance();
        // Called with the same cache key, timecache, that checkAndSave receives, before the first
        // save.
        service.refreshSubView(view, "timecache", true);

        assertTrue(service.checkAndSave(view, "timecache", true));
        DynamicObject saved = view.getModel().getEntryEntity("entryentity").get(0);
        // The condition text is built from regulartime 8. The result text joins the item name, 增加
        // for indecrrel "1", and the value 1.5.
        assertEquals("规律班时长 8", saved.getString("conditionstr"));
        assertEquals("年假 增加 1.5", saved.getString("resultstr"));
        assertEquals(item.getLong("id"), saved.getLong("curattitem.id"));

        // Sets a zero value in display row 0. cacheNotOrTimeEntry with "time" then stores it under
        // the cache key before the next check.
        view.getModel().setValue("timeindecrvalueshow", BigDecimal.ZERO, 0);
        service.cacheNotOrTimeEntry(view, "timecache", true, "time");
        assertFalse(service.checkAndSave(view, "timecache", true));
        assertEquals(Collections.singletonList(IncDecConfKDStringHelper.incrDecrValue()), view.getErrors());
        // The rejected save leaves the saved entry at 1.5 instead of writing the zero.
        assertEquals(new BigDecimal("1.5"), view.getModel().getEntryEntity("entryentity").get(0).getBigDecimal("indecrvalue"));
    }

    @Test
    public void embedsChildPagesOnceAndFindsSerialLimitRules() {
        // The container is registered with the view so that the opened pages have somewhere to be
        // appended.
        Container flex = view.addControl(new Container("regulartimeaddflex"));
        IncDecConfService service = IncDecConfService.getInstance();
        // Each call appends one item whose key ends in a running index, 0 and then 1, and shows
        // one form in it.
        service.openRegularTimePage(view, true);
        service.openRegularTimePage(view, false);
        // The first argument is null here.
        service.loadTimeSub(null, view);

        assertEquals(Arrays.asList("regulartimeactionid0", "regulartimeactionid1"), flex.getItems());
        assertEquals(2, view.getShownForms().size());
        assertEquals("wtp_incdecconftime", view.getShownForms().get(1).getFormId());
        assertEquals("regulartimeactionid1", view.getShownForms().get(1).getTargetKey());
        assertEquals("kd.wtc.wtp.formplugin.web.incrdecrrules.IncDecConfEdit",
            view.getShownForms().get(1).getCloseCallBack().getClassName());
        // The page cache entry regulartimecache maps each target key to the page id of the form
        // shown in it.
        assertEquals(view.getShownForms().get(1).getPageId(),
            new WTCPageCache(view).get("regulartimecache", java.util.Map.class).get("regulartimeactionid1"));

        // an unlocked rule: the editable operation column and an editable condition
        TargetCondition condition = view.addControl(new TargetCondition("targetconditionap"));
        service.setOpColumnShow(view);
        service.setFormStatusOfEdit(view);
        // The editable operation column is visible and the read-only one is hidden.
        assertEquals(Arrays.asList(true, false),
            Arrays.asList(view.getVisible("operationcolumnap"), view.getVisible("operationcolumnapsee")));
        assertEquals("EDIT", condition.getPageState());

        // A saved config with boid 9, datastatus "1" and one entry whose seriallimit is true; no
        // row has boid 10, so that lookup gives false.
        DynamicObject conf = new DynamicObject("wtp_incdecconf");
        conf.set("boid", 9L);
        conf.set("datastatus", "1");
        conf.getDynamicObjectCollection("entryentity").addNew().set("seriallimit", true);
        DataStore.save("wtp_incdecconf", new DynamicObject[] {conf});
        assertTrue(service.serialLimit(9L));
        assertFalse(service.serialLimit(10L));
    }
}
