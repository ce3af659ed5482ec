// Stand-in of the platform class: extension points; the project registers no customer plugin, so the proxies are
// empty unless a customer's plugins are set for the point.
package kd.wtc.wtbs.business.extplugin;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WTCPluginProxyFactory {
    private static final Map<String, List<?>> PLUGINS = new ConcurrentHashMap<>();

    /** Sets the plugins a customer registered for an extension point (an empty list for none). */
    public static void setPlugins(String extPointKey, List<?> plugins) {
        PLUGINS.put(extPointKey, plugins);
    }

    @SuppressWarnings("unchecked")
    public static <T> WTCPluginProxy<T> create(Class<T> type, String extPointKey) {
        return new WTCPluginProxy<>((List<T>) PLUGINS.getOrDefault(extPointKey, Collections.emptyList()));
    }
}
