// Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityType: an entity's name and DB route key.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();

    String getDBRouteKey();
}
