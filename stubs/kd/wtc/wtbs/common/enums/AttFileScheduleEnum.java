// Stand-in of the platform enum: the schedule pages of an attendance file. Time-history pages
// (card, work schedule, period, time zone) hold dated versions (bsed..bsled); the others assign a
// plan from startdate to enddate.
package kd.wtc.wtbs.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum AttFileScheduleEnum {
    CARD("card", "wtp_cardschedule", null, true, "考勤卡"),
    WS("ws", "wtp_wsschedule", "wtbd_workschedule", true, "工作制"),
    PERIOD("period", "wtp_periodschedule", "wtp_attperiod", true, "考勤期间"),
    TZ("tz", "wtp_tzschedule", "inte_timezone", true, "时区"),
    VP("vp", "wtp_vpschedule", "wtp_vacationplan", false, "休假方案"),
    TP("tp", "wtp_tpschedule", "wtp_taplan", false, "出差方案"),
    OTP("otp", "wtp_otpschedule", "wtp_otplan", false, "加班方案"),
    EX("ex", "wtp_exschedule", "wtp_exscheme", false, "异常方案"),
    AD("ad", "wtp_adschedule", "wtp_suppleplan", false, "补签方案"),
    IDP("idp", "wtp_idpschedule", "wtp_incdecplan", false, "增减方案"),
    ATT("att", "wtp_attschedule", "wtp_attendplan", false, "考勤方案"),
    QT("qt", "wtp_qtschedule", "wtp_qtscheme", false, "定额方案"),
    FM("fm", "wtp_fmschedule", "wtp_formulaplan", false, "公式方案"),
    QF("qf", "wtp_qfschedule", "wtp_qtformulaplan", false, "定额公式方案"),
    SWSHIFT("swshift", "wtp_swshiftschedule", "wtp_swshiftplan", false, "调班方案");

    private final String key;
    private final String pageId;
    private final String planKey;
    private final boolean timeHis;
    private final String scheduleName;

    AttFileScheduleEnum(String key, String pageId, String planKey, boolean timeHis, String scheduleName) {
        this.key = key;
        this.pageId = pageId;
        this.planKey = planKey;
        this.timeHis = timeHis;
        this.scheduleName = scheduleName;
    }

    public String getKey() {
        return key;
    }

    public String getPageId() {
        return pageId;
    }

    public String getPlanKey() {
        return planKey;
    }

    public boolean isTimeHis() {
        return timeHis;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public static AttFileScheduleEnum getAttFileScheduleEnumByPageId(String pageId) {
        return Arrays.stream(values()).filter(e -> e.pageId.equals(pageId)).findFirst().orElse(null);
    }

    public static AttFileScheduleEnum getAttFileScheduleEnumByKey(String key) {
        return Arrays.stream(values()).filter(e -> e.key.equals(key)).findFirst().orElse(null);
    }

    public static List<String> getAllPageId() {
        return Arrays.stream(values()).map(AttFileScheduleEnum::getPageId).collect(Collectors.toList());
    }

    public static List<String> getPageIds(boolean timeHis) {
        return Arrays.stream(values()).filter(e -> e.timeHis == timeHis).map(AttFileScheduleEnum::getPageId)
            .collect(Collectors.toList());
    }

    public static boolean getIsTimeHisByPageId(String pageId) {
        AttFileScheduleEnum scheduleEnum = getAttFileScheduleEnumByPageId(pageId);
        return scheduleEnum != null && scheduleEnum.timeHis;
    }

    /** The start (or end) date field of a schedule page: bsed/bsled on time-history pages, else startdate/enddate. */
    public static String getDateStrByPageId(boolean start, String pageId) {
        if (getIsTimeHisByPageId(pageId)) {
            return start ? "bsed" : "bsled";
        }
        return start ? "startdate" : "enddate";
    }
}
