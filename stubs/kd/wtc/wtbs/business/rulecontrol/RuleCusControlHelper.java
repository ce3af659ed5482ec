// Stand-in of the platform class: puts the display texts of stored rule JSON into the current language;
// the stand-in stores them in the current language, so the text is returned as it is.
package kd.wtc.wtbs.business.rulecontrol;

public class RuleCusControlHelper {
    public static String convertDisplayData2Locale(String conditions) {
        return conditions;
    }

    public static String convertRuleResult2Locale(String results) {
        return results;
    }
}
