// Stand-in for the host platform's kd.hr.hbp.business.servicehelper.HRBaseServiceHelper: reads and writes one entity of the stand-in store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

/**
 * query, queryOne, loadSingle and loadDynamicObject(Array) give whole rows, with each reference
 * as an object of its target; the queryOriginal variants and queryDataSet give flat rows with
 * exactly the selected keys. Every read is a copy. The save variants insert or replace by id.
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new BillEntityType(entityName));
    }

    // ---------------------------------------------------------------- whole rows

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys) {
        // This stub ignores the select list and returns every field, with references loaded as
        // objects of their targets. The platform loads only the listed properties.
        return EntityStore.queryWhole(entityName, filters, orderBys, 0).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object pk) {
        return first(EntityStore.queryWhole(entityName, byId(pk), null, 1));
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        // This stub ignores the select list here as well, so the whole row comes back instead of
        // only the listed properties the platform would load.
        return queryOne(pk);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return first(EntityStore.queryWhole(entityName, filters, null, 1));
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(pk);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return queryOne(null, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters);
    }

    // ---------------------------------------------------------------- flat rows

    public DynamicObject queryOriginalOne(String selectProperties, Object pk) {
        return first(EntityStore.queryFlat(entityName, selectProperties, byId(pk), null, 1));
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter[] filters) {
        return first(EntityStore.queryFlat(entityName, selectProperties, filters, null, 1));
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return queryOriginalArray(selectProperties, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters, String orderBys) {
        return EntityStore.queryFlat(entityName, selectProperties, filters, orderBys, 0).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters) {
        return queryOriginalCollection(selectProperties, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters, String orderBys) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(EntityStore.queryFlat(entityName, selectProperties, filters, orderBys, 0));
        return collection;
    }

    public DataSet queryDataSet(String algoKey, String selectProperties, QFilter[] filters, String orderBys, int top) {
        List<Map<String, Object>> rows = new ArrayList<>();
        EntityStore.queryFlat(entityName, selectProperties, filters, orderBys, top).forEach(row -> rows.add(row.values()));
        return new MapDataSet(rows);
    }

    public boolean isExists(Object pk) {
        return EntityStore.exists(entityName, pk);
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public boolean isExists(QFilter[] filters) {
        return EntityStore.count(entityName, filters) > 0;
    }

    public int count(String entityName, QFilter[] filters) {
        return EntityStore.count(entityName, filters);
    }

    // ---------------------------------------------------------------- writes

    public void save(DynamicObject[] dynamicObjects) {
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                EntityStore.save(entityName, dynamicObject);
            }
        }
    }

    public void save(DynamicObjectCollection dynamicObjects) {
        save(dynamicObjects.toArray(new DynamicObject[0]));
    }

    public void saveOne(DynamicObject dynamicObject) {
        EntityStore.save(entityName, dynamicObject);
    }

    public void update(DynamicObject[] dynamicObjects) {
        save(dynamicObjects);
    }

    public void updateDatas(DynamicObject[] dynamicObjects) {
        save(dynamicObjects);
    }

    public void updateDataOne(DynamicObject dynamicObject) {
        EntityStore.save(entityName, dynamicObject);
    }

    public void deleteByFilter(QFilter[] filters) {
        EntityStore.delete(entityName, filters);
    }

    private static QFilter[] byId(Object pk) {
        return new QFilter[]{new QFilter("id", "=", pk)};
    }

    private static DynamicObject first(List<DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
