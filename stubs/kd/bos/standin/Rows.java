// Stand-in for the host platform: DataSet rows over a map of column values (query fields, or lower-case SQL columns).
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.Row;

public class Rows implements Row {
    private final Map<String, Object> values;

    public Rows(Map<String, Object> values) {
        this.values = values;
    }

    /** The column values by name, in the query's order. */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public Object get(String field) {
        String key = values.containsKey(field) ? field : field.toLowerCase();
        if (!values.containsKey(key)) {
            throw new IllegalArgumentException("No column " + field);
        }
        return values.get(key);
    }

    @Override
    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    @Override
    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    @Override
    public Boolean getBoolean(String field) {
        Object value = get(field);
        String text = value == null ? null : value.toString().trim();
        return value instanceof Boolean ? (Boolean) value : "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    @Override
    public Date getDate(String field) {
        return (Date) get(field);
    }
}
