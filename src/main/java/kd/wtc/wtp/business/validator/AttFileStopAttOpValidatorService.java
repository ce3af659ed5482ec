/*
 * Ties the base validator to a fixed validator record for the stop-attendance operation. It also
 * reports whether bill-data validation is among that record's enabled steps.
 */
package kd.wtc.wtp.business.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtp.constants.attfile.ValidateConst;

/**
 * 考勤操作校验（停止考勤）
 */
public class AttFileStopAttOpValidatorService extends AbstractOpValidatorService {



    @Override
    protected Long getValidatorId() {
        return 2077717913682324480L;
    }

    public boolean needToValidBillData() {
        List<DynamicObject> stepList = this.initValidateStep();
        if (WTCCollections.isEmpty(stepList)) {
            return false;
        }
        // Returns true only if an enabled step's id equals ValidateConst.BILL_VALIDATETYPE_ID. It
        // returns false when no steps are enabled.
        return stepList.stream().anyMatch(dy -> ValidateConst.BILL_VALIDATETYPE_ID.compareTo(dy.getLong("id")) == 0);
    }


}
