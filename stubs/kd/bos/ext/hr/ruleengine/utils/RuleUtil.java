// Stand-in of the platform class: brings stored rule JSON to the newest layout; the stand-in's layout is
// the newest one, so the text is returned as it is.
package kd.bos.ext.hr.ruleengine.utils;

public class RuleUtil {
    public static String getNewestConditionValue(String conditions) {
        return conditions;
    }

    public static String getNewestResultValue(String results) {
        return results;
    }
}
