/*
 * Supplies the localized failure texts of coordination: a deleted configuration, a failed rule
 * engine call, an unknown error, and two reasons a task cannot be generated, namely no mapped
 * attendance management org and no rule configuration for the business event. No getter takes
 * arguments.
 */
package kd.wtc.wtp.common.kdstring;

import kd.bos.dataentity.resource.ResManager;

/**
 * 协作多语言文本
 */
public class CoordinationKDString {
    /**
     * Resource project in which every key of this class is resolved.
     */
    private static final String PROJECT = "wtc-wtp-business";

    public static String coordinationConfDeleted() {
        return ResManager.loadKDString("协作配置已被删除，无法协作。", "CoordinationKDString_0", PROJECT);
    }

    public static String callRuleEngineFailTips() {
        return ResManager.loadKDString("调用规则引擎失败，无法协作。", "CoordinationKDString_1", PROJECT);
    }

    public static String sysUnKnowError() {
        return ResManager.loadKDString("系统未知错误，请联系管理员。", "CoordinationKDString_2", PROJECT);
    }

    public static String cannotMapOrgId() {
        return ResManager.loadKDString("未能映射到考勤管理组织，无法生成任务。", "CoordinationKDString_3", PROJECT);
    }

    public static String cannotFindRuleConf() {
        return ResManager.loadKDString("未找到考勤管理组织下该业务事件的协作规则配置，无法生成任务。", "CoordinationKDString_4", PROJECT);
    }
}
