/*
 * Execution modes of a coordination task, stored as "0" for automatic and "1" for manual. New
 * CoordinationTaskResponse objects default to automatic.
 */
package kd.wtc.wtp.enums.coordination;

/**
 * 协作任务执行方式
 */
public enum CoordinationExecutionModeEnum {
    AUTOMATIC("0"), MANUAL("1");

    private final String code;

    CoordinationExecutionModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
