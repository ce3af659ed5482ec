// Stand-in of the platform enum: the business status of a task, derived from its sub-tasks.
package kd.wtc.wtbs.business.task.common;

public enum WTCTaskBusinessStatusEnum {
    RUNNING("1"), SUCCESS("2"), FAILED("3"), TERMINATED("4");

    private final String sign;

    WTCTaskBusinessStatusEnum(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
