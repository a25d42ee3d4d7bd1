// Stand-in for the platform's kd.bos.orm.datamanager.DataEntityCacheManager: the stand-in keeps no
// cache (every load reads the store), so there is nothing to remove.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {

    public DataEntityCacheManager(IDataEntityType type) {
    }

    public void removeByDt() {
        // no cache to drop
    }
}
