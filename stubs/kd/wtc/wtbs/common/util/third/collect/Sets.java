// Stand-in of the platform class: set factories.
package kd.wtc.wtbs.common.util.third.collect;

import java.util.HashSet;

public class Sets {
    public static <E> HashSet<E> newHashSetWithExpectedSize(int size) {
        return new HashSet<>(Math.max(16, size * 4 / 3 + 1));
    }

    @SafeVarargs
    public static <E> HashSet<E> newHashSet(E... elements) {
        return new HashSet<>(java.util.Arrays.asList(elements));
    }
}
