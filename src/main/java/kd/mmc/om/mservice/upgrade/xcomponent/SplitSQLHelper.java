/*
 * Splits a table into contiguous half-open id ranges [from, to) so callers can copy it in batches.
 * getExecSqlParams reads the row count and the min and max of the id column. For large tables it
 * runs one lookup query per batch to find each upper bound. It then reorders the ranges by a
 * stride of three under keys 1..n.
 */
package kd.mmc.om.mservice.upgrade.xcomponent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SplitSQLHelper {
    /**
     * 获取拆分后的参数
     */
    public static Map<Integer, Object[]> getExecSqlParams(String algoKey, DBRoute route, String splitTablename, String idcol, int BATCH_EXEC_NUMS) {
        StringBuilder countSql = new StringBuilder("select count(1) as count,").append("min(").append(idcol).append(") as minid,").append("max(").append(idcol).append(") as maxid").append(" from ").append(splitTablename);
        long count = 0;
        long minid = 0;
        long maxid = 0;
        try (DataSet countSet = DB.queryDataSet(algoKey, route, countSql.toString())) {
            for (Row row : countSet) {
                count = row.getLong("count");
                if (count > 0) {
                    minid = row.getLong("minid");
                    maxid = row.getLong("maxid");
                    break;
                }
            }
        }
        if (count <= 0) {
            return Collections.emptyMap();
        } else if (count <= BATCH_EXEC_NUMS) {
            // Small table: one range whose upper bound is maxid + 1, so that a bound of the form
            // col < ? still includes the largest id.
            return Collections.singletonMap(1, new Object[] {minid, maxid + 1});
        }
        // 批次数
        BigDecimal countbd = new BigDecimal(count);
        // The batch count rounds up, and the batch size must be non-zero when this line is
        // reached; for example, 450000 rows at 200000 per batch gives 3 batches.
        BigDecimal divide = countbd.divide(new BigDecimal(BATCH_EXEC_NUMS), 0, RoundingMode.CEILING);
        int batchs = divide.intValue();
        Map<Integer, Object[]> params = new HashMap<>(batchs);
        Map<Integer, Object[]> paramsReorder = new HashMap<>(batchs);
        long idFrom = minid, idTo = 0;
        StringBuilder nextIdSql =
            new StringBuilder("select top 1,").append(BATCH_EXEC_NUMS).append(" ").append(idcol).append(" as id").append(" from ").append(splitTablename).append(" where ").append(idcol).append(" >= ?")
                .append(" order by ").append(idcol);
        for (int i = 1; i <= batchs; i++) {
            Object[] param = new Object[2];
            if (i == batchs) {
                // The last range ends at maxid + 1 instead of at a looked-up id, so the rows left
                // after the earlier ranges fall into it.
                idTo = maxid + 1;
            } else {
                // 取从 idFrom 起第 BATCH_EXEC_NUMS 条记录的 id 作为本批次的上界
                try (DataSet nextIdtoSet = getNextIdtoSet(algoKey, route, idFrom, nextIdSql.toString())) {
                    if (nextIdtoSet.hasNext()) {
                        Row row = nextIdtoSet.next();
                        // If the lookup returns no row, idTo keeps its previous value.
                        idTo = row.getLong("id");
                    }
                }
            }
            param[0] = idFrom;
            param[1] = idTo;
            params.put(i, param);
            // Each range starts where the previous one ended, so with half-open bounds no id
            // between two ranges is read twice.
            idFrom = idTo;
        }
        int index = 1;
        // Reorders by a stride of three: with 5 batches, the new keys 1..5 hold the original
        // ranges 1, 4, 2, 5, 3.
        for (int i = 1; i <= 3; i++) {
            for (int j = i; j <= batchs; j+=3) {
                Object[] param = params.get(j);
                paramsReorder.put(index, param);
                index++;
            }
        }
        return paramsReorder;
    }
    /**
     * 获取nextId数据集
     */
    private static DataSet getNextIdtoSet(String algoKey, DBRoute route, long idFrom, String nextIdSql) {
        return DB.queryDataSet(algoKey, route, nextIdSql, new Object[] {idFrom});
    }
}
