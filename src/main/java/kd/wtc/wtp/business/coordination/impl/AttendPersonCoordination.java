/*
 * Copies the HR person's name onto the attendance person that has the same id. dataMapping loads
 * that record and sets its name in memory, or returns an empty map when no such record exists.
 * coordinationExecute then finds nothing under ATT_PERSON and returns an empty list, so a person
 * without an attendance record is skipped instead of failing.
 */
package kd.wtc.wtp.business.coordination.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.business.coordination.ICoordination;
import kd.wtc.wtp.business.coordination.execute.CoordinationOperateExecutor;
import kd.wtc.wtp.business.coordination.wrapper.TranChangeWrapper;

/**
 * 考勤人员协作：同步人员姓名到考勤人员
 */
public class AttendPersonCoordination implements ICoordination {

    /**
     * 数据映射结果中考勤人员的key
     */
    public static final String ATT_PERSON = "attPerson";

    @Override
    public Map<String, List<DynamicObject>> dataMapping(DynamicObject messageDy, TranChangeWrapper tranChangeWrapper) {
        // 考勤人员与人员同id
        DynamicObject attPerson = new HRBaseServiceHelper("wtp_attendperson").loadSingle(tranChangeWrapper.getPersonId());
        if (attPerson == null) {
            return Collections.emptyMap();
        }
        // Only the loaded object changes here. Nothing is saved until coordinationExecute passes
        // the list to synAttPersonDy.
        attPerson.set("name", tranChangeWrapper.getHrPiPerson().get("name"));
        return Collections.singletonMap(ATT_PERSON, Collections.singletonList(attPerson));
    }

    @Override
    public void beforeExecute(DynamicObject messageDy, TranChangeWrapper tranChangeWrapper, Map<String, List<DynamicObject>> dyMap) {
    }

    @Override
    public List<OperationResult> coordinationExecute(DynamicObject messageDy, TranChangeWrapper tranChangeWrapper,
                                                     Map<String, List<DynamicObject>> dyMap) {
        List<DynamicObject> attPersons = dyMap.get(ATT_PERSON);
        // This is null when dataMapping returned the empty map, because that map holds no
        // ATT_PERSON key.
        if (attPersons == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(CoordinationOperateExecutor.getInstance().synAttPersonDy(attPersons));
    }
}
