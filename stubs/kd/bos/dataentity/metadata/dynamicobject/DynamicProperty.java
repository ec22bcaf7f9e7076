// Stand-in for the host platform: a simple field of an entity type (text, number, boolean, date).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final Object defaultValue;

    public DynamicProperty(String name, String kind, String defaultText) {
        this.name = name;
        this.kind = kind;
        this.defaultValue = convert(defaultText == null ? defaultOf(kind) : defaultText);
    }

    private static Object defaultOf(String kind) {
        switch (kind) {
            case "text":
                return "";
            case "int":
            case "long":
            case "decimal":
                return "0";
            case "bool":
                return "false";
            default:
                return null;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /** The value as this field stores it. */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Enum || value instanceof Character || value instanceof kd.bos.dataentity.entity.LocaleString) {
            value = value.toString();
        }
        switch (kind) {
            case "text":
                return value.toString();
            case "id":
                return kd.bos.standin.Host.normalizeId(value);
            case "int":
                // A boolean becomes 1 or 0; other values are truncated to int through BigDecimal,
                // so "2.9" gives 2.
                return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : toDecimal(value).intValue();
            case "long":
                return toDecimal(value).longValue();
            case "decimal":
                return toDecimal(value);
            case "bool":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            case "date":
                return value instanceof String ? parseDate((String) value) : value;
            default:
                return value;
        }
    }

    static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    static java.util.Date parseDate(String text) {
        if (text.isEmpty()) {
            return null;
        }
        try {
            // Texts longer than ten characters are parsed with a time of day after a 'T' separator
            // is replaced by a space; shorter texts are parsed as a date only.
            String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
            return new java.text.SimpleDateFormat(pattern).parse(text.replace('T', ' '));
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
