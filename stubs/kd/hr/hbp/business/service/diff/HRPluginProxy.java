// Stand-in of the platform class: the customer plugins of an extension point.
package kd.hr.hbp.business.service.diff;

import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private final List<T> plugins;

    public HRPluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    /** The result of the last registered plugin; null when none is registered. */
    public <R> R callReplace(Function<T, R> function) {
        R result = null;
        for (T plugin : plugins) {
            result = function.apply(plugin);
        }
        return result;
    }
}
