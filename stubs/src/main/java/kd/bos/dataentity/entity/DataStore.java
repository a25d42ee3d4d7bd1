// Part of the platform stand-in: the one in-memory store, entity name -> pk -> DynamicObject. Loads hand
// out deep copies, and only a save or an operation writes back.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class DataStore {

    private static final Map<String, Map<Long, DynamicObject>> ENTITIES = new HashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(100_000_000L);

    private DataStore() {
    }

    private static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    /** Gives ids to the record and to its entry rows where they have none. */
    public static void assignIds(DynamicObject obj) {
        Long id = DynamicObject.toLong(obj.getPkValue());
        if (id == null || id == 0L) {
            obj.set("id", nextId());
        }
        entries(obj).values().forEach(rows -> rows.forEach(DataStore::assignIds));
    }

    public static synchronized void put(DynamicObject obj) {
        assignIds(obj);
        ENTITIES.computeIfAbsent(obj.getEntityName(), k -> new LinkedHashMap<>())
                .put(DynamicObject.toLong(obj.getPkValue()), obj.copy());
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = peek(entity, pk);
        return stored == null ? null : stored.copy();
    }

    public static synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> copies = new ArrayList<>();
        ENTITIES.getOrDefault(entity, Map.of()).values().forEach(obj -> copies.add(obj.copy()));
        return copies;
    }

    /** The record's entry collections by name. */
    public static Map<String, DynamicObjectCollection> entries(DynamicObject obj) {
        Map<String, DynamicObjectCollection> entries = new LinkedHashMap<>();
        obj.values().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                entries.put(name, (DynamicObjectCollection) value);
            }
        });
        return entries;
    }

    /** Replaces each reference property of the record by the stored record of its entity and pk. */
    public static void loadReferences(DynamicObject obj) {
        obj.values().replaceAll((name, value) -> {
            DynamicObject stored = value instanceof DynamicObject
                    ? load(((DynamicObject) value).getEntityName(), ((DynamicObject) value).getPkValue()) : null;
            return stored == null ? value : stored;
        });
    }

    public static synchronized boolean remove(String entity, Object pk) {
        Map<Long, DynamicObject> records = ENTITIES.get(entity);
        return records != null && records.remove(DynamicObject.toLong(pk)) != null;
    }

    public static synchronized void clear() {
        ENTITIES.clear();
    }

    static synchronized DynamicObject peek(String entity, Object pk) {
        Long id = DynamicObject.toLong(pk);
        Map<Long, DynamicObject> records = ENTITIES.get(entity);
        return records == null || id == null ? null : records.get(id);
    }
}
