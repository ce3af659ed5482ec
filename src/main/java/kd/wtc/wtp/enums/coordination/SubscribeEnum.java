/*
 * Business events that attendance subscribes to. Each code is the number of a message subscriber:
 * entry confirmation, resignation, and becoming formal.
 */
package kd.wtc.wtp.enums.coordination;

/**
 * 考勤订阅的业务事件（消息订阅者编码）
 */
public enum SubscribeEnum {
    CONFIRM_ENTRY("wtc_confirmentry"), RESIGN("wtc_resign"), BECOME_FORMAL("wtc_becomeformal");

    private final String code;

    SubscribeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
