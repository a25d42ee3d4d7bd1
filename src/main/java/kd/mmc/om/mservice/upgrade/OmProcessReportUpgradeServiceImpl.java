/*
 * Upgrade step that updates the material master id on the outsourcing process report entry table
 * T_OM_PROCESSRPTENT through the shared ProcessReportUpgradeServiceHelper, run as a thread-pool
 * task.
 */
package kd.mmc.om.mservice.upgrade;

import kd.bd.mpdm.business.upgrade.ProcessReportUpgradeServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

/**
 * 升级委外工序汇报分录的物料主档
 **/
public class OmProcessReportUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(OmProcessReportUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        ThreadPools.executeOnce("OmProcessReportUpgradeServiceImpl", () -> {
            try {
                ProcessReportUpgradeServiceHelper.upgradeMaterialMasterid(new String[]{"T_OM_PROCESSRPTENT"});
            } catch (Exception e) {
                // Exceptions are only logged with their stack trace; the returned UpgradeResult is
                // created without regard to the task.
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        });
        return new UpgradeResult();
    }
}
