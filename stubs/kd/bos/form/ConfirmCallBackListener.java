// Stand-in of the platform class: the callback id a confirmation answers to.
package kd.bos.form;

public class ConfirmCallBackListener implements java.io.Serializable {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
