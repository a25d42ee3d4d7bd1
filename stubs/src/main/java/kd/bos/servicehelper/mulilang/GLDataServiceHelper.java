// Stand-in for the platform's kd.bos.servicehelper.mulilang.GLDataServiceHelper: the host's multilingual
// repair; the stand-in has one language, so it logs the entity, the fields and the records it went over.
package kd.bos.servicehelper.mulilang;

import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GLDataServiceHelper {

    private static final Log LOG = LogFactory.getLog(GLDataServiceHelper.class);

    public static void repairData(String entityName, List<String> fields) {
        LOG.info("multilingual repair of " + entityName + " " + fields + ": "
                + DataStore.loadAll(entityName).size() + " record(s)");
    }
}
