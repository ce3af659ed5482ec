/*
 * Collects validation error messages. Success is derived, true exactly when no message was added,
 * so there is no separate flag to keep in sync.
 */
package kd.wtc.wtp.common.model.attperson;

import java.util.ArrayList;
import java.util.List;

/**
 * 考勤人员校验结果，无错误信息即校验通过
 */
public class WTCPersonValidateResult {

    private final List<String> errorMsgs = new ArrayList<>();

    public void addErrorMsg(String errorMsg) {
        errorMsgs.add(errorMsg);
    }

    /**
     * Appends the other result's messages; merging an empty result changes nothing.
     */
    public void merge(WTCPersonValidateResult other) {
        errorMsgs.addAll(other.errorMsgs);
    }

    public boolean isSuccess() {
        return errorMsgs.isEmpty();
    }

    public List<String> getErrorMsgs() {
        return errorMsgs;
    }
}
