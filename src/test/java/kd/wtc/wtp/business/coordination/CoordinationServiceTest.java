/*
 * Checks how CoordinationService matches a confirm-entry config's rules against a position record
 * and what it returns when no rule applies. The match helper wraps each call and requires a "200"
 * response, so a refused match can only surface as a KDBizException. The one test works through
 * the cases in order: a matching rule, the defaults, the no-match settings, and then two refusals
 * built by deleting first the rule policy and then the config itself.
 */
package kd.wtc.wtp.business.coordination;

import static kd.wtc.wtp.business.coordination.CoordinationData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.business.coordination.impl.CoordinationConfServiceImpl;
import kd.wtc.wtp.business.coordination.wrapper.TranChangeWrapper;
import kd.wtc.wtp.common.kdstring.CoordinationKDString;
import kd.wtc.wtp.common.model.coordination.CoordinationConfigModel;
import kd.wtc.wtp.enums.coordination.CoordinationConfTypeEnums;

public class CoordinationServiceTest {
    private final CoordinationService service = CoordinationService.getInstance();

    @Before
    public void setUp() {
        // Clearing the stub store before CoordinationData.setUp means the fixture is written into
        // an empty store for every test.
        DataStore.clear();
        CoordinationData.setUp();
    }

    /**
     * Builds an empty hrpi_empposorgrel carrying only the given admin org, stored under its entity
     * number and with ORG1 as the current log org, and matches it against a blank file; the
     * matched values come back in the response's "data" entry.
     */
    private DynamicObject match(long configId, long adminOrg) {
        DynamicObject rel = new HRBaseServiceHelper("hrpi_empposorgrel").generateEmptyDynamicObject();
        rel.set("adminorg", ref("haos_adminorghr", adminOrg));
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("hrpi_empposorgrel", rel);
        paramMap.put("currentLogOrgId", ORG1);
        DynamicObject newFile = new HRBaseServiceHelper("wtp_attfilebase").generateEmptyDynamicObject();
        Map<String, Object> result = service.getCoordinationMatchRes(configId, paramMap, newFile);
        assertEquals("200", result.get("responseCode"));
        return (DynamicObject) result.get("data");
    }

    @Test
    public void matchesRulesOfTheConfig() {
        // singletonMap equality means the scene reads only the adminorg and position fields of
        // hrpi_empposorgrel and no other entity.
        assertEquals(Collections.singletonMap("hrpi_empposorgrel", new HashSet<>(Arrays.asList("adminorg", "position"))),
            service.getSceneInputParam());
        long configId = CoordinationConfServiceImpl.getInstance().queryCoordinationConfByMsgSubNoAndOrg("wtc_confirmentry", ORG1).getLong("id");
        DynamicObject matched = match(configId, ADMIN1);
        assertEquals(PERIOD_RULE, matched.getLong("period"));
        assertEquals("A", matched.getString("card"));
        assertEquals(NORMAL_TAG, matched.getLong("atttag"));
        // ADMIN2 meets no rule, so the period falls back to PERIOD_DEFAULT and the card is left
        // unset.
        DynamicObject defaulted = match(configId, ADMIN2);
        assertEquals(PERIOD_DEFAULT, defaulted.getLong("period"));
        assertNull(defaulted.get("card"));

        TranChangeWrapper wrapper = new TranChangeWrapper();
        wrapper.setConfigId(configId);
        // The wrapper holds only the config id here, and initNoMatchRules fills its list of config
        // models from that config.
        service.initNoMatchRules(defaulted, wrapper);
        Map<CoordinationConfTypeEnums, Boolean> setEmpty = new HashMap<>();
        for (CoordinationConfigModel model : wrapper.getCoordinationConfigModelList()) {
            setEmpty.put(model.getCoordinationConfTypeEnums(), model.getSetEmpty());
        }
        // Keying by the enum collapses repeats, so this size check shows that every conf type has
        // a model.
        assertEquals(CoordinationConfTypeEnums.values().length, setEmpty.size());
        assertNull(setEmpty.get(CoordinationConfTypeEnums.PERIOD));
        assertEquals(Boolean.FALSE, setEmpty.get(CoordinationConfTypeEnums.WS));

        // Deleting the policy while the config still exists gives the rule-engine failure;
        // deleting the config afterwards changes the refusal to the config-deleted message, so the
        // two steps must stay in this order.
        new HRBaseServiceHelper("brm_policy_edit").deleteOne(POLICY);
        assertMatchRefused(configId, CoordinationKDString.callRuleEngineFailTips());
        new HRBaseServiceHelper("wtp_coordinationconf").deleteOne(configId);
        assertMatchRefused(configId, CoordinationKDString.coordinationConfDeleted());
    }

    /**
     * Only KDBizException is caught, so the AssertionError from fail, or from a non-"200" code
     * inside match, still fails the test.
     */
    private void assertMatchRefused(long configId, String message) {
        try {
            match(configId, ADMIN1);
            fail("matched: " + message);
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
