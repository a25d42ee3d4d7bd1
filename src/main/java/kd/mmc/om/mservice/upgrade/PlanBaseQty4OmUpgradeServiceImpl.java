/*
 * Fills in the planned base quantity on outsourcing manufacture order entries in scm where that
 * quantity is null or zero. beforeExecuteSqlWithResult reads those entries with their units,
 * planned quantity and material master. It converts each planned quantity with getQty and hands
 * the (quantity, entry id) pairs to batchUpdate in groups of 1000. The read and the conversion run
 * on the calling thread, but batchUpdate queues each batch on a pool thread, so success can be
 * reported before the writes complete.
 */
package kd.mmc.om.mservice.upgrade;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.mmc.om.mservice.upgrade.entity.SubinStorageEntity;

import org.apache.commons.collections4.CollectionUtils;

public class PlanBaseQty4OmUpgradeServiceImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(PlanBaseQty4OmUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        DBRoute scmRoute = new DBRoute("scm");
        DataSet entryDataSet = null;
        try {
            entryDataSet = DB.queryDataSet(this.getClass().getName(), scmRoute,
                    "select t.fentryid, t.funit, t.fbaseunit ,t.fplanqty,b.fmaterielmasterid from t_om_mftorderentry t left join t_om_mftorderentry_e b on t.fentryid = b.fentryid where t.fplanbaseqty is null or t.fplanbaseqty = 0");
            List<SubinStorageEntity> details = new ArrayList<>(10);
            while (entryDataSet.hasNext()) {
                Row row = entryDataSet.next();
                SubinStorageEntity subinStorageEntity = new SubinStorageEntity();
                subinStorageEntity.setManufactureEntryId(row.getLong("fentryid"));
                subinStorageEntity.setUnit(row.getLong("funit"));
                subinStorageEntity.setBaseunit(row.getLong("fbaseunit"));
                subinStorageEntity.setMaterielmasterid(row.getLong("fmaterielmasterid"));
                subinStorageEntity.setPlanqty(row.getBigDecimal("fplanqty"));
                details.add(subinStorageEntity);
            }
            // The number of entries found is recorded on the result before any conversion.
            result.setLog(String.format(ResManager.loadKDString("需要update数据的size：%s","PlanBaseQty4OmUpgradeServiceImpl_3","mmc-om-mservice"),details.size()));
            String updateSql = "update t_om_mftorderentry set fplanbaseqty = ? where fentryid = ?";
            List<Object[]> paramsList = new ArrayList<>(10);
            details.forEach(entity -> {
                // A failed conversion does not stop the upgrade. That entry is written as zero, so
                // it still matches this query's filter on a later run.
                BigDecimal decimal = getQty(entity, entity.getPlanqty());

                paramsList.add(new Object[] { decimal, entity.getManufactureEntryId() });
            });
            result.setLog(String.format(ResManager.loadKDString("组装SQL参数的size：%s","PlanBaseQty4OmUpgradeServiceImpl_4","mmc-om-mservice"),paramsList.size()));
            if (CollectionUtils.isNotEmpty(paramsList)) {
                List<List<Object[]>> partition = Lists.partition(paramsList, 1000);
                result.setLog(String.format(ResManager.loadKDString("组装SQL参数切割后的size：%s","PlanBaseQty4OmUpgradeServiceImpl_5","mmc-om-mservice"),partition.size()));
                for (List<Object[]> objects : partition) {
                    // For example, 2300 entries become three batches of 1000, 1000 and 300, each
                    // submitted as its own pool task.
                    batchUpdate(scmRoute, objects, updateSql);
                }
            }
        } catch (Exception ex) {
            logger.error(ex);
            result.setLog(ex.toString());
            result.setSuccess(false);
            // 结束升级
            return result;
        } finally {
            if (null != entryDataSet) {
                entryDataSet.close();
            }
        }

        result.setSuccess(true);
        return result;
    }

    private BigDecimal getQty(SubinStorageEntity subinStorageEntity, BigDecimal qty) {
        try {
            // The planned quantity is passed together with the base unit, the unit, the material
            // master and a new StringBuilder. Any Throwable, not only an Exception, falls back to
            // zero.
            return UnitConvertHelper.calculateNewQty(qty, subinStorageEntity.getBaseunit(),
                    subinStorageEntity.getUnit(), subinStorageEntity.getMaterielmasterid(), new StringBuilder());
        } catch (Throwable throwable) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Each call queues a separate task. An exception thrown inside that task occurs on the pool
     * thread, so the caller's catch block never sees it.
     */
    private void batchUpdate(DBRoute scmRoute, List<Object[]> objects, String updateSql) {
        // 通过线程池异步执行批量更新
        ThreadPools.executeOnceIncludeRequestContext("QtyUpgradeServiceImpl",
                ThreadLifeCycleManager.wrapRunnable(() -> DB.executeBatch(scmRoute, updateSql, objects)));
    }
}
