/*
 * Result of an attendance person operation: a success flag plus error messages. It is created only
 * through success() and the two fail factories, and combined through merge. A merged result
 * succeeds only if every part succeeded. getErrorMsgs returns the internal list itself, so adding
 * to that list changes the result.
 */
package kd.wtc.wtp.common.model.attperson;

import java.util.ArrayList;
import java.util.List;

/**
 * 考勤人员操作结果
 */
public class WTCPersonOperationResult {

    private boolean success;

    private final List<String> errorMsgs = new ArrayList<>();

    /**
     * Private, so the flag is set only by the factories and by merge.
     */
    private WTCPersonOperationResult(boolean success) {
        this.success = success;
    }

    public static WTCPersonOperationResult success() {
        return new WTCPersonOperationResult(true);
    }

    public static WTCPersonOperationResult fail(String errorMsg) {
        WTCPersonOperationResult result = new WTCPersonOperationResult(false);
        result.errorMsgs.add(errorMsg);
        return result;
    }

    /**
     * Copies every message of the validation result. The flag is false even when that result has
     * no messages.
     */
    public static WTCPersonOperationResult fail(WTCPersonValidateResult validateResult) {
        WTCPersonOperationResult result = new WTCPersonOperationResult(false);
        result.errorMsgs.addAll(validateResult.getErrorMsgs());
        return result;
    }

    /**
     * ANDs the flags and appends the other result's messages in order, keeping duplicates. For
     * example, success() merged with fail("x") gives false with ["x"].
     */
    public void merge(WTCPersonOperationResult other) {
        success = success && other.success;
        errorMsgs.addAll(other.errorMsgs);
    }

    public boolean isSuccess() {
        return success;
    }

    public List<String> getErrorMsgs() {
        return errorMsgs;
    }
}
