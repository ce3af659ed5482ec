// Stand-in of the platform class: list factories.
package kd.wtc.wtbs.common.util.third.collect;

import java.util.ArrayList;
import java.util.Arrays;

public class Lists {
    @SafeVarargs
    public static <E> ArrayList<E> newArrayList(E... elements) {
        return new ArrayList<>(Arrays.asList(elements));
    }

    public static <E> ArrayList<E> newArrayListWithExpectedSize(int size) {
        return new ArrayList<>(size);
    }

    public static <E> ArrayList<E> newArrayListWithCapacity(int size) {
        return new ArrayList<>(size);
    }

    public static <E> java.util.List<java.util.List<E>> partition(java.util.List<E> list, int size) {
        return com.google.common.collect.Lists.partition(list, size);
    }
}
