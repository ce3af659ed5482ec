/*
 * Base for operation validators that run a configurable chain of steps. A subclass supplies the id
 * of a wtp_validator record. initValidateStep reads that record and returns the validatestep
 * records of its enabled entry rows in entry order. validate then resolves each step's
 * stepclassname to a bean and runs it against one shared ValidateResult, so every step sees the
 * removals and messages left by the steps before it.
 */
package kd.wtc.wtp.business.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtp.business.validator.step.AbstractBaseValidateStep;

/**
 * 操作校验服务基类，按校验器配置的步骤依次执行校验
 */
public abstract class AbstractOpValidatorService {

    private static final Log LOG = LogFactory.getLog(AbstractOpValidatorService.class);

    private final static HRBaseServiceHelper VALIDATOR_HELPER = new HRBaseServiceHelper("wtp_validator");

    protected abstract Long getValidatorId();


    /**
     * Returns an empty list when the id is null, the record is missing or disabled, or it has no
     * entry rows.
     */
    protected List<DynamicObject> initValidateStep() {
        List<DynamicObject> stepList = new ArrayList<>(4);
        Long validatorId = this.getValidatorId();
        if (validatorId == null) {
            return stepList;
        }
        DynamicObject validatorDy = VALIDATOR_HELPER.queryOne(validatorId);
        if (validatorDy == null || !validatorDy.getBoolean("enable")) {
            return stepList;
        }

        if (WTCCollections.isEmpty(validatorDy.getDynamicObjectCollection("entryentity"))) {
            return stepList;
        }
        DynamicObjectCollection collection = validatorDy.getDynamicObjectCollection("entryentity");
        if (WTCCollections.isEmpty(collection)) {
            return stepList;
        }
        // Rows whose entryenable is false are dropped, and the remaining steps keep their
        // configured order.
        return collection.stream().filter(dy -> dy.getBoolean("entryenable")).map(dy -> dy.getDynamicObject("validatestep")).collect(Collectors.toList());

    }


    public ValidateResult validate(List<DynamicObject> checkDataList, Map<String, Object> otherParam) {
        ValidateResult validateResult = new ValidateResult(checkDataList, otherParam);
        List<DynamicObject> validatorStepList = this.initValidateStep();
        if (WTCCollections.isEmpty(validatorStepList)) {
            LOG.warn(ResManager.loadKDString("校验器为空", "AbstractOpValidatorService_1", "wtc-wtp-business", new Object[0]));
            // With no steps, the result goes back untouched, and every input row counts as
            // successful because successDataList starts as the input list.
            return validateResult;
        }


        try {
            AbstractBaseValidateStep validator;
            for (DynamicObject validateStep : validatorStepList) {

                validator = WTCAppContextHelper.getBean(validateStep.getString("stepclassname"), AbstractBaseValidateStep.class);
                // A class name that resolves to no bean is skipped silently, and later steps still
                // run.
                if (validator != null) {
                    // The step's failremove flag is set just before it runs, on the bean instance
                    // it was given.
                    validator.setFailRemove(validateStep.getBoolean("failremove"));
                    validator.validate(validateResult);
                }
            }


        } catch (Exception ex) {
            // Any failure in any step stops the chain. It is logged with its cause and rethrown as
            // a KDBizException carrying only a localized message.
            LOG.warn("校验器异常", ex);
            throw new KDBizException(ResManager.loadKDString("校验异常", "AbstractOpValidatorService_2", "wtc-wtp-business", new Object[0]));
        }


        return validateResult;
    }


}
