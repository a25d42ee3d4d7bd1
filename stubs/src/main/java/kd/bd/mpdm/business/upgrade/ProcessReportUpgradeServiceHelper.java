// Replacement for the other app's kd.bd.mpdm.business.upgrade.ProcessReportUpgradeServiceHelper: fills
// each table's missing material master id from t_bd_material.
package kd.bd.mpdm.business.upgrade;

import java.util.Collections;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ProcessReportUpgradeServiceHelper {

    public static void upgradeMaterialMasterid(String[] tables) {
        for (String table : tables) {
            DB.executeBatch(DBRoute.of("scm"), "update " + table + " t set fmaterielmasterid = "
                    + "(select m.fmasterid from t_bd_material m where m.fid = t.fmaterialid) "
                    + "where t.fmaterielmasterid is null or t.fmaterielmasterid = 0", Collections.singletonList(new Object[0]));
        }
    }
}
