// Stand-in of the platform class: the event after a coordination run, with the ids it saved per entity
// (no plugin reads it here, so nothing is kept).
package kd.sdk.wtc.wtp.business.coordination;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterCoordinationEvent {
    public AfterCoordinationEvent(CoreCoordinationParam coreCoordinationParam, DynamicObject coordinationLog,
        Map<String, List<Object>> successPkIdMap) {
    }
}
