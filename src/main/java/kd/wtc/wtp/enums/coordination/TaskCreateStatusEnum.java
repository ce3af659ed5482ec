/*
 * Task generation state of coordination data: "0" waiting to be created, "1" created and "2"
 * failed.
 */
package kd.wtc.wtp.enums.coordination;

/**
 * 协作数据的任务生成状态
 */
public enum TaskCreateStatusEnum {
    TOBE_CREATE("0"), SUCCESS("1"), FAIL("2");

    private final String code;

    TaskCreateStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
