// Stand-in for the host platform: DataSet rows over a map of column values.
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

    @Override
    public Object get(String field) {
        if (!values.containsKey(field)) {
            throw new IllegalArgumentException("No column " + field);
        }
        return values.get(field);
    }

    @Override
    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    @Override
    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    @Override
    public Boolean getBoolean(String field) {
        Object value = get(field);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    @Override
    public Date getDate(String field) {
        return (Date) get(field);
    }
}
