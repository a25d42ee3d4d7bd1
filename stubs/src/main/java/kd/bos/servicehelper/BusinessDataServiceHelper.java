// Stand-in for the platform's kd.bos.servicehelper.BusinessDataServiceHelper: loads whole records
// (deep copies) from the stand-in's store; a filtered load returns each bill with a matching row.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new MainEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.load(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> bills = QueryEngine.bills(entityName, filters);
        return bills.isEmpty() ? null : bills.get(0);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return QueryEngine.bills(entityName, filters).toArray(new DynamicObject[0]);
    }

    /**
     * No cache sits behind these loads in this stub: each reads the store, unlike the platform's
     * cached loads.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return DataStore.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return DataStore.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        QueryEngine.bills(entityName, filters).forEach(bill -> map.put(bill.getPkValue(), bill));
        return map;
    }

    /** Replaces each reference property by the stored record of its entity and pk. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object dataEntity : dataEntities) {
            DataStore.loadReferences((DynamicObject) dataEntity);
        }
    }
}
