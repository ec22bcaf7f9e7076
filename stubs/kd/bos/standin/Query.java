// Stand-in for the host platform: filters, selects and sorts the stored records (dotted paths through references and entries).
package kd.bos.standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** Full records of the entity that match all filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<Binding> found = new ArrayList<>();
        for (DynamicObject obj : Host.all(entity)) {
            Binding binding = new Binding(obj, new HashMap<>());
            if (binding.matches(filters)) {
                found.add(binding);
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Binding binding : sortAndLimit(found, orderBy, top)) {
            result.add(binding.obj);
        }
        return result;
    }

    /** Flat rows keyed by the select tokens (or their aliases); entry fields give one row per entry row. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = Host.type(entity);
        Map<String, String> columns = new LinkedHashMap<>();
        for (String token : select.split(",")) {
            String[] parts = token.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                columns.put(parts[parts.length - 1], parts[0]);
            }
        }
        List<String> entries = new ArrayList<>();
        for (String path : columns.values()) {
            String prefix = "";
            DynamicObjectType owner = type;
            for (String part : path.split("\\.")) {
                DynamicProperty p = owner.getProperty(part);
                if (!(p instanceof EntryProp)) {
                    break;
                }
                prefix += (prefix.isEmpty() ? "" : ".") + part;
                if (!entries.contains(prefix)) {
                    entries.add(prefix);
                }
                owner = ((EntryProp) p).getItemType();
            }
        }
        List<Binding> found = new ArrayList<>();
        for (DynamicObject obj : Host.all(entity)) {
            for (Binding binding : fanOut(new Binding(obj, new HashMap<>()), entries, 0)) {
                if (binding.matches(filters)) {
                    found.add(binding);
                }
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String column : columns.keySet()) {
            rowType.addProperty(new DynamicProperty(column, "any", null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Binding binding : sortAndLimit(found, orderBy, top)) {
            DynamicObject row = rows.addNew();
            columns.forEach((column, path) -> row.set(column, first(binding.resolve(path))));
        }
        return rows;
    }

    private static List<Binding> fanOut(Binding binding, List<String> entries, int index) {
        List<Binding> result = new ArrayList<>();
        if (index == entries.size()) {
            result.add(binding);
            return result;
        }
        String entry = entries.get(index);
        int dot = entry.lastIndexOf('.');
        DynamicObject owner = dot < 0 ? binding.obj : binding.ctx.get(entry.substring(0, dot));
        DynamicObjectCollection rows = owner == null ? new DynamicObjectCollection() : owner.getDynamicObjectCollection(entry.substring(dot + 1));
        if (rows.isEmpty()) {
            result.addAll(fanOut(binding, entries, index + 1));
        }
        for (DynamicObject row : rows) {
            Map<String, DynamicObject> ctx = new HashMap<>(binding.ctx);
            ctx.put(entry, row);
            result.addAll(fanOut(new Binding(binding.obj, ctx), entries, index + 1));
        }
        return result;
    }

    private static List<Binding> sortAndLimit(List<Binding> found, String orderBy, int top) {
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Binding> order = null;
            for (String key : orderBy.split(",")) {
                String[] parts = key.trim().split("\\s+");
                Comparator<Binding> next = Comparator.comparing(b -> first(b.resolve(parts[0])), Query::compare);
                if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                    next = next.reversed();
                }
                order = order == null ? next : order.thenComparing(next);
            }
            found.sort(order);
        }
        return top > 0 && found.size() > top ? found.subList(0, top) : found;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** A record with the entry rows that a query row stands on. */
    private static final class Binding {
        final DynamicObject obj;
        final Map<String, DynamicObject> ctx;

        Binding(DynamicObject obj, Map<String, DynamicObject> ctx) {
            this.obj = obj;
            this.ctx = ctx;
        }

        List<Object> resolve(String path) {
            List<Object> out = new ArrayList<>();
            Query.resolve(obj, path, "", ctx, out);
            return out;
        }

        boolean matches(QFilter[] filters) {
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter != null && !matches(filter)) {
                        return false;
                    }
                }
            }
            return true;
        }

        boolean matches(QFilter filter) {
            boolean result;
            if (filter.getProperty() == null) {
                result = "true".equals(filter.getCP());
            } else {
                result = false;
                for (Object value : resolve(filter.getProperty())) {
                    result |= test(value, filter.getCP(), filter.getValue());
                }
            }
            for (Object[] nest : filter.getNests()) {
                result = "and".equals(nest[0]) ? result && matches((QFilter) nest[1]) : result || matches((QFilter) nest[1]);
            }
            return result;
        }
    }

    static void resolve(DynamicObject obj, String path, String prefix, Map<String, DynamicObject> ctx, List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        DynamicObjectType type = obj.getDynamicObjectType();
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        DynamicProperty p = type.getProperty(path) != null ? type.getProperty(path) : type.getProperty(head);
        if (p == null && head.endsWith("_id")) {
            p = type.getProperty(head.substring(0, head.length() - 3));
            rest = null;
        }
        if (p == null) {
            throw new IllegalArgumentException("No property " + path + " on " + type.getName());
        }
        if (p.getName().equals(path) && !(p instanceof EntryProp || p instanceof MulBasedataProp || p instanceof BasedataProp)) {
            out.add(obj.rawValue(path));
        } else if (p instanceof BasedataProp) {
            if (rest == null || "id".equals(rest)) {
                // An empty reference reads as id 0, as the host's reference column does.
                Object id = obj.rawValue(p.getName());
                out.add(id == null ? 0L : id);
            } else {
                resolve(obj.getDynamicObject(p.getName()), rest, prefix + p.getName() + ".", ctx, out);
            }
        } else if (p instanceof EntryProp || p instanceof MulBasedataProp) {
            String key = prefix + p.getName();
            List<DynamicObject> rows = ctx.containsKey(key) ? List.of(ctx.get(key)) : obj.getDynamicObjectCollection(p.getName());
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                if (p instanceof MulBasedataProp) {
                    if (rest == null || "id".equals(rest) || "fbasedataid".equals(rest) || "fbasedataid.id".equals(rest)) {
                        out.add(row.rawValue("fbasedataid"));
                    } else {
                        resolve(row.getDynamicObject("fbasedataid"), rest.replaceFirst("^fbasedataid\\.", ""), key + ".", ctx, out);
                    }
                } else if (rest == null) {
                    out.add(row.getPkValue());
                } else {
                    resolve(row, rest, key + ".", ctx, out);
                }
            }
        } else {
            out.add(obj.rawValue(p.getName()));
        }
    }

    static boolean test(Object value, String cp, Object expected) {
        switch (cp) {
            case "=":
                return same(value, expected);
            case "!=":
                return !same(value, expected);
            case "in":
                return in(value, expected);
            case "not in":
                return !in(value, expected);
            // Only "=", "!=", "in" and "not in" are supported; any other comparison, such as ">",
            // "<" or "like", throws here, unlike the host's QFilter, which accepts them.
            default:
                throw new IllegalArgumentException("Unknown operator " + cp);
        }
    }

    private static boolean in(Object value, Object expected) {
        List<Object> items = new ArrayList<>();
        if (expected instanceof Collection) {
            items.addAll((Collection<?>) expected);
        } else if (expected != null && expected.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(expected); i++) {
                items.add(Array.get(expected, i));
            }
        } else {
            items.add(expected);
        }
        for (Object item : items) {
            if (same(value, item)) {
                return true;
            }
        }
        return false;
    }

    /** Values compare as numbers when both are numeric, booleans match "1"/"0", and an empty value matches 0 or "". */
    static boolean same(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x == null || y == null) {
            Object other = x == null ? y : x;
            return other == null || "".equals(other) || BigDecimal.ZERO.compareTo(other instanceof BigDecimal ? (BigDecimal) other : BigDecimal.ONE) == 0;
        }
        if (x instanceof Boolean || y instanceof Boolean) {
            return asBoolean(x) == asBoolean(y);
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y) == 0;
        }
        return x.toString().equals(y.toString());
    }

    private static boolean asBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equals(value.toString());
    }

    private static Object norm(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value instanceof Boolean || value instanceof Date) {
            return value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString();
        return text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : text;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x.getClass() != y.getClass()) {
            return x.toString().compareTo(y.toString());
        }
        return ((Comparable) x).compareTo(y);
    }
}
