/*
 * Moves the rows of t_om_mftstock_tc into t_om_xmftstock_tc as an upgrade step. It runs only when
 * the source table exists and the target is still empty. It then takes fid ranges from
 * SplitSQLHelper in one transaction, and for each range it reads the seven columns and writes them
 * with a single batch insert. An exception in any range marks the transaction for rollback and
 * turns the result into a failure carrying the message.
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
 * @Description 将 t_om_mftstock_tc 的数据迁移到 t_om_xmftstock_tc
 */
public class OmXStockTCUpgradeServiceImpl implements IUpgradeService {
	private static final Log logger = LogFactory.getLog(OmXStockTCUpgradeServiceImpl.class);
	
	private DBRoute scmRoute = new DBRoute("scm");
	private int BATCH_EXEC_NUMS = 200000;

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();

		// 源表 验证源表是否存在
		boolean exitsTable = DB.exitsTable(scmRoute, "t_om_mftstock_tc");
		if (! exitsTable) {
			return result;
		}

		// 目标表 查询目标表数据
		String switchSql = "select count(1) as count from t_om_xmftstock_tc where 1=1";
		try (DataSet countSet = DB.queryDataSet("query-t_om_xmftstock_tc", scmRoute, switchSql);) {
			for (Row next : countSet) {
				Integer count = next.getInteger("count");
				if (count > 0) {
					return result;// 已执行过
				}
			}
		}

		// 开启事务
		try (TXHandle txHandle = TX.required(this.getClass().getName())) {
			try {
				// 拆分数据
				Map<Integer, Object[]> execSqlParams = SplitSQLHelper.getExecSqlParams(OmXStockTCUpgradeServiceImpl.class.getName(), scmRoute, "t_om_mftstock_tc", "fid", BATCH_EXEC_NUMS);
				// Unlike the other three tables here, which split on fpkid or fentryid, this one
				// is split on fid, so the range bounds refer to fid values.
				if (execSqlParams.isEmpty()) {
					return result;
				}
				// 逐批次执行批量处理
				for (Object[] param : execSqlParams.values()) {
					executeInsert(param);
				}
			} catch (Throwable ex) {
				txHandle.markRollback();
				result.setSuccess(Boolean.FALSE);
				String err = "xstock-t_om_xmftstock_tc database executeBatch failed,insertError " + ex.getMessage();
				result.setErrorInfo(err);
				result.setLog("xstock-t_om_xmftstock_tc database executeBatch failed,insertError " + ex.getMessage());
				logger.error(err);
			}
		}

		return result;
	}

	/**
	 * @description 执行插入操作
	 */
	private void executeInsert(Object[] param) {
		// 源表数据
		String algokey = "query-t_om_mftstock_tc";
		// The bounds bind as fid >= from and fid < to, matching the half-open ranges the helper
		// produces, so a row on a shared boundary is read by only one call.
		String sql = "select fid,ftbillid,fttableid,ftid,fsbillid,fstableid,fsid from t_om_mftstock_tc where fid >=? and fid < ?";
		try (DataSet dataSet = DB.queryDataSet(algokey, scmRoute, sql, param)) {
			List<Object[]> paramLs = new ArrayList<>(BATCH_EXEC_NUMS);
			while(dataSet.hasNext()){
				Row row = dataSet.next();
				Object[] paramObjs = new Object[] {//
					row.get("fid"),
					row.get("ftbillid"),
					row.get("fttableid"),
					row.get("ftid"),
					row.get("fsbillid"),
					row.get("fstableid"),
					row.get("fsid")};
				paramLs.add(paramObjs);
			}
			
			// The seven placeholders follow the same order as the array built above, so adding a
			// column means changing both.
			String insertSql = "insert into t_om_xmftstock_tc (fid,ftbillid,fttableid,ftid,fsbillid,fstableid,fsid)"//
					+ " VALUES (?,?,?,?,?,?,?)";
			DB.executeBatch(scmRoute, insertSql, paramLs);
			paramLs.clear();
		}
	}

}
