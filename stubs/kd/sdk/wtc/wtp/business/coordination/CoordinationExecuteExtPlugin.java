// Stand-in of the platform extension point: customer code around a coordination run.
package kd.sdk.wtc.wtp.business.coordination;

public interface CoordinationExecuteExtPlugin {
    default void beforeExecuteCoordination(BeforeCoordinationEvent event) {
    }

    default void executingCoordination(ExecutingCoordinationEvent event) {
    }

    default void afterExecuteCoordination(AfterCoordinationEvent event) {
    }
}
