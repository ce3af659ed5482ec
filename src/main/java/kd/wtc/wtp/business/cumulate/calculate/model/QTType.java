/*
 * Holds only a quota type id, set once in the constructor with no setter, and serves as one entry
 * in a deduction order.
 */
package kd.wtc.wtp.business.cumulate.calculate.model;

/**
 * 定额类型
 */
public class QTType {

    private long id;

    public QTType(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "QTType{id=" + id + "}";
    }
}
