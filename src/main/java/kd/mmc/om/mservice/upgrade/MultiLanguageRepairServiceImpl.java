/*
 * Upgrade step that repairs multilingual data of the remarks and remarks2 fields of
 * om_processreport. The repair runs as a thread-pool task whose exceptions are only logged, and
 * the method returns a new UpgradeResult without looking at the task's outcome.
 */
package kd.mmc.om.mservice.upgrade;

import java.util.ArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.mulilang.GLDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

/**
 * 多语言全量修复
 **/
public class MultiLanguageRepairServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(MultiLanguageRepairServiceImpl.class);


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        ThreadPools.executeOnce("MultiLanguageRepairServiceImpl", () -> {
            try {
                ArrayList<String> repairFieldList = new ArrayList<>(2);
                repairFieldList.add("remarks");
                repairFieldList.add("remarks2");
                GLDataServiceHelper.repairData("om_processreport", repairFieldList);
            } catch (Exception e) {
                // Failures are logged with their stack trace and not rethrown, so the returned
                // result is unaffected by them.
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        });
        return new UpgradeResult();
    }

}
