/*
 * Holds a payload of type T together with a prompt message. Both start null and are set
 * independently.
 */
package kd.wtc.wtp.common.model;

/**
 * 结果数据及提示信息
 */
public class ResultMap<T> {
    private T data;
    private String message;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
