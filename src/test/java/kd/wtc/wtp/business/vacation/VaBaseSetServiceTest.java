/*
 * Checks that parseVaSceneRule, run on an emptied data store, returns exactly two labels keyed by
 * field ids 11 and 12, each written as group name, dash, field name.
 */
package kd.wtc.wtp.business.vacation;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.stub.DataStore;

public class VaBaseSetServiceTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    @Test
    public void labelsTheFieldsOfTheVacationSceneRule() {
        Map<String, LocaleString> labels = new VaBaseSetService().parseVaSceneRule();

        assertEquals(2, labels.size());
        assertEquals("员工信息-工号", labels.get("11").getLocaleValue());
        assertEquals("员工信息-姓名", labels.get("12").getLocaleValue());
    }
}
