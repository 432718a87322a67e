// Stand-in for the host platform's kd.bos.orm.query.QFilter: a condition on a field path, chained with and/or.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.orm.store.LooseValues;

/**
 * One condition "property op value". and() and or() append to this filter itself and return it,
 * and a chain is read from left to right: a.or(b).and(c) is (a or b) and c.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> chain = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        chain.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        chain.add(new Object[]{"or", filter});
        return this;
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

    /** Every property this filter and its chain read. */
    public List<String> properties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        for (Object[] link : chain) {
            properties.addAll(((QFilter) link[1]).properties());
        }
        return properties;
    }

    /** Evaluates the chain against a row, reading each property through the resolver. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = matches(resolver.apply(property));
        for (Object[] link : chain) {
            boolean next = ((QFilter) link[1]).test(resolver);
            result = "and".equals(link[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matches(Object actual) {
        // Only comparisons, in and not in are evaluated here, and any other operator throws,
        // unlike the platform's QFilter, which also accepts operators such as like and is null.
        switch (cp) {
            case "=":
                return LooseValues.equal(actual, value);
            case "!=":
            case "<>":
                return !LooseValues.equal(actual, value);
            case ">":
                return actual != null && LooseValues.compare(actual, value) > 0;
            case ">=":
                return actual != null && LooseValues.compare(actual, value) >= 0;
            case "<":
                return actual != null && LooseValues.compare(actual, value) < 0;
            case "<=":
                return actual != null && LooseValues.compare(actual, value) <= 0;
            case "in":
                return values().stream().anyMatch(item -> LooseValues.equal(actual, item));
            case "not in":
                return values().stream().noneMatch(item -> LooseValues.equal(actual, item));
            default:
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            return items;
        }
        return Arrays.asList(value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] link : chain) {
            text.append(' ').append(link[0]).append(" (").append(link[1]).append(')');
        }
        return text.toString();
    }
}
