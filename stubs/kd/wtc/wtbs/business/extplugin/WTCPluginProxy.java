// Stand-in of the platform class: the customer plugins registered for an extension point (none here).
package kd.wtc.wtbs.business.extplugin;

import java.util.List;
import java.util.function.Consumer;

public class WTCPluginProxy<T> {
    private final List<T> plugins;

    public WTCPluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public boolean hasPlugin() {
        return !plugins.isEmpty();
    }

    /** Runs the consumer on each registered plugin in place of the standard logic. */
    public void invokeReplace(Consumer<T> consumer) {
        plugins.forEach(consumer);
    }
}
