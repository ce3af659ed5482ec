// Stand-in of the platform class: collection checks (a repackaged copy of a commons helper).
package kd.wtc.wtbs.common.util.third.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
