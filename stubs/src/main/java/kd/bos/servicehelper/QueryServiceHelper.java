// Stand-in for the host platform's kd.bos.servicehelper.QueryServiceHelper: flat queries on the stand-in store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(EntityStore.queryFlat(entityName, selectFields, filters, orderBys, top));
        return collection;
    }
}
