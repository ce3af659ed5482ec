// Stand-in of the platform class: the event after a coordination run, with the ids it saved per entity.
package kd.sdk.wtc.wtp.business.coordination;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterCoordinationEvent {
    private final CoreCoordinationParam coreCoordinationParam;
    private final DynamicObject coordinationLog;
    private final Map<String, List<Object>> successPkIdMap;

    public AfterCoordinationEvent(CoreCoordinationParam coreCoordinationParam, DynamicObject coordinationLog,
        Map<String, List<Object>> successPkIdMap) {
        this.coreCoordinationParam = coreCoordinationParam;
        this.coordinationLog = coordinationLog;
        this.successPkIdMap = successPkIdMap;
    }
}
