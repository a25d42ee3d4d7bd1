/*
 * Copies t_om_mftstock_wb into t_om_xmftstock_wb as part of an upgrade, ten columns per row.
 * beforeExecuteSqlWithResult returns at once if the source table is missing or the target holds
 * any row, which keeps a second run from duplicating data. Otherwise it opens a transaction,
 * splits the source on fentryid with SplitSQLHelper, and calls executeInsert for each range, which
 * reads that range and writes it in one batch. On any throwable the transaction is marked for
 * rollback, and the result is set to failed with the error text, which is also written to the log.
 */
package kd.mmc.om.mservice.upgrade.xstock;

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
import kd.mmc.om.mservice.upgrade.xcomponent.SplitSQLHelper;

/**
 * @Description 将 t_om_mftstock_wb 的数据迁移到 t_om_xmftstock_wb
 */
public class OmXStockWBUpgradeServiceImpl implements IUpgradeService{
    private static final Log logger = LogFactory.getLog(OmXStockWBUpgradeServiceImpl.class);
    
    private DBRoute scmRoute = new DBRoute("scm");
    /**
     * Target rows per range: a source of 450000 rows becomes 3 ranges. The value also presizes the
     * row list in executeInsert.
     */
    private int BATCH_EXEC_NUMS = 200000;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
    	UpgradeResult result = new UpgradeResult();

        // 源表 验证源表是否存在
        boolean exitsTable = DB.exitsTable(scmRoute, "t_om_mftstock_wb");
        if (!exitsTable) {
        	return result;
        }

        // 目标表 查询目标表数据
    	String switchSql = "select count(1) as count from t_om_xmftstock_wb where 1=1";
    	try (DataSet countSet = DB.queryDataSet("query-t_om_xmftstock_wb", scmRoute, switchSql);) {
    		for (Row next : countSet) {
    			Integer count = next.getInteger("count");
    			// Any row in the target table is taken as proof that the migration already ran.
    			if(count > 0) {
    				return result;//已执行过
    			}
    		}
    	}
        
    	// 开启事务
        try (TXHandle txHandle = TX.required(this.getClass().getName())) {
        	try {
        		// 拆分数据
        		Map<Integer, Object[]> execSqlParams = SplitSQLHelper.getExecSqlParams(OmXStockWBUpgradeServiceImpl.class.getName(), scmRoute, "t_om_mftstock_wb", "fentryid", BATCH_EXEC_NUMS);
        		if (execSqlParams.isEmpty()) {
        			return result;
        		}
        		// 逐批次执行批量处理
        		for (Object[] param : execSqlParams.values()) {
        			// Ranges run in the iteration order of the helper's map. Each executeInsert
        			// call reads only its own range, so the order affects only the order in which
        			// rows are inserted.
        			executeInsert(param);
        		}
        	} catch (Throwable ex) {
                txHandle.markRollback();
                result.setSuccess(Boolean.FALSE);
                String err = "xstock-t_om_xmftstock_wb database executeBatch failed,insertError " + ex.getMessage();
                result.setErrorInfo(err);
                result.setLog("xstock-t_om_xmftstock_wb database executeBatch failed,insertError " + ex.getMessage());
                logger.error(err);
            }
        }
        
        return result;
    }

    /**
     * 执行插入操作
     * @param param 本批次的 id 范围 [起始, 结束)
     */
	private void executeInsert(Object[] param) {
        // 源表数据
        String algokey = "query-t_om_mftstock_wb";
        // fentryid is the split column, so the range bounds apply to it and not to fid.
        String sql = "select fid,fentryid,fseq,fruleverid,fruleitemid,foperate,fstableid,fsid,fsbillid,fwritevalue from t_om_mftstock_wb where fentryid >= ? and fentryid < ?";
        try (DataSet dataSet = DB.queryDataSet(algokey, scmRoute, sql, param)) {
        	List<Object[]> paramLs = new ArrayList<>(BATCH_EXEC_NUMS);
        	for (Row row : dataSet) {
        		Object[] paramObjs = new Object[] {
        			row.get("fid"),
        			row.get("fentryid"),
        			row.get("fseq"),
        			row.get("fruleverid"),
        			row.get("fruleitemid"),
        			row.get("foperate"),
        			row.get("fstableid"),
        			row.get("fsid"),
        			row.get("fsbillid"),
        			row.get("fwritevalue")
        		};
        		paramLs.add(paramObjs);
        	}
        	
        	// 执行批量处理
        	String insertSql ="insert into t_om_xmftstock_wb ("//
        			+ "fid,"//
        			+ "fentryid,"//
        			+ "fseq,"//
        			+ "fruleverid,"//
        			+ "fruleitemid,"//
        			+ "foperate,"//
        			+ "fstableid,"//
        			+ "fsid,"//
        			+ "fsbillid,"//
        			+ "fwritevalue)" //
        			+ " VALUES (?,?,?,?,?,?,?,?,?,?)";
        	// Parameter arrays are bound by position, so their element order must match this
        	// column list.
        	DB.executeBatch(scmRoute, insertSql, paramLs);
        	paramLs.clear();
		}
	}

}
