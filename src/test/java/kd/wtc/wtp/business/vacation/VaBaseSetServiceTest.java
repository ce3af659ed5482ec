package kd.wtc.wtp.business.vacation;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.stub.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class VaBaseSetServiceTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    private static void field(DynamicObject entry, long id, String name, String displayName) {
        DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").addNew();
        DynamicObject field = new DynamicObject("wtbd_scenefieldcfg");
        field.set("id", id);
        field.set("name", new LocaleString(name));
        sub.set("fieldid", field);
        sub.set("fielddisplayname", new LocaleString(displayName));
    }

    @Test
    public void labelsTheFieldsOfTheVacationSceneRule() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtbd_scenerulecfg");
        DynamicObject rule = helper.generateEmptyDynamicObject();
        rule.set("id", 1807898543386553344L);
        DynamicObject entry = rule.getDynamicObjectCollection("entryentity").addNew();
        entry.set("inputname", "员工信息");
        field(entry, 11L, "number", "工号");
        field(entry, 12L, "姓名", "");
        helper.saveOne(rule);

        Map<String, LocaleString> labels = new VaBaseSetService().parseVaSceneRule();

        assertEquals(2, labels.size());
        assertEquals("员工信息-工号", labels.get("11").getLocaleValue());
        assertEquals("员工信息-姓名", labels.get("12").getLocaleValue());
    }
}
