/*
 * A pair whose value can be replaced, used for date ranges that grow while neighbouring ranges are
 * merged. Equality is identity, so removing one tuple from a list never removes an equal-looking
 * other one.
 */
package kd.wtc.wtp.common.constants;

import java.io.Serializable;

/**
 * 可变二元组
 */
public class MuTableTuple<K, V> implements Serializable {

    private final K key;

    private V value;

    public MuTableTuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
