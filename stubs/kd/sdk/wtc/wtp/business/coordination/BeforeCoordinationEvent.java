// Stand-in of the platform class: the event before a coordination run; a plugin may stop the run.
package kd.sdk.wtc.wtp.business.coordination;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeCoordinationEvent {
    private boolean stopCoordination;

    public BeforeCoordinationEvent(CoreCoordinationParam coreCoordinationParam, DynamicObject coordinationLog,
        boolean stopCoordination) {
        this.stopCoordination = stopCoordination;
    }

    public boolean isStopCoordination() {
        return stopCoordination;
    }
}
