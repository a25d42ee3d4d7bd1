/*
 * Sets the source type of t_om_mftstockentry rows whose fsourcetype is null or a single space,
 * keyed by FDetailId. A first pass settles the fisbomextend "1" rows and gathers the other detail
 * ids. Only when some were gathered does a second query load the ids that have type-A change
 * records. The collected id and type pairs are written back in batches of 1000 through
 * batchUpdate. Exceptions from either query or from id parsing are not caught here and propagate
 * to the caller.
 */
package kd.mmc.om.mservice.upgrade;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import kd.mmc.om.mservice.upgrade.entity.SubinStorageEntity;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 补全 t_om_mftstockentry 中为空的来源类型 fsourcetype。
 * Rule for the source type: fisbomextend "1" gives A; otherwise C if the detail has a change
 * record of type A, else B.
 */
public class StockSourceTypeUpgradeServiceImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(StockSourceTypeUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // 获取scm路由
        DBRoute scmRoute = new DBRoute("scm");

        // 查询来源类型为空的明细
        String sql = "select distinct fisbomextend,FDetailId,fsourcetype from t_om_mftstockentry where fsourcetype is null or fsourcetype = ' '";
        // Both DataSets are opened in try-with-resources, so they are closed even when parsing or
        // the update loop throws.
        try(DataSet stockEntryDataSet = DB.queryDataSet(this.getClass().getName(), scmRoute,sql)){
            // 待更新的明细及其来源类型
            Set<SubinStorageEntity> set = new HashSet<>(16);
            // 需要查询变更记录的明细
            Set<Long> mftorderEntryIds = new HashSet<>(16);
            while (stockEntryDataSet.hasNext()) {
                Row row = stockEntryDataSet.next();
                // 明细id
                long mftorderentryid = row.getLong("FDetailId");
                // fisbomextend 为 1 时来源类型为 A
                String isbomextend = row.getString("fisbomextend");
                if ("1".equals(isbomextend)){
                    SubinStorageEntity subinStorageEntity = new SubinStorageEntity();
                    subinStorageEntity.setManufactureEntryId(mftorderentryid);
                    subinStorageEntity.setSourceType("A");
                    set.add(subinStorageEntity);
                }else {
                    // Values other than "1", including null, land here. The Set drops an id that
                    // appears on several distinct rows.
                    mftorderEntryIds.add(mftorderentryid);
                }
            }
            if (!CollectionUtils.isEmpty(mftorderEntryIds)){
                // Reads every type-A change record, not just those for the gathered ids. Matching
                // against the gathered ids happens in memory through changedEntryIds.
                String changeSql = "select distinct fentrychangetype,fstockentryid from t_om_xmftstockentry_A where fentrychangetype = 'A'";
                try(DataSet changeDataSet = DB.queryDataSet(this.getClass().getName(), scmRoute, changeSql)) {
                    // 有变更类型为 A 的变更记录的明细id，来源类型为 C，其余为 B
                    Set<Long> changedEntryIds = new HashSet<>(16);
                    while (changeDataSet.hasNext()) {
                        Row row = changeDataSet.next();
                        // fstockentryid is read as a string and blank values are skipped. A
                        // non-numeric value makes Long.parseLong throw NumberFormatException,
                        // which ends the run.
                        String orderentryidStr = row.getString("fstockentryid");
                        if (StringUtils.isNotBlank(orderentryidStr)) {
                            long orderentryid = Long.parseLong(orderentryidStr);
                            changedEntryIds.add(orderentryid);
                        }
                    }
                    // Example: gathered ids {10, 11} with changedEntryIds {11, 99} give 10 -> B
                    // and 11 -> C. Id 99 is ignored because its row had no empty source type.
                    for (Long mftorderentryid : mftorderEntryIds) {
                        if (changedEntryIds.contains(mftorderentryid)) {
                            SubinStorageEntity subinStorageEntity = new SubinStorageEntity();
                            subinStorageEntity.setManufactureEntryId(mftorderentryid);
                            subinStorageEntity.setSourceType("C");
                            set.add(subinStorageEntity);
                        } else {
                            SubinStorageEntity subinStorageEntity = new SubinStorageEntity();
                            subinStorageEntity.setManufactureEntryId(mftorderentryid);
                            subinStorageEntity.setSourceType("B");
                            set.add(subinStorageEntity);
                        }
                    }
                }
            }
            // When no row qualifies, the method logs and returns null instead of an UpgradeResult.
            if (CollectionUtils.isEmpty(set)){
                logger.info("StockSourceTypeUpgradeServiceImpl data is empty");
                return null;
            }

            String updateSql = "update t_om_mftstockentry set fsourcetype  = ? where FDetailId = ?";
            List<Object[]> paramsList = new ArrayList<>(10);
            // Each parameter pair is (sourceType, detail id), matching the two placeholders of
            // updateSql in order.
            for (SubinStorageEntity entry : set) {
                paramsList.add(new Object[]{entry.getSourceType(), entry.getManufactureEntryId()});
            }
            if (CollectionUtils.isNotEmpty(paramsList)) {
                List<List<Object[]>> partition = Lists.partition(paramsList, 1000);
                for (List<Object[]> objects : partition) {
                    batchUpdate(scmRoute, objects, updateSql);
                }
            }
        }
        // Success is reported once every batch has been handed to batchUpdate.
        result.setSuccess(true);
        result.setLog("data update successfully.");
        return result;
    }

    /**
     * Passes one sublist to DB.executeBatch through ThreadPools.executeOnceIncludeRequestContext
     * under this class's pool name. The runnable is wrapped by
     * ThreadLifeCycleManager.wrapRunnable.
     */
    private void batchUpdate(DBRoute scmRoute, List<Object[]> objects, String updateSql) {
        ThreadPools.executeOnceIncludeRequestContext("StockSourceTypeUpgradeServiceImpl", ThreadLifeCycleManager.wrapRunnable(() -> DB.executeBatch(scmRoute, updateSql, objects)));
    }
}
