/*
 * Fills in the plan base quantity of order entries in t_om_xmftorderentry whose fplanbaseqty is
 * null or 0. beforeExecuteSqlWithResult reads each such entry with its units, plan quantity and
 * material master id, and converts the plan quantity through getQty. It then writes the results
 * back by fentryid in batches of 1000 via batchUpdate. Counts go into the UpgradeResult log, and
 * any exception ends the run with success false.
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

public class PlanBaseQty4OmXUpgradeServiceImpl implements IUpgradeService {


    private static Log logger = LogFactory.getLog(PlanBaseQty4OmXUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // 获取scm路由
        DBRoute scmRoute = new DBRoute("scm");

        // 计划基本数量为空或为0的明细
        DataSet entryDataSet = null;
        try {
            // Only entries still lacking a base quantity are selected, so a rerun touches just the
            // rows not yet filled. The left join keeps entries that have no t_om_xmftorderentry_e
            // row.
            entryDataSet = DB.queryDataSet(this.getClass().getName(), scmRoute,"select t.fentryid, t.funit, t.fbaseunit ,t.fplanqty,b.fmaterielmasterid from t_om_xmftorderentry t left join t_om_xmftorderentry_e b on t.fentryid = b.fentryid where t.fplanbaseqty is null or t.fplanbaseqty = 0");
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

            String msg = String.format(ResManager.loadKDString("需要更新数据的条数:%s", "PlanBaseQty4OmXUpgradeServiceImpl_3", "mmc-om-mservice"), details.size());
            result.setLog(msg);
            String updateSql = "update t_om_xmftorderentry set fplanbaseqty = ? where fentryid = ?";
            List<Object[]> paramsList = new ArrayList<>(10);
            details.forEach(entity ->{
                // Each entity's planqty is converted on its own, so one failed conversion gives 0
                // for that entry without stopping the others.
                BigDecimal decimal = getQty(entity, entity.getPlanqty());
                paramsList.add(new Object[]{
                        decimal,
                        entity.getManufactureEntryId()
                });
            });

            result.setLog(String.format(ResManager.loadKDString("组装SQL参数的size:%s", "PlanBaseQty4OmXUpgradeServiceImpl_4", "mmc-om-mservice"), paramsList.size()));
            if(CollectionUtils.isNotEmpty(paramsList)){
                // Splits the parameter rows into sublists of at most 1000. For example, 2500 rows
                // become batches of 1000, 1000 and 500, and each batch goes to one batchUpdate
                // call.
                List<List<Object[]>> partition = Lists.partition(paramsList, 1000);
                result.setLog(String.format(ResManager.loadKDString("组装SQL参数切割后的size：%s", "PlanBaseQty4OmXUpgradeServiceImpl_5", "mmc-om-mservice"), partition.size()));
                for(List<Object[]> objects : partition) {
                    batchUpdate(scmRoute, objects, updateSql);
                }
            }
        }catch (Exception e){
            // A failure while reading or batching is logged and returned as an unsuccessful result
            // with the exception text, instead of being thrown on.
            logger.error(e);
            result.setLog(e.toString());
            result.setSuccess(false);
            return result;
        }finally {
            // Closes the DataSet on both the success and failure paths. It is still null if the
            // query itself threw.
            if (null != entryDataSet){
                entryDataSet.close();
            }
        }
        result.setSuccess(true);
        return result;
    }

    /**
     * Converts qty with UnitConvertHelper.calculateNewQty, passing the entity's baseunit, unit and
     * material master id plus a fresh StringBuilder. Any Throwable yields BigDecimal.ZERO, so that
     * entry is written as 0 and still matches the null-or-0 selection on a later run.
     */
    private BigDecimal getQty(SubinStorageEntity subinStorageEntity, BigDecimal qty) {
        BigDecimal bigDecimal;
        try {
            bigDecimal = UnitConvertHelper.calculateNewQty(qty, subinStorageEntity.getBaseunit(), subinStorageEntity.getUnit(),
                    subinStorageEntity.getMaterielmasterid(), new StringBuilder());
        }catch (Throwable e){
            bigDecimal = BigDecimal.ZERO;
        }
        return bigDecimal;
    }

    /**
     * Runs DB.executeBatch for one sublist on the scm route through
     * ThreadPools.executeOnceIncludeRequestContext. The runnable is wrapped by
     * ThreadLifeCycleManager.wrapRunnable, and the request context is carried into the task.
     */
    private void batchUpdate(DBRoute scmRoute, List<Object[]> objects, String updateSql) {
        ThreadPools.executeOnceIncludeRequestContext("QtyUpgradeServiceImpl", ThreadLifeCycleManager.wrapRunnable(() -> DB.executeBatch(scmRoute, updateSql, objects)));
    }


}
