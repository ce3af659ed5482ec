// Stand-in of the platform class: the callback id a confirmation answers to (no answer comes in the stand-in,
// so it is not kept).
package kd.bos.form;

public class ConfirmCallBackListener implements java.io.Serializable {
    public ConfirmCallBackListener(String callBackId) {
    }
}
