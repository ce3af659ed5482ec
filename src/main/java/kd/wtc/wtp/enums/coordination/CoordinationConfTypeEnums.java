/*
 * Lists the coordination configuration types. Each type carries a code, a default Chinese name
 * with its resource key, and the id of its rule scene; scene ids run 1001 to 1020 in declaration
 * order. getEnumByCode maps a stored code back to its constant. getRightDependencyFieldStr maps a
 * code to its attendance file field, and differs from the code only for the dependency type.
 */
package kd.wtc.wtp.enums.coordination;

import kd.bos.dataentity.resource.ResManager;

/**
 * 协作配置类型：编码即考勤档案字段（基础信息）或定时档案的标识（方案），场景为配置该类型规则的规则场景
 */
public enum CoordinationConfTypeEnums {
    /**
     * Arguments are code, default name, resource key and scene id. The code "dependenc" is not the
     * file field name; see getRightDependencyFieldStr.
     */
    EMPGROUP("empgroup", "人员组", "CoordinationConfTypeEnums_0", 1001L),
    DEPENDENC("dependenc", "依赖国家/地区", "CoordinationConfTypeEnums_1", 1002L),
    WORKPLACE("workplace", "工作地", "CoordinationConfTypeEnums_2", 1003L),
    ATTTAG("atttag", "考勤标签", "CoordinationConfTypeEnums_3", 1004L),
    WS("ws", "工作日程表", "CoordinationConfTypeEnums_4", 1005L),
    PERIOD("period", "考勤周期", "CoordinationConfTypeEnums_5", 1006L),
    CARD("card", "考勤卡号", "CoordinationConfTypeEnums_6", 1007L),
    MODE("mode", "考勤方式", "CoordinationConfTypeEnums_7", 1008L),
    TZ("tz", "时区", "CoordinationConfTypeEnums_8", 1009L),
    VP("vp", "休假方案", "CoordinationConfTypeEnums_9", 1010L),
    QT("qt", "定额方案", "CoordinationConfTypeEnums_10", 1011L),
    TP("tp", "出差方案", "CoordinationConfTypeEnums_11", 1012L),
    OTP("otp", "加班方案", "CoordinationConfTypeEnums_12", 1013L),
    EX("ex", "异常方案", "CoordinationConfTypeEnums_13", 1014L),
    AD("ad", "补签方案", "CoordinationConfTypeEnums_14", 1015L),
    IDP("idp", "增减方案", "CoordinationConfTypeEnums_15", 1016L),
    ATT("att", "考勤方案", "CoordinationConfTypeEnums_16", 1017L),
    SWSHIFT("swshift", "换班方案", "CoordinationConfTypeEnums_17", 1018L),
    FM("fm", "公式方案", "CoordinationConfTypeEnums_18", 1019L),
    QF("qf", "定额公式方案", "CoordinationConfTypeEnums_19", 1020L);

    private final String code;
    private final String name;
    private final String resourceId;
    private final Long sceneId;

    /**
     * Stores the raw Chinese name only as the default that getName passes to ResManager.
     */
    CoordinationConfTypeEnums(String code, String name, String resourceId, Long sceneId) {
        this.code = code;
        this.name = name;
        this.resourceId = resourceId;
        this.sceneId = sceneId;
    }

    public String getCode() {
        return code;
    }

    /**
     * Loads the localized text on each call, so it follows the current language; the stored name
     * is only the fallback.
     */
    public String getName() {
        return ResManager.loadKDString(name, resourceId, "wtc-wtp-business");
    }

    public Long getSceneId() {
        return sceneId;
    }

    /**
     * Scans the constants in order and matches codes exactly and case-sensitively. It returns null
     * for an unknown code, and also for null, since equals(null) is false.
     */
    public static CoordinationConfTypeEnums getEnumByCode(String code) {
        for (CoordinationConfTypeEnums typeEnums : values()) {
            if (typeEnums.code.equals(code)) {
                return typeEnums;
            }
        }
        return null;
    }

    /**
     * 类型对应的考勤档案字段
     */
    public static String getRightDependencyFieldStr(String code) {
        // For example, "dependenc" gives "dependency", while "ws" and any other code, including
        // null, are returned unchanged.
        return DEPENDENC.code.equals(code) ? "dependency" : code;
    }
}
