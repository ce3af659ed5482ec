/*
 * Checks RuleCoordination on transfer logs. prepare stores a serialized TranChangeWrapper on the
 * log, and the tests read it back before calling dataMapping, whose map of mapped records is then
 * the input to coordinationExecute. The first test saves a new file for the target org with
 * rule-derived values; the second extends the period scene and rule so that a match depends on the
 * person's company relation.
 */
package kd.wtc.wtp.business.coordination.impl;

import static kd.wtc.wtp.business.coordination.CoordinationData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtp.business.coordination.CoordinationData;
import kd.wtc.wtp.business.coordination.wrapper.TranChangeWrapper;
import kd.wtc.wtp.enums.coordination.CoordinationConfTypeEnums;

public class RuleCoordinationTest {
    @Before
    public void setUp() {
        DataStore.clear();
        CoordinationData.setUp();
    }

    @Test
    public void transferToAnotherOrgSavesNewFileFromRules() {
        long p = person(1, "Ann", ADMIN2, day("2023-01-01"));
        file(p, ORG2, ADMIN2, day("2023-01-01"));
        // Moving the person from ADMIN2 to ADMIN1 on 2024-06-01 means the new file belongs to ORG1
        // and starts on that day.
        DynamicObject log = transferLog(p, ADMIN1, day("2024-06-01"));
        prepare(log);
        TranChangeWrapper wrapper = SerializationUtils.fromJsonString(log.getString("contextobject"), TranChangeWrapper.class);
        RuleCoordination coordination = new RuleCoordination();

        Map<String, List<DynamicObject>> dyMap = coordination.dataMapping(log, wrapper);
        List<OperationResult> results = coordination.coordinationExecute(log, wrapper, dyMap);

        // A single transfer yields one operation result, whose first success pk id is the new
        // file.
        assertEquals(1, results.size());
        assertTrue(results.get(0).isSuccess());
        DynamicObject newFile = load("wtp_attfilebase", results.get(0).getSuccessPkIds().get(0));
        assertEquals(ORG1, newFile.getLong("org"));
        assertEquals(ADMIN1, newFile.getLong("affiliateadminorg"));
        // p+10 is the id of the position relation that this transfer log carries.
        assertEquals(p + 10, newFile.getLong("empposorgrel"));
        // the rule of ADMIN1 matches the new position through the shipped scene
        assertEquals(PERIOD_RULE, newFile.getLong("period"));
        assertEquals(day("2024-06-01"), newFile.getDate("startdate"));
        assertEquals("A", newFile.getString("filetype"));
        assertEquals("wtc_transfer", newFile.getString("sourcetype"));
        // The new file is saved without a number.
        assertNull(newFile.get("number"));
    }

    @Test
    public void aRuleOnTheCompanyRelationGetsItsValues() {
        long p = person(1, "Ann", ADMIN2, day("2023-01-01"));
        file(p, ORG2, ADMIN2, day("2023-01-01"));
        // The company relation id p+4 points to ORG1 and is open-ended from 2023-01-01.
        add("hrpi_cmpemp", "id", p + 4, "person", ref("hrpi_person", p), "company", ref("bos_org", ORG1),
            "bsed", day("2023-01-01"), "bsled", WTCDateUtils.getMaxEndDate());
        // the period scene also takes the company relation, and the rule asks for its company
        HRBaseServiceHelper scenes = new HRBaseServiceHelper("brm_scene");
        DynamicObject scene = scenes.loadSingle(CoordinationConfTypeEnums.PERIOD.getSceneId());
        // The new input param names hrpi_cmpemp both as its number and as its entity object, and
        // asks for its company field.
        DynamicObject param = scene.getDynamicObjectCollection("inputparams").addNew();
        param.set("number", "hrpi_cmpemp");
        DynamicObject inputObject = new HRBaseServiceHelper("bos_entityobject").generateEmptyDynamicObject();
        inputObject.set("id", "hrpi_cmpemp");
        param.set("inputobject", inputObject);
        param.getDynamicObjectCollection("inputdynprop").addNew().set("number", "company");
        scenes.saveOne(scene);
        DynamicObject policy = load("brm_policy_edit", POLICY);
        // The first rule of the policy now tests only that the company equals ORG1.
        policy.getDynamicObjectCollection("entryrulelist").get(0).set("filtercondition",
            "{\"conditionList\":[{\"param\":\"hrpi_cmpemp.hrpi_cmpemp.company\",\"operators\":\"equal\",\"value\":" + ORG1 + "}]}");
        new HRBaseServiceHelper("brm_policy_edit").saveOne(policy);
        // The transfer keeps ADMIN2, so the rule's period can only come from the company value
        // that the new input param supplies.
        DynamicObject log = transferLog(p, ADMIN2, day("2024-06-01"));
        prepare(log);
        TranChangeWrapper wrapper = SerializationUtils.fromJsonString(log.getString("contextobject"), TranChangeWrapper.class);

        // Only dataMapping runs here; the mapped file is the first record under
        // AttFileCoordination.ATT_FILE.
        DynamicObject mapped = new RuleCoordination().dataMapping(log, wrapper).get(AttFileCoordination.ATT_FILE).get(0);

        assertEquals(PERIOD_RULE, mapped.getLong("period"));
    }
}
