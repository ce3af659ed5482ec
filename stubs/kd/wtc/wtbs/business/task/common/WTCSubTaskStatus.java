// Stand-in of the platform enum: the status of a sub-task (stored by name in the sub-task row's "status").
package kd.wtc.wtbs.business.task.common;

public enum WTCSubTaskStatus {
    RUNNING, SUCCESS, ERROR, TERMINATED
}
