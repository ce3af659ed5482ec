// Stand-in of the platform class: string helpers (a repackaged copy of a commons helper).
package kd.wtc.wtbs.common.util.third.util;

import java.util.Collection;
import java.util.stream.Collectors;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String join(Collection<?> items, String separator) {
        return items == null ? null : items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
