/*
 * Supplies the localized texts of attendance file operations: stopping attendance, a missing file
 * or file version, discarding files when an entry is withdrawn, and the date checks run when a
 * file's start is revised. Getters that take parameters pass them on to ResManager, which fills
 * {0}, {1} and {2} in argument order. Argument order must therefore match the placeholder numbers.
 */
package kd.wtc.wtp.common.kdstring;

import kd.bos.dataentity.resource.ResManager;

/**
 * 考勤档案多语言文本
 */
public class AttFileKDString {
    /**
     * Resource project in which every key of this class is resolved.
     */
    private static final String PROJECT = "wtc-wtp-business";

    public static String getStopAttendanceSuccessTips() {
        return ResManager.loadKDString("已停止考勤。", "AttFileKDString_0", PROJECT);
    }

    public static String empPosOrgRelNotEffect() {
        return ResManager.loadKDString("任职经历未生效，无法执行事务。", "AttFileKDString_1", PROJECT);
    }

    public static String noFile() {
        return ResManager.loadKDString("该人员不存在考勤档案，无法协作。", "AttFileKDString_2", PROJECT);
    }

    /**
     * The array is spread as the varargs list: args[0] fills {0}, the range start, and args[1]
     * fills {1}, the range end.
     */
    public static String getNonAttFileVersionDateRangeAuth(Object[] args) {
        return ResManager.loadKDString("档案在{0}至{1}期间不是同一个连续的有效版本，无权维护该期间的数据。", "AttFileKDString_3", PROJECT, args);
    }

    public static String getNonAttFileAnyVersionDateRangeAuth() {
        return ResManager.loadKDString("未查询到档案的任何有效版本，无权维护该数据。", "AttFileKDString_4", PROJECT);
    }

    /**
     * The M and S variants take the same two values; M ends by asking whether to continue, while S
     * states that the files are discarded together with the withdrawal.
     */
    public static String discardNormalAttBaseByCoordinationM(String personName, String numbers) {
        return ResManager.loadKDString("入职撤回将废弃{0}的考勤档案{1}，是否继续？", "AttFileKDString_5", PROJECT, personName, numbers);
    }

    public static String discardNormalAttBaseByCoordinationS(String personName, String numbers) {
        return ResManager.loadKDString("入职撤回将同时废弃{0}的考勤档案{1}。", "AttFileKDString_6", PROJECT, personName, numbers);
    }

    /**
     * Takes a single file number, while the coordination variants take a numbers string.
     */
    public static String discardNormalAttBase(String personName, String number) {
        return ResManager.loadKDString("将废弃{0}的考勤档案{1}。", "AttFileKDString_7", PROJECT, personName, number);
    }

    public static String discardConfirm() {
        return ResManager.loadKDString("废弃后不可恢复，是否继续？", "AttFileKDString_8", PROJECT);
    }

    /**
     * scheduleName fills {0} directly before the quoted planName {1}; date {2} is an already
     * formatted string, not a Date.
     */
    public static String planReviseVerifyTips(String scheduleName, String planName, String date) {
        return ResManager.loadKDString("{0}“{1}”最早生效日期为{2}，档案开始日期不能早于该日期。", "AttFileKDString_9", PROJECT,
            scheduleName, planName, date);
    }

    /**
     * newStart and schStart bound, in that order, the range that lacks complete schedule details.
     */
    public static String wsReviseVerifyTips(String wsName, String newStart, String schStart) {
        return ResManager.loadKDString("工作制“{0}”在{1}至{2}期间没有完整的排班明细。", "AttFileKDString_10", PROJECT, wsName,
            newStart, schStart);
    }

    /**
     * newStart and schStart bound, in that order, the range that lacks period details.
     */
    public static String periodReviseVerifyTips(String periodName, String newStart, String schStart) {
        return ResManager.loadKDString("考勤期间“{0}”在{1}至{2}期间没有期间明细。", "AttFileKDString_11", PROJECT, periodName,
            newStart, schStart);
    }
}
