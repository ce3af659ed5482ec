/*
 * Template for one validation step: validate always runs initData, doValidate and releaseInitData
 * in that order on the same ValidateResult, so data a step loads is available while checking and
 * is cleared afterwards.
 */
package kd.wtc.wtp.business.validator.step;

import kd.wtc.wtp.business.validator.ValidateResult;
import kd.wtc.wtp.constants.attfile.ValidateConst;

public abstract class AbstractBaseValidateStep implements ValidateConst {

    /**
     * Stored and exposed through the accessors only; nothing in this class reads it.
     */
    protected boolean failRemove;

    /**
     * 初始化所需数据
     */
    protected abstract void initData(ValidateResult validateContext);

    /**
     * 执行校验
     */
    protected abstract void doValidate(ValidateResult validateResult);

    public void validate(ValidateResult validateContext) {
        initData(validateContext);
        doValidate(validateContext);
        releaseInitData(validateContext);
    }

    /**
     * 释放数据
     */
    protected abstract void releaseInitData(ValidateResult validateResult);

    public boolean isFailRemove() {
        return failRemove;
    }

    public void setFailRemove(boolean failRemove) {
        this.failRemove = failRemove;
    }
}
