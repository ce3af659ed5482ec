// Stand-in of the platform's application/project parameters: the system property of the key; an unset or
// unreadable key gives the default.
package kd.wtc.wtbs.common.helper;

public class WTCParams {
    public int getIntValue(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }
}
