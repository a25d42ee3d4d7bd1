/*
 * Upgrade step that fills the missing base quantity on outsourcing order change-log entries. It
 * reads every log entry whose fbaseqty is null or a single space, together with unit and base unit
 * from the linked order entry. Each quantity in the logged change text is converted to the base
 * unit, and the rebuilt text is written back in batched updates of up to 1000 rows. Any exception
 * while reading or converting is logged and reported as a failed result; otherwise the result is
 * marked successful.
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
import org.apache.commons.lang3.StringUtils;

/**
 * 补全委外变更日志分录的基本数量
 *
 */
public class BaseQty4OmXLogUpgradeServiceImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(BaseQty4OmXLogUpgradeServiceImpl.class);


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        DBRoute scmRoute = new DBRoute("scm");
        DataSet logEntryDataSet = null;
        try {
            // The order entry is reached through the log header's fxbillentryid, while the
            // material comes from the log entry itself.
            logEntryDataSet = DB.queryDataSet(this.getClass().getName(), scmRoute,
                    "select a.fqty,a.fentryid,c.fbaseunit,c.funit,a.fmaterial as fmaterielmasterid from t_om_xmftordermlogentry a " +
                    "left join t_om_xmftordermlog b on a.fid = b.fid " +
                    "left join t_om_xmftorderentry c on b.fxbillentryid = c.fentryid " +
                    "where a.fbaseqty is null or a.fbaseqty = ' '");

            List<SubinStorageEntity> details = new ArrayList<>(10);
            while (logEntryDataSet.hasNext()) {
                Row row = logEntryDataSet.next();
                SubinStorageEntity subinStorageEntity = new SubinStorageEntity();
                subinStorageEntity.setManufactureEntryId(row.getLong("fentryid"));
                subinStorageEntity.setUnit(row.getLong("funit"));
                subinStorageEntity.setBaseunit(row.getLong("fbaseunit"));
                subinStorageEntity.setMaterielmasterid(row.getLong("fmaterielmasterid"));
                subinStorageEntity.setQtyInXLog(row.getString("fqty"));
                details.add(subinStorageEntity);
            }
            result.setLog(String.format(ResManager.loadKDString("需要update数据的size：%s", "BaseQty4OmXLogUpgradeServiceImpl_3",
                    "mmc-om-mservice"), details.size()));
            String updateSql = "update t_om_xmftordermlogentry set fbaseqty = ? where fentryid = ?";
            List<Object[]> paramsList = new ArrayList<>(10);
            details.forEach(entity -> {
                String baseQty = "";
                String qtyInXlog = entity.getQtyInXLog();
                // Change text holds old and new values around ->, with ↑ or ↓ marking the
                // direction; text without -> is copied unchanged.
                if (qtyInXlog.contains("->")) {
                    String[] qtys = qtyInXlog.split("->");
                    List<String> qtyList = new ArrayList<>(10);
                    for (String qty : qtys) {
                        if (StringUtils.isNotBlank(qty)) {
                            qty = qty.replace("↑", "").replace("↓", "").trim();
                            // A part that is not a number throws here and fails the whole upgrade
                            // through the outer catch.
                            BigDecimal qtyNew = new BigDecimal(qty);
                            qtyNew = getQty(entity, qtyNew);
                            if (null != qtyNew) {
                                qtyList.add(qtyNew.stripTrailingZeros().toPlainString());
                            }
                        }
                    }
                    // If no part yields a value, baseQty stays empty and the empty string is still
                    // written for this entry.
                    if (qtyList.size() > 0) {
                        // Example: 10 -> 12↑ splits into 10 and 12↑, arrows are removed and each
                        // is converted; with a one-to-one unit ratio the result is 10 -> 12↑, and
                        // trailing zeros are stripped so 12.00 becomes 12.
                        baseQty = String.join(" -> ", qtyList);
                        // Any text without ↑ ends with ↓ after the rebuild, including text that
                        // had no arrow at all.
                        if (qtyInXlog.contains("↑")) {
                            baseQty = baseQty + "↑";
                        } else {
                            baseQty = baseQty + "↓";
                        }
                    }
                } else {
                    baseQty = qtyInXlog;
                }
                // Parameters follow the placeholder order of updateSql: base quantity first, then
                // entry id.
                paramsList.add(new Object[]{baseQty, entity.getManufactureEntryId()});
            });

            result.setLog(String.format(ResManager.loadKDString("组装SQL参数的size：%s", "BaseQty4OmXLogUpgradeServiceImpl_4",
                    "mmc-om-mservice"), paramsList.size()));
            if (CollectionUtils.isNotEmpty(paramsList)) {
                // Example: 2500 parameter rows become three batches of 1000, 1000 and 500.
                List<List<Object[]>> partition = Lists.partition(paramsList, 1000);
                result.setLog(String.format(ResManager.loadKDString("组装SQL参数切割后的size：%s", "BaseQty4OmXLogUpgradeServiceImpl_5",
                        "mmc-om-mservice"), partition.size()));
                for (List<Object[]> objects : partition) {
                    batchUpdate(scmRoute, objects, updateSql);
                }
            }
        } catch (Exception e) {
            logger.error(e);
            result.setLog(e.toString());
            result.setSuccess(false);
            return result;
        } finally {
            if (null != logEntryDataSet) {
                logEntryDataSet.close();
            }
        }
        result.setSuccess(true);
        return result;
    }

    private BigDecimal getQty(SubinStorageEntity subinStorageEntity, BigDecimal qty){
        try {
            // Any Throwable from the conversion yields zero, so a failed conversion writes 0 for
            // that value instead of stopping the upgrade.
            return UnitConvertHelper.calculateNewQty(qty, subinStorageEntity.getBaseunit(), subinStorageEntity.getUnit(), subinStorageEntity.getMaterielmasterid(), new StringBuilder());
        } catch (Throwable throwable) {
            return BigDecimal.ZERO;
        }
    }

    private void batchUpdate(DBRoute scmRoute, List<Object[]> objects, String updateSql) {
        // Each batch is submitted as a pool task carrying the request context; the caller sets the
        // success flag without checking the task's outcome.
        ThreadPools.executeOnceIncludeRequestContext("QtyUpgradeServiceImpl", ThreadLifeCycleManager.wrapRunnable(() -> {
            DB.executeBatch(scmRoute, updateSql, objects);
        }));
    }
}
