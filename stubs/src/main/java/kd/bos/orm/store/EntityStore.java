// Stand-in for the host platform's data store: one thread-safe in-memory store per JVM, read and written by the service helpers.
package kd.bos.orm.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.entity.BillEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Rows are kept per table as maps: a reference holds the id of its target, an entry field holds a
 * list of entry maps. Reads hand out copies, so a returned object changes nothing until it is
 * saved. Whole rows carry each reference as an object of its target, loaded one level deep;
 * flat rows carry exactly the selected keys, a reference as its id. A select, filter or order on
 * "entry.field" gives one candidate row per entry.
 */
public final class EntityStore {
    private static final Map<String, LinkedHashMap<Long, Map<String, Object>>> TABLES = new HashMap<>();

    private EntityStore() {
    }

    /** Empties the store, for tests. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    private static LinkedHashMap<Long, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(EntitySchema.canonical(entity), key -> new LinkedHashMap<>());
    }

    // ---------------------------------------------------------------- writes

    /** Inserts or replaces the row by its id; an id of 0 gets a new one, written back to the object. */
    public static synchronized long save(String entity, DynamicObject object) {
        long id = object.getLong("id");
        if (id == 0L) {
            id = ORM.create().genLongId(entity);
            object.set("id", id);
        }
        String table = EntitySchema.canonical(entity);
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> value : object.values().entrySet()) {
            row.put(value.getKey(), stored(table, value.getKey(), value.getValue()));
        }
        row.put("id", id);
        put(table, id, row);
        return id;
    }

    /** Removes every row the filters match and returns how many. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        String table = EntitySchema.canonical(entity);
        List<Long> ids = new ArrayList<>();
        for (Match match : match(table, filters, Collections.emptyList())) {
            if (!ids.contains(idOf(match.row))) {
                ids.add(idOf(match.row));
            }
        }
        ids.forEach(id -> put(table, id, null));
        return ids.size();
    }

    private static void put(String table, long id, Map<String, Object> row) {
        Map<String, Object> previous = row == null ? table(table).remove(id) : table(table).put(id, row);
        TX.onWrite(() -> restore(table, id, previous));
    }

    private static synchronized void restore(String table, long id, Map<String, Object> previous) {
        if (previous == null) {
            table(table).remove(id);
        } else {
            table(table).put(id, previous);
        }
    }

    private static Object stored(String table, String field, Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Collection) {
            List<Map<String, Object>> entries = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                Map<String, Object> source = item instanceof DynamicObject ? ((DynamicObject) item).values() : castMap(item);
                Map<String, Object> entry = new LinkedHashMap<>();
                source.forEach((key, entryValue) -> entry.put(key, stored(null, key, entryValue)));
                if (!(entry.get("id") instanceof Number) || ((Number) entry.get("id")).longValue() == 0L) {
                    entry.put("id", ORM.create().genLongId(table + "." + field));
                    if (item instanceof DynamicObject) {
                        ((DynamicObject) item).set("id", entry.get("id"));
                    }
                }
                entries.add(entry);
            }
            return entries;
        }
        if (value instanceof Number && ("id".equals(field) || EntitySchema.referenceTarget(table, field) != null)) {
            return ((Number) value).longValue();
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object item) {
        return (Map<String, Object>) item;
    }

    // ---------------------------------------------------------------- reads

    public static synchronized boolean exists(String entity, Object id) {
        return id instanceof Number && table(entity).containsKey(((Number) id).longValue());
    }

    /** The number of rows the filters match. */
    public static synchronized int count(String entity, QFilter[] filters) {
        Set<Map<String, Object>> rows = Collections.newSetFromMap(new IdentityHashMap<>());
        match(EntitySchema.canonical(entity), filters, Collections.emptyList()).forEach(match -> rows.add(match.row));
        return rows.size();
    }

    /** Every row of a table as a copy of its stored values, for the SQL stand-in. */
    public static synchronized List<Map<String, Object>> rows(String entity) {
        List<Map<String, Object>> rows = new ArrayList<>();
        table(entity).values().forEach(row -> rows.add(new LinkedHashMap<>(row)));
        return rows;
    }

    /** A referenced row loaded one level deep, or an object holding only the id when it is absent. */
    public static synchronized DynamicObject reference(String entity, Object id) {
        Map<String, Object> row = id instanceof Number ? table(entity).get(((Number) id).longValue()) : null;
        if (row == null) {
            return new DynamicObject(new BillEntityType(entity), id);
        }
        DynamicObject object = new DynamicObject(new BillEntityType(entity));
        row.forEach((key, value) -> object.values().put(key, copy(key, value, null)));
        return object;
    }

    /** Whole rows: every field, references as objects of their targets. */
    public static synchronized List<DynamicObject> queryWhole(String entity, QFilter[] filters, String orderBys, int top) {
        String table = EntitySchema.canonical(entity);
        List<String[]> orders = orders(orderBys);
        Map<Map<String, Object>, List<Match>> byRow = new IdentityHashMap<>();
        List<Match> firsts = new ArrayList<>();
        for (Match match : match(table, filters, Collections.emptyList())) {
            if (!byRow.containsKey(match.row)) {
                byRow.put(match.row, new ArrayList<>());
                firsts.add(match);
            }
            byRow.get(match.row).add(match);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Match first : limit(sort(firsts, orders), top)) {
            result.add(whole(entity, table, first.row, byRow.get(first.row)));
        }
        return result;
    }

    /** Flat rows: exactly the selected keys; a reference gives its id, a path "a.b" the value it leads to. */
    public static synchronized List<DynamicObject> queryFlat(String entity, String select, QFilter[] filters, String orderBys, int top) {
        String table = EntitySchema.canonical(entity);
        List<String> keys = new ArrayList<>();
        for (String key : select == null ? new String[0] : select.split(",")) {
            if (!key.trim().isEmpty()) {
                keys.add(key.trim());
            }
        }
        List<String[]> orders = orders(orderBys);
        List<String> paths = new ArrayList<>(keys);
        orders.forEach(order -> paths.add(order[0]));
        List<DynamicObject> result = new ArrayList<>();
        for (Match match : limit(sort(match(table, filters, paths), orders), top)) {
            DynamicObject object = new DynamicObject(new BillEntityType(entity));
            for (String key : keys) {
                Object value = match.resolver.apply(key);
                object.values().put(key, value instanceof Map ? ((Map<?, ?>) value).get("id") : copy(key, value, null));
            }
            result.add(object);
        }
        return result;
    }

    private static DynamicObject whole(String entity, String table, Map<String, Object> row, List<Match> matches) {
        DynamicObject object = new DynamicObject(new BillEntityType(entity));
        for (Map.Entry<String, Object> field : row.entrySet()) {
            Object value = field.getValue();
            String target = EntitySchema.referenceTarget(table, field.getKey());
            if (value instanceof List) {
                Set<Object> kept = null;
                for (Match match : matches) {
                    if (match.entries.containsKey(field.getKey())) {
                        kept = kept == null ? Collections.newSetFromMap(new IdentityHashMap<>()) : kept;
                        kept.add(match.entries.get(field.getKey()));
                    }
                }
                object.values().put(field.getKey(), copy(field.getKey(), value, kept));
            } else if (target != null && value != null) {
                object.values().put(field.getKey(), reference(target, value));
            } else {
                object.values().put(field.getKey(), copy(field.getKey(), value, null));
            }
        }
        return object;
    }

    /** A copy of a stored value; an entry list becomes a collection of entry objects, kept ones only. */
    private static Object copy(String field, Object value, Set<Object> keptEntries) {
        if (value instanceof List) {
            DynamicObjectCollection entries = new DynamicObjectCollection();
            for (Object entry : (List<?>) value) {
                if (keptEntries == null || keptEntries.contains(entry)) {
                    DynamicObject object = new DynamicObject(new DynamicObjectType(field));
                    castMap(entry).forEach((key, entryValue) -> object.values().put(key, copy(key, entryValue, null)));
                    entries.add(object);
                }
            }
            return entries;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    // ---------------------------------------------------------------- matching

    private static final class Match {
        private final Map<String, Object> row;
        private final Map<String, Map<String, Object>> entries;
        private final Function<String, Object> resolver;

        private Match(String table, Map<String, Object> row, Map<String, Map<String, Object>> entries) {
            this.row = row;
            this.entries = entries;
            this.resolver = path -> resolve(table, row, entries, path);
        }
    }

    /** Every row, or one candidate per entry of the entry fields that the filters or paths name, that the filters match. */
    private static List<Match> match(String table, QFilter[] filters, List<String> paths) {
        List<QFilter> conditions = new ArrayList<>();
        List<String> named = new ArrayList<>(paths);
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                conditions.add(filter);
                named.addAll(filter.properties());
            }
        }
        List<Match> matches = new ArrayList<>();
        for (Map<String, Object> row : table(table).values()) {
            List<String> entryFields = new ArrayList<>();
            for (String path : named) {
                String head = path.split("\\.")[0].trim();
                if (row.get(head) instanceof List && !entryFields.contains(head)) {
                    entryFields.add(head);
                }
            }
            for (Map<String, Map<String, Object>> entries : combinations(row, entryFields)) {
                Match match = new Match(table, row, entries);
                if (conditions.stream().allMatch(condition -> condition.test(match.resolver))) {
                    matches.add(match);
                }
            }
        }
        return matches;
    }

    private static List<Map<String, Map<String, Object>>> combinations(Map<String, Object> row, List<String> entryFields) {
        List<Map<String, Map<String, Object>>> combinations = new ArrayList<>();
        combinations.add(new HashMap<>());
        for (String field : entryFields) {
            List<Map<String, Map<String, Object>>> next = new ArrayList<>();
            for (Map<String, Map<String, Object>> combination : combinations) {
                List<?> entries = (List<?>) row.get(field);
                for (Object entry : entries.isEmpty() ? Collections.singletonList(null) : entries) {
                    Map<String, Map<String, Object>> extended = new HashMap<>(combination);
                    extended.put(field, entry == null ? null : castMap(entry));
                    next.add(extended);
                }
            }
            combinations = next;
        }
        return combinations;
    }

    /** The value a path leads to from a row, following references through the store. */
    private static Object resolve(String table, Map<String, Object> row, Map<String, Map<String, Object>> entries, String path) {
        String[] segments = path.trim().split("\\.");
        Map<String, Object> current = row;
        String entity = table;
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i].trim();
            boolean last = i == segments.length - 1;
            if (i == 0 && entries.containsKey(segment)) {
                current = entries.get(segment);
                entity = null;
                if (last) {
                    return current;
                }
                continue;
            }
            if (current == null) {
                return null;
            }
            Object value = current.get(segment);
            if (value == null && segment.endsWith("_id")) {
                value = current.get(segment.substring(0, segment.length() - 3));
            }
            if (last || value == null) {
                return value;
            }
            if (value instanceof List) {
                List<?> list = (List<?>) value;
                current = list.isEmpty() ? null : castMap(list.get(0));
                entity = null;
                continue;
            }
            if ("id".equals(segments[i + 1].trim()) && i + 1 == segments.length - 1) {
                return value;
            }
            String target = EntitySchema.referenceTarget(entity, segment);
            if (target == null || !(value instanceof Number)) {
                return null;
            }
            current = table(target).get(((Number) value).longValue());
            entity = target;
        }
        return current;
    }

    private static List<String[]> orders(String orderBys) {
        List<String[]> orders = new ArrayList<>();
        if (orderBys == null) {
            return orders;
        }
        for (String part : orderBys.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                orders.add(new String[]{words[0], words.length > 1 ? words[1].toLowerCase() : "asc"});
            }
        }
        return orders;
    }

    private static List<Match> sort(List<Match> matches, List<String[]> orders) {
        Comparator<Match> comparator = (a, b) -> 0;
        for (String[] order : orders) {
            Comparator<Match> byField = (a, b) -> LooseValues.compare(a.resolver.apply(order[0]), b.resolver.apply(order[0]));
            comparator = comparator.thenComparing("desc".equals(order[1]) ? byField.reversed() : byField);
        }
        List<Match> sorted = new ArrayList<>(matches);
        sorted.sort(comparator);
        return sorted;
    }

    private static List<Match> limit(List<Match> matches, int top) {
        return top > 0 && matches.size() > top ? matches.subList(0, top) : matches;
    }

    private static long idOf(Map<String, Object> row) {
        return ((Number) row.get("id")).longValue();
    }
}
