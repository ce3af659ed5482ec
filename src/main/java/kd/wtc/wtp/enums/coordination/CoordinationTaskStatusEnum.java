/*
 * Task validity states, with "1" for available and "0" for discarded. The codes do not follow
 * declaration order, so compare codes, not ordinals.
 */
package kd.wtc.wtp.enums.coordination;

/**
 * 协作任务状态
 */
public enum CoordinationTaskStatusEnum {
    AVAILABLE("1"), DISCARD("0");

    private final String code;

    CoordinationTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
