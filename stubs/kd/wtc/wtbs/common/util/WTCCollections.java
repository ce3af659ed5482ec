// Stand-in of the platform class: collection checks.
package kd.wtc.wtbs.common.util;

import java.util.Collection;

public class WTCCollections {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isEmpty(java.util.Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(java.util.Map<?, ?> map) {
        return !isEmpty(map);
    }

    public static <K, V> java.util.Map<K, V> modifiableEmptyMap() {
        return new java.util.HashMap<>(16);
    }

    public static <T> java.util.Set<T> modifiableEmptySet() {
        return new java.util.HashSet<>(16);
    }

    public static <T> java.util.List<T> modifiableEmptyList() {
        return new java.util.ArrayList<>(16);
    }

    @SafeVarargs
    public static <T> java.util.List<T> modifiableList(T... elements) {
        return new java.util.ArrayList<>(java.util.Arrays.asList(elements));
    }
}
