// Stand-in of the platform class: beans, one instance per class; a bean name is a class name.
package kd.wtc.wtbs.common.helper;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WTCAppContextHelper {
    private static final Map<Class<?>, Object> BEANS = new ConcurrentHashMap<>();

    public static <T> T getBean(Class<T> type) {
        return type.cast(BEANS.computeIfAbsent(type, WTCAppContextHelper::instantiate));
    }

    public static <T> T getBean(String name, Class<T> type) {
        try {
            return getBean(Class.forName(name).asSubclass(type));
        } catch (ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    private static Object instantiate(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no bean for " + type.getName(), e);
        }
    }

    private static final WTCParams PARAMS = new WTCParams();

    /** The application parameters, with project-level values taking precedence. */
    public static WTCParams getWTCParamWithProjectCompat() {
        return PARAMS;
    }

    /** The project-level parameters. */
    public static WTCParams getProjectParams() {
        return PARAMS;
    }

    /** The application parameters, with system-level values as the compatible default. */
    public static WTCParams getWTCParamWithSystemCompat() {
        return PARAMS;
    }
}
