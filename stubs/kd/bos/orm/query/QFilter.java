// Stand-in for the host platform: a filter condition, with and/or nests evaluated left to right; and/or change it in place.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** A constant expression such as "1=1". */
    public static QFilter of(String expression) {
        String[] sides = expression.split("=");
        return new QFilter(null, sides[0].trim().equals(sides[1].trim()) ? "true" : "false", null);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        return nest("and", filter);
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return nest("or", filter);
    }

    /** A null filter adds no condition. */
    private QFilter nest(String join, QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {join, filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** [["and"|"or", QFilter]...] in the order they were added. */
    public List<Object[]> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property == null ? cp : property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
