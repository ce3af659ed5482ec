/*
 * Tests RulePreviewUtil's conversion of rule JSON into readable text. The condition JSON of each
 * entry row, with its condition list and its bracketed, logically joined expressions, is written
 * into that row's preview field. A result list is rendered as "param operator value ; ".
 */
package kd.wtc.wtp.business.ruleenging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataModel;
import kd.bos.stub.DataStore;

public class RulePreviewUtilTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    @Test
    public void previewsConditionsOfEachRowAndResults() {
        // The operator "in" renders as 等于或者是 and "equal" as 等于. The "and" between c1 and c2
        // renders as 并且, and the trailing "or" of the last expression is not printed.
        String conditions = "{\"conditionList\":["
            + "{\"name\":\"c1\",\"param\":\"org\",\"displayParam\":\"组织\",\"operators\":\"in\",\"displayValue\":\"总部,分部\"},"
            + "{\"name\":\"c2\",\"param\":\"sex\",\"displayParam\":\"性别\",\"operators\":\"equal\",\"displayValue\":\"女\"}],"
            + "\"conditionExpressList\":[{\"leftBracket\":\"(\",\"name\":\"c1\",\"logical\":\"and\"},"
            + "{\"name\":\"c2\",\"rightBracket\":\")\",\"logical\":\"or\"}]}";
        DynamicObject bill = new DynamicObject("wtp_rule");
        bill.getDynamicObjectCollection("entryentity").addNew().set("condition", conditions);
        // This row has no condition, so its preview stays null.
        bill.getDynamicObjectCollection("entryentity").addNew();
        DataModel model = new DataModel(bill).entryField("entryentity", "condition", "preview");

        RulePreviewUtil.displayConditionPreview(model, "entryentity", "condition", "preview");

        assertEquals("( 组织 等于或者是总部,分部 并且 性别 等于 女 ) ",
            bill.getDynamicObjectCollection("entryentity").get(0).getString("preview"));
        assertNull(bill.getDynamicObjectCollection("entryentity").get(1).getString("preview"));
        assertEquals("假期类型 等于 年假 ; ", RulePreviewUtil.getResultPreviewStr(
            "{\"resultList\":[{\"displayParam\":\"假期类型\",\"operators\":\"equal\",\"displayValue\":\"年假\"}]}"));
    }
}
