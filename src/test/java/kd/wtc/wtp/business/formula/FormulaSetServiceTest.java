/*
 * Tests FormulaSetService on the stub store. getCalItemList builds the formula item tree for a
 * scene from the attendance items and constants that belong to the bill's creating org.
 * checkAndFillResultItem creates a result item that the model can't resolve and sets it on the
 * model. The static helpers ref and add are also imported by the other formula and rule tests to
 * seed rows.
 */
package kd.wtc.wtp.business.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.stub.DataModel;
import kd.bos.stub.DataStore;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.Item;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FormulaSetServiceTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    /**
     * Builds an object that carries only an id, used as a reference value for fields such as
     * createorg.
     */
    public static DynamicObject ref(long id) {
        DynamicObject dy = new DynamicObject();
        dy.set("id", id);
        return dy;
    }

    /**
     * Saves a new row of the given entity from alternating field-name and value pairs. An
     * odd-length array makes fieldValues[i + 1] throw ArrayIndexOutOfBoundsException. Callers read
     * the id from the returned object.
     */
    public static DynamicObject add(String entity, Object... fieldValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject dy = helper.generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        helper.saveOne(dy);
        return dy;
    }

    /**
     * Seeds an attendance item with the same name and number, createorg 100, the given
     * system-preset flag and boid, and the fixed version, status and enable values shown.
     */
    private static DynamicObject attItem(String name, boolean preset, long qtBoId) {
        return add("wtbd_attitem", "name", name, "number", name, "issyspreset", preset, "isorginattitem", false,
            "status", "C", "iscurrentversion", true, "enable", "1", "createorg", ref(100L), "boid", qtBoId);
    }

    @Test
    public void buildsTheItemTreeOfTheAttendanceScene() {
        attItem("入职日期", false, 0L);
        add("wtbd_constparam", "name", "系数", "number", "K1", "type", "NUM", "status", "C", "iscurrentversion", true,
            "enable", "1", "createorg", ref(100L));
        // This constant belongs to org 200 while the bill's createorg is 100, and it is absent
        // from the expected tree.
        add("wtbd_constparam", "name", "他组织", "type", "NUM", "status", "C", "iscurrentversion", true, "enable", "1",
            "createorg", ref(200L));
        DynamicObject bill = new DynamicObject("wtp_formulaset");
        bill.set("createorg", ref(100L));

        // The "1" argument picks the attendance scene, and get() unwraps the returned value.
        List<TreeNodeItem> tree = FormulaSetService.getInstance().getCalItemList("1", bill).get();

        // the file category (index 0) sorts first, then the preset categories and the rule's field; the
        // attendance item with the same name gets its category's name, the constant its type
        assertEquals(Arrays.asList("档案", "属性结果集", "原始字段项目", "预置字段项目", "自定义字段项目", "常量设置", "入职日期",
            "入职日期_自定义字段项目", ResManager.loadKDString("%1$s_数值", "FormulaSetService_2", "wtc-wtp-business", "系数")), tree.stream().map(Item::getName).collect(Collectors.toList()));
        // Index 6 is the attendance item 入职日期; it is asserted to be a DATE item of category AE
        // that checks hours, minutes and seconds.
        CalItem dateItem = (CalItem) tree.get(6);
        assertEquals("AE", dateItem.getItemCategory());
        assertEquals(DataTypeEnum.DATE, dateItem.getDataType());
        assertTrue(dateItem.isCheckHourMinSec());
        // Index 7 is the name-suffixed 入职日期 node, and its parent id is asserted as 1040.
        assertEquals(String.valueOf(1040L), tree.get(7).getParentId());
    }

    @Test
    public void fillsAResultItemTheModelCannotResolve() {
        DynamicObject item = attItem("年假", true, 0L);
        // Declares resultitem as a base-data field of wtp_formularesultitem, so the model has a
        // field that the service can fill.
        DataModel model = new DataModel(new DynamicObject("wtp_formulaset")).basedataField("resultitem", "wtp_formularesultitem");

        FormulaSetService.getInstance().checkAndFillResultItem(model, item.getLong("id"), "1");

        DynamicObject resultItem = model.getDataEntity().getDynamicObject("resultitem");
        assertEquals("年假", resultItem.getString("name"));
        // The unique code joins FM$B$, the entity name and the id, e.g. id 5 gives
        // "FM$B$wtbd_attitem$5".
        assertEquals("FM$B$wtbd_attitem$" + item.getLong("id"), resultItem.getString("uniquecode"));
        assertEquals("NUM", resultItem.getString("datatype"));
        // The filled object is flagged as loaded from the database rather than as a new row.
        assertTrue(resultItem.getDataEntityState().isFromDatabase());
    }
}
