/*
 * Backfills two fields on the entries of purchase apply bills with two fixed business types in the
 * scm database, then flags entries that have no plan order. beforeExecuteSqlWithResult queues
 * doUpgrade on a pool thread and returns the result that both share. doUpgrade checks that the
 * header table and the plan order table exist. It then runs three query-then-update passes in a
 * fixed order, reusing one SQL builder and starting a fresh parameter list for each pass. Every
 * write goes through batchExcuteUpdate in groups of 1000.
 */
package kd.mmc.om.mservice.upgrade;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 委外申请单制单日期升级<br/>
 * 升级逻辑写入{@link OutPurApplyBillUpgradeServiceImpl#doUpgrade(DBRoute, UpgradeResult)}
 */
public class OutPurApplyBillUpgradeServiceImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(OutPurApplyBillUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        DBRoute scmRoute = new DBRoute("scm");
        // The result is returned right away, and doUpgrade sets its log and success flag later on
        // the pool thread.
        ThreadPools.executeOnceIncludeRequestContext("OutApplyBillUpgradeServiceImpl",
                ThreadLifeCycleManager.wrapRunnable(() -> doUpgrade(scmRoute, result)));
        return result;
    }

    private void doUpgrade(DBRoute scmRoute, UpgradeResult result) {
        // 检查t_pm_purapplybill和t_mrp_planorder是否存在
        String switchSql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = ? ";
        // Only the header and plan order tables are checked. If either is missing, the upgrade
        // ends as successful without changing any data.
        try (DataSet countSet = DB.queryDataSet(this.getClass().getName(), scmRoute, switchSql,
                new String[]{"t_pm_purapplybill"})) {
            if (!countSet.hasNext()) {
                String logstr = "OutPurApplyBillUpgradeServiceImpl upgrade t_pm_purapplybill ,t_pm_purapplybill has not exists.";
                logger.error(logstr);
                result.setLog(logstr);
                result.setSuccess(true);
                return;
            }
        }
        try (DataSet countSet = DB.queryDataSet(this.getClass().getName(), scmRoute, switchSql,
                new String[]{"t_mrp_planorder"})) {
            if (!countSet.hasNext()) {
                String logstr = "OutPurApplyBillUpgradeServiceImpl upgrade t_pm_purapplybill ,t_mrp_planorder has not exists.";
                logger.error(logstr);
                result.setLog(logstr);
                result.setSuccess(true);
                return;
            }
        }
        StringBuilder sql = new StringBuilder(300);
        sql.append("select b.fentryid,a.fcreatetime from t_pm_purapplybill a \n");
        sql.append("inner join t_pm_purapplybillentry b on b.fid = a.fid \n");
        // In pass one, an entry whose fbomtime is still null takes the creation time of its header
        // bill. The same two business type ids limit all three passes to the same bills.
        sql.append("where a.fbiztypeid in (1002795213917594624,966651870204521472) \n");
        sql.append("and b.fbomtime is null \n");
        List<Object[]> paramsList = new ArrayList<>(10);
        try {
            DataSet dataSet = DB.queryDataSet(this.getClass().getName(), scmRoute, sql.toString());
            try {
                for (Row row : dataSet) {
                    // The parameter order matches the update statement: the header creation time
                    // first, the entry id second.
                    paramsList.add(new Object[] { row.get("fcreatetime"), row.get("fentryid") });
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            if (CollectionUtils.isNotEmpty(paramsList)) {
                String updateSql = "update t_pm_purapplybillentry set fbomtime = ? where fentryid = ?";
                // Lists.partition yields consecutive sublists of at most 1000, so 1500 rows become
                // batches of 1000 and 500.
                List<List<Object[]>> partition = Lists.partition(paramsList, 1000);
                for (List<Object[]> objects : partition) {
                    batchExcuteUpdate(DBRoute.of("scm"), updateSql, objects);
                }
            }

            // Clearing the builder and replacing paramsList keep the previous pass's SQL text and
            // parameters out of the next pass.
            sql.delete(0, sql.length());
            sql.append("select b.fentryid,c.fmaterialspread from t_pm_purapplybill a \n");
            sql.append("inner join t_pm_purapplybillentry b on b.fid = a.fid \n");
            // In pass two, entries take the fmaterialspread value of the plan order named by the
            // source bill id on r. Both b and r are joined on the header id a.fid, so each entry
            // of a bill is paired with the plan order of every r row of that bill.
            sql.append("inner join t_pm_purapplybillentry_r r on r.fid = a.fid \n");
            sql.append("inner join t_mrp_planorder c on c.fid = r.fsrcbillid \n");
            sql.append("where a.fbiztypeid in (1002795213917594624,966651870204521472)\n");
            // A comparison with a null on either side is not true, so entries whose
            // fisredordermate is null are not selected by this pass.
            sql.append("and b.fisredordermate <> c.fmaterialspread \n");
            sql.append("and c.fmaterialspread is not null ");

            paramsList = new ArrayList<>(10);
            DataSet spreadDataSet = DB.queryDataSet(this.getClass().getName(), scmRoute, sql.toString());
            try {
                for (Row row : spreadDataSet) {
                    paramsList.add(new Object[] { row.get("fmaterialspread"), row.get("fentryid") });
                }
            } finally {
                if (spreadDataSet != null) {
                    spreadDataSet.close();
                }
            }
            // The number of rows pass two will update is recorded on the result before the updates
            // run.
            result.setLog(String.format("OutPurApplyBillUpgradeServiceImpl query update fmaterialspread param size：%s",paramsList.size()));
            if (CollectionUtils.isNotEmpty(paramsList)) {
                List<List<Object[]>> partition = Lists.partition(paramsList, 1000);
                String updateSql = "update t_pm_purapplybillentry set fisredordermate = ? where fentryid = ?";
                for (List<Object[]> objects : partition) {
                    batchExcuteUpdate(DBRoute.of("scm"), updateSql, objects);
                }
            }

            sql.delete(0, sql.length());
            sql.append("select b.fentryid from t_pm_purapplybill a \n");
            sql.append("inner join t_pm_purapplybillentry b on b.fid = a.fid \n");
            sql.append("inner join t_pm_purapplybillentry_r r on r.fid = a.fid \n");
            // In pass three, the left join plus c.fid is null keeps entries whose source bill id
            // finds no plan order, which includes a null source id. These entries get the flag
            // '1'.
            sql.append("left join t_mrp_planorder c on c.fid = r.fsrcbillid \n");
            sql.append("where a.fbiztypeid in (1002795213917594624,966651870204521472)\n");
            sql.append("and c.fid is null \n");
            // Entries already at '1' are skipped, and so are entries with a null flag under the
            // same null rule, so only entries holding some other value are changed.
            sql.append("and b.fisredordermate <> '1' \n");
            paramsList = new ArrayList<>(10);
            DataSet noPlanOrderDataSet = DB.queryDataSet(this.getClass().getName(), scmRoute, sql.toString());
            try {
                for (Row row : noPlanOrderDataSet) {
                    // Each array has one element because the entry id is the update's only
                    // placeholder; the value '1' is written literally in the SQL.
                    paramsList.add(new Object[] { row.get("fentryid") });
                }
            } finally {
                if (noPlanOrderDataSet != null) {
                    noPlanOrderDataSet.close();
                }
            }
            if (CollectionUtils.isNotEmpty(paramsList)) {
                List<List<Object[]>> partition = Lists.partition(paramsList, 1000);
                String updateSql = "update t_pm_purapplybillentry set fisredordermate = '1' where fentryid = ?";
                for (List<Object[]> objects : partition) {
                    batchExcuteUpdate(DBRoute.of("scm"), updateSql, objects);
                }
            }
            result.setLog("Excute OutPurApplyBillUpgradeServiceImpl for update t_pm_purapplybillentry fisredordermate no planorder");
            // Success is set only after all three passes finish. Any exception on the way stores
            // its text and marks the result as failed.
            result.setSuccess(true);
        } catch (Exception ex) {
            logger.error(ex);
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
        DB.executeBatch(dbKey, updateSql, objects);
    }
}
