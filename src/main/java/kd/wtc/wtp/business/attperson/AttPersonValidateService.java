/*
 * Contract for one pre-operation check on attendance persons; each check reads the shared context
 * and returns its own result.
 */
package kd.wtc.wtp.business.attperson;

import kd.wtc.wtp.common.model.attperson.WTCPersonContext;
import kd.wtc.wtp.common.model.attperson.WTCPersonValidateResult;

/**
 * 考勤人员操作前校验
 */
public interface AttPersonValidateService {

    /**
     * @return 校验顺序，小的先执行
     */
    int getValidateIndex();

    WTCPersonValidateResult validate(WTCPersonContext wtcPersonContext);
}
