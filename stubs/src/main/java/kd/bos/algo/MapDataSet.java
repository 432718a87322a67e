// Stand-in for the host platform's DataSet implementation: rows held as maps, field names without case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MapDataSet implements DataSet {
    private final Iterator<Map<String, Object>> rows;

    public MapDataSet(List<Map<String, Object>> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        values.putAll(rows.next());
        return new Row() {
            @Override
            public Object get(String field) {
                return values.get(field);
            }

            @Override
            public Long getLong(String field) {
                Object value = values.get(field);
                return value == null ? null : new BigDecimal(value.toString()).longValue();
            }

            @Override
            public String getString(String field) {
                Object value = values.get(field);
                return value == null ? null : value.toString();
            }
        };
    }

    /**
     * This stub has nothing to release because the rows are already in memory, so close does
     * nothing; the platform's DataSet holds resources that close frees.
     */
    @Override
    public void close() {
    }
}
