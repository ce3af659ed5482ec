/*
 * The condition filter of the exception configuration's confirm popup: whether it is shown, set
 * by the parameter kd.wtc.wtp.business.ex.showCondition (1 = shown), and the text a row shows
 * when its condition is unlimited.
 */
package kd.wtc.wtp.business.ex;

import kd.bos.dataentity.resource.ResManager;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;

/**
 * description: 异常条件过滤服务
 */
public class ExConditionFilterService {

    private ExConditionFilterService() {
    }

    public static boolean showCondition() {
        return WTCAppContextHelper.getWTCParamWithProjectCompat().getIntValue("kd.wtc.wtp.business.ex.showCondition", 0) == 1;
    }

    public static String getUnLimitStr() {
        return ResManager.loadKDString("条件不限", "ExConditionFilterService_0", "wtc-wtp-business");
    }
}
