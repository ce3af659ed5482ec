// Stand-in of the platform class: extension points of the HR apps; no customer plugin is registered.
package kd.hr.hbp.business.service.diff;

import java.util.Collections;

public class HRPlugInProxyFactory {
    public static <T> HRPluginProxy<T> create(Object defaultPlugin, Class<T> type, String extPointKey, Object filter) {
        return new HRPluginProxy<>(Collections.emptyList());
    }
}
