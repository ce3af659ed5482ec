/*
 * Supplies localized labels for upgrade routines: the attendance file name, an invalid-condition
 * label, an expiry-condition prefix that ends with a colon so text can follow it, and an
 * expiry-rule label.
 */
package kd.wtc.wtp.constants.upgrade;

import kd.bos.dataentity.resource.ResManager;

/**
 * 升级多语言文本
 */
public class UpgradeKDString {
    /**
     * Resource project in which every key of this class is resolved.
     */
    private static final String PROJECT = "wtc-wtp-business";

    public static String attFile() {
        return ResManager.loadKDString("考勤档案", "UpgradeKDString_0", PROJECT);
    }

    public static String invalidCondition() {
        return ResManager.loadKDString("无效条件", "UpgradeKDString_1", PROJECT);
    }

    public static String condition() {
        return ResManager.loadKDString("失效条件：", "UpgradeKDString_2", PROJECT);
    }

    public static String invalid() {
        return ResManager.loadKDString("失效规则", "UpgradeKDString_3", PROJECT);
    }
}
