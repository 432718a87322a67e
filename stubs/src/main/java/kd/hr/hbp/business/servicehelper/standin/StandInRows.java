// Stand-in for the host platform's service internals: turns whole rows of the stand-in store into plain maps for service answers.
package kd.hr.hbp.business.servicehelper.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/** Small helpers shared by the stand-in services. */
public final class StandInRows {

    private StandInRows() {
    }

    /** Every field of a row: a reference as its id, an entry collection as a list of such maps. */
    public static Map<String, Object> flat(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>();
        row.values().forEach((key, value) -> map.put(key, flatValue(value)));
        return map;
    }

    public static List<Map<String, Object>> flat(DynamicObject[] rows) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (DynamicObject row : rows) {
            maps.add(flat(row));
        }
        return maps;
    }

    private static Object flatValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Collection) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                items.add(item instanceof DynamicObject ? flat((DynamicObject) item) : item);
            }
            return items;
        }
        return value;
    }

    /** Filters of a row belonging to one employee with a date field in [start, end]; a null bound is open. */
    public static QFilter[] employeeInRange(Object employeeId, String dateField, Date start, Date end) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("employee", "=", employeeId));
        if (start != null) {
            filters.add(new QFilter(dateField, ">=", start));
        }
        if (end != null) {
            filters.add(new QFilter(dateField, "<=", end));
        }
        return filters.toArray(new QFilter[0]);
    }

    /** Throws when a required id argument is null. */
    public static void requireId(Object id, String name) {
        if (id == null) {
            throw new KDBizException(name + " must not be null");
        }
    }
}
