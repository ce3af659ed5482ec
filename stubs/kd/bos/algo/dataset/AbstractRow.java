// Stand-in of the platform class: a row of a data set, its values by column name (any case).
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row {
    private final Map<String, Object> values = new LinkedHashMap<>();

    protected AbstractRow(Map<String, Object> values) {
        values.forEach((name, value) -> this.values.put(name.toLowerCase(), value));
    }

    /** The row's fields, from the columns it holds. */
    public RowMeta getRowMeta() {
        return new RowMeta(values.keySet().stream().map(Field::new).toArray(Field[]::new));
    }

    public Object get(String name) {
        return values.get(name.toLowerCase());
    }

    @Override
    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : new BigDecimal(v.toString()).longValue();
    }

    @Override
    public Integer getInteger(String name) {
        Object v = get(name);
        return v == null ? null : new BigDecimal(v.toString()).intValue();
    }

    @Override
    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    @Override
    public Date getDate(String name) {
        return (Date) get(name);
    }

    @Override
    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : new BigDecimal(v.toString());
    }

    @Override
    public Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }
}
