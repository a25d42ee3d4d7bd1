// Stand-in for the platform's kd.bos.entity.EntityMetadataCache: entity types by name, and a stable
// table id per (entity, table) pair.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {

    private static final Map<Long, TableDefine> TABLES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }

    public static TableDefine loadTableDefine(String entityNumber, String tableName) {
        long tableId = Math.abs((long) (entityNumber + "." + tableName).hashCode()) + 1L;
        return TABLES.computeIfAbsent(tableId, id -> new TableDefine(id, entityNumber));
    }

    /** The table a stable id was given to, or null. */
    public static TableDefine getTableDefine(Long tableId) {
        return TABLES.get(tableId);
    }
}
