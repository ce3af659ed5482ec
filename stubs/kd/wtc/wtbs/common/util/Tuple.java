// Stand-in of the platform class: an immutable pair.
package kd.wtc.wtbs.common.util;

public class Tuple<K, V> implements java.io.Serializable {
    private final K key;
    private final V value;

    public Tuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
