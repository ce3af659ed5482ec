/*
 * Constants of attendance files shared by the file helpers, the stop-attendance validation steps
 * and the business-data checks.
 */
package kd.wtc.wtp.common.constants;

/**
 * 考勤档案常量
 */
public interface AttFileConstants {

    /**
     * 用工关系状态：用工终止
     */
    Long LABRELSTATUSPRD_STOP_ID = 1030L;

    /**
     * 原始卡记录
     */
    String SIGN_CARD_ENTITY = "wtc_signcard";
}
