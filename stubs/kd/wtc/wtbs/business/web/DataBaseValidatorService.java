// Stand-in of the platform class: format checks of base data fields.
package kd.wtc.wtbs.business.web;

import kd.bos.dataentity.resource.ResManager;

public class DataBaseValidatorService {
    /** An attendance card is 1 to 30 letters or digits; an empty card is an error only when it must be entered. */
    public static String checkCard(String card, Boolean mustInput) {
        if (card == null || card.isEmpty()) {
            return Boolean.TRUE.equals(mustInput) ? ResManager.loadKDString("请填写考勤卡号。", "DataBaseValidatorService_0",
                "wtc-wtbs-business") : "";
        }
        if (!card.matches("[A-Za-z0-9]{1,30}")) {
            return ResManager.loadKDString("考勤卡号只能由字母和数字组成，且不超过30位。", "DataBaseValidatorService_1",
                "wtc-wtbs-business");
        }
        return "";
    }
}
