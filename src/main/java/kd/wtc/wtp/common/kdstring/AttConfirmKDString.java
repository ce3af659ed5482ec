/*
 * Supplies the localized texts of the attendance confirmation feature. Each static getter loads
 * one text by its resource key from the PROJECT resource project, with the given Chinese text as
 * the default.
 */
package kd.wtc.wtp.common.kdstring;

import kd.bos.dataentity.resource.ResManager;

/**
 * 考勤确认多语言文本
 */
public class AttConfirmKDString {
    /**
     * Resource project in which every key of this class is resolved.
     */
    private static final String PROJECT = "wtc-wtp-business";

    public static String getSystemErrorTips() {
        return ResManager.loadKDString("系统异常，请联系管理员。", "AttConfirmKDString_0", PROJECT);
    }

    public static String getPleaseSelectMsgTplScene() {
        return ResManager.loadKDString("请先选择通知场景。", "AttConfirmKDString_1", PROJECT);
    }

    public static String getMessageTag() {
        return ResManager.loadKDString("考勤确认", "AttConfirmKDString_2", PROJECT);
    }

    public static String getAttConListNoAuth() {
        return ResManager.loadKDString("无“考勤确认单据”的查询权限，请联系管理员。", "AttConfirmKDString_3", PROJECT);
    }

    public static String getAttConViewNoAuth() {
        return ResManager.loadKDString("无该考勤确认单据的查看权限，请联系管理员。", "AttConfirmKDString_4", PROJECT);
    }
}
