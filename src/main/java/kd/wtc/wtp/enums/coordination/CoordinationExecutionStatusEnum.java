/*
 * Execution states of a coordination task, stored as the codes "0" to "3": unexecuted, executing,
 * succeeded and failed. CoordinationTaskResponse takes them as a code string.
 */
package kd.wtc.wtp.enums.coordination;

/**
 * 协作任务执行状态
 */
public enum CoordinationExecutionStatusEnum {
    UNEXECUTED("0"), EXECUTING("1"), EXESUCCESS("2"), EXEFAILED("3");

    private final String code;

    CoordinationExecutionStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
