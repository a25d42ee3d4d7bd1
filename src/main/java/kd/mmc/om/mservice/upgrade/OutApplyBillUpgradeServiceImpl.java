/*
 * Repairs the work-procedure id on outsourcing apply bill entries in the scm database so that it
 * matches the id of the work procedure whose number the entry stores. beforeExecuteSqlWithResult
 * hands doUpgrade to a pool thread and returns the UpgradeResult that both share. doUpgrade first
 * confirms that both tables exist. It then collects the mismatched entries and writes the
 * corrected ids in batches through batchExcuteUpdate.
 */
package kd.mmc.om.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;

public class OutApplyBillUpgradeServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(OutApplyBillUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        DBRoute scmRoute = new DBRoute("scm");

        // The lambda captures the result object, so its log and success flag are written on the
        // pool thread and may be set after this method has already returned it.
        ThreadPools.executeOnceIncludeRequestContext("OutApplyBillUpgradeServiceImpl",
                ThreadLifeCycleManager.wrapRunnable(() -> doUpgrade(scmRoute, result)));

        return result;
    }

    private void doUpgrade(DBRoute scmRoute, UpgradeResult result) {
        try (AlgoContext context = Algo.newContext()) {
            // 检查t_pm_om_applybillentry和t_mpdm_workprocedure是否存在
            String switchSql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = ? ";

            // A missing table ends the upgrade as successful rather than failed, because there is
            // nothing to repair. The procedure table is checked first, so its message is the one
            // reported when both tables are absent.
            try (DataSet countSet = DB.queryDataSet(this.getClass().getName(), scmRoute, switchSql,
                    new String[] { "t_mpdm_workprocedure" })) {
                if (!countSet.hasNext()) {
                    String logstr = "OutApplyBillUpgradeServiceImpl upgrade t_pm_om_applybillentry ,t_mpdm_workprocedure has not exists.";
                    log.error(logstr);
                    result.setLog(logstr);
                    result.setSuccess(true);
                    return;
                }
            }
            try (DataSet countSet = DB.queryDataSet(this.getClass().getName(), scmRoute, switchSql,
                    new String[] { "t_pm_om_applybillentry" })) {
                if (!countSet.hasNext()) {
                    String logstr = "OutApplyBillUpgradeServiceImpl upgrade t_pm_om_applybillentry ,t_pm_om_applybillentry has not exists.";
                    log.error(logstr);
                    result.setLog(logstr);
                    result.setSuccess(true);
                    return;
                }
            }

            SqlBuilder sql = new SqlBuilder();
            sql.append("select t.fentryid,d.fid workproid ");
            sql.append("from t_pm_om_applybillentry t ");
            sql.append("left join t_mpdm_workprocedure d on t.fworkpronumber = d.fnumber ");
            sql.append("where t.fworkpronumber is not null ");
            // The condition compares against d.fid, so entries whose number matches no procedure
            // (a null d.fid from the left join) fail the comparison and are not selected. For
            // example, an entry with number P01 and procedure id 5, where procedure P01 has id 9,
            // yields the pair workproid 9 plus its fentryid.
            sql.append("and t.fworkproid <> d.fid ");
            List<Object[]> paramsList = new ArrayList<>(10);
            DataSet dataSet = DB.queryDataSet(this.getClass().getName(), scmRoute, sql);
            try {
                for (Row row : dataSet) {
                    // The parameter order follows the update statement's placeholders: the
                    // corrected procedure id first, the entry id second.
                    paramsList.add(new Object[] { row.get("workproid"), row.get("fentryid") });
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            if (CollectionUtils.isNotEmpty(paramsList)) {
                String updateSql = "update t_pm_om_applybillentry set fworkproid = ? where fentryid = ?";
                // Splitting into groups of 1000 bounds each executeBatch call; 2500 rows become
                // three calls of 1000, 1000 and 500.
                List<List<Object[]>> partition = ListUtils.partition(paramsList, 1000);
                for (List<Object[]> objects : partition) {
                    batchExcuteUpdate(DBRoute.of("scm"), updateSql, objects);
                }
                log.info("OutApplyBillUpgradeServiceImpl upgrade t_pm_om_applybillentry end,count:" + paramsList.size());
            }
        } catch (Exception ex) {
            log.error(ex);
            result.setLog(ex.toString());
            result.setSuccess(false);
        }
    }

    /**
     * 批量更新单据体字段
     * @param dbKey 数据库Key
     * @param updateSql 批量更新SQL
     * @param objects 数据集
     */
    private void batchExcuteUpdate(DBRoute dbKey, String updateSql, List<Object[]> objects){
        // Each Object[] in the list is one parameter set for the statement, so one call updates
        // every entry in the batch.
        DB.executeBatch(dbKey, updateSql, objects);
    }

}
