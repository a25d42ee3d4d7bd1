/*
 * Runs only when the source table exists and the target is empty, so a repeated run does not
 * duplicate rows. SplitSQLHelper.getExecSqlParams supplies fpkid bound pairs for the source table,
 * with BATCH_EXEC_NUMS as its size argument. executeInsert then reads each half-open range and
 * batch-inserts the six columns unchanged, all while one TX.required handle is open. That handle
 * is marked for rollback on any Throwable.
 */
package kd.mmc.om.mservice.upgrade.xcomponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 将 t_om_componententry_lk 的数据复制到 t_om_xxcompentry_lk（目标表为空时执行）。
 * Copies t_om_componententry_lk into t_om_xxcompentry_lk in fpkid ranges, all inside one
 * transaction.
 */
public class OmXComponentELkUpgradeServiceImpl implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(OmXComponentELkUpgradeServiceImpl.class);
    private DBRoute scmRoute = new DBRoute("scm");
    /**
     * Passed to SplitSQLHelper as the range size and used as the initial capacity of each insert
     * batch list.
     */
    private int BATCH_EXEC_NUMS = 200000;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        // A missing source table returns the fresh result without touching the target.
        boolean exitsTable = DB.exitsTable(scmRoute,"t_om_componententry_lk");
        if(!exitsTable){
            return result;
        }

        // The copy runs only while the target is empty. Any existing row, for example from an
        // earlier run, makes the method return early.
        String switchSql = "select count(1) as count from t_om_xxcompentry_lk where 1=1";
        try(DataSet countSet = DB.queryDataSet("query-t_om_xxcompentry_lk", scmRoute, switchSql)){
            while (countSet.hasNext()) {
                Row next = countSet.next();
                Integer count = next.getInteger("count");
                if(count > 0){
                    return result;
                }
            }
        }

        // All range inserts commit or roll back together under this handle. The finally block
        // closes it on every path, including the early return when there are no ranges.
        TXHandle h = TX.required(this.getClass().getName());
        try {

            Map<Integer, Object[]> execSqlParams = SplitSQLHelper.getExecSqlParams(OmXComponentELkUpgradeServiceImpl.class.getName(),scmRoute,"t_om_componententry_lk","fpkid",BATCH_EXEC_NUMS);

            if(execSqlParams.isEmpty()){
                return result;
            }

            // Each value supplies the lower and upper fpkid bounds for the two placeholders in
            // executeInsert's query.
            for (Object[] param : execSqlParams.values()) {
                this.executeInsert(param);
            }

        } catch (Throwable execFailure) {
            // Any Throwable, not only SQL errors, marks the transaction for rollback and puts the
            // message in both errorInfo and the log.
            h.markRollback();
            result.setSuccess(false);
            String err="xxcompentry-t_om_xxcompentry_lk database executeBatch failed,insertError " + execFailure.getMessage();
            result.setErrorInfo(err);
            result.setLog("xxcompentry-t_om_xxcompentry_lk database executeBatch failed,insertError " + execFailure.getMessage());
            logger.error(err);
            return result;
        } finally {
            h.close();
        }
        return result;
    }

    private void executeInsert(Object[] param) {
        String algokey = "query-t_om_componententry_lk";
        // The range is half-open, so a row whose fpkid equals this range's upper bound is left out
        // of this range.
        String sql="select fentryid,fpkid,fseq,fstableid,fsbillid,fsid from t_om_componententry_lk where fpkid >= ? and fpkid < ?";
        try(DataSet dataSet = DB.queryDataSet(algokey, scmRoute,sql,param)){
            List<Object[]> paramLs = new ArrayList<>(BATCH_EXEC_NUMS);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Object[] paramObjs = {
                        row.get("fentryid"),
                        row.get("fpkid"),
                        row.get("fseq"),
                        row.get("fstableid"),
                        row.get("fsbillid"),
                        row.get("fsid")
                };
                paramLs.add(paramObjs);
            }
            String insertSql = "insert into t_om_xxcompentry_lk (fentryid,fpkid,fseq,fstableid,fsbillid,fsid) " +
                    "VALUES (?,?,?,?,?,?)";
            // The whole range goes in with one executeBatch on the scm route while the caller's
            // transaction handle is open. The column order matches the select above.
            DB.executeBatch(scmRoute,insertSql,paramLs);
            paramLs.clear();
        }
    }
}
