// Stand-in of the platform class: extension points; no customer plugin is registered, so the proxies are empty.
package kd.wtc.wtbs.business.extplugin;

import java.util.Collections;

public class WTCPluginProxyFactory {
    public static <T> WTCPluginProxy<T> create(Class<T> type, String extPointKey) {
        return new WTCPluginProxy<>(Collections.emptyList());
    }
}
