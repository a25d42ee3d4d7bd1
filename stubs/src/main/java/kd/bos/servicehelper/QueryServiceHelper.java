// Stand-in for the platform's kd.bos.servicehelper.QueryServiceHelper: queries over the stand-in's
// store; rows are keyed by the select names (aliases where given).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * Rows come in store order here, as algoKey and orderBys are ignored, whereas the platform
     * sorts by orderBys.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        String[][] select = QueryEngine.parseSelect(selectFields);
        String[] columns = new String[select.length];
        for (int i = 0; i < select.length; i++) {
            columns[i] = select[i][0];
        }
        List<Object[]> rows = new ArrayList<>();
        for (QueryEngine.Hit hit : QueryEngine.match(entityName, select, filters)) {
            Object[] row = new Object[select.length];
            for (int i = 0; i < select.length; i++) {
                row[i] = QueryEngine.value(hit, select[i][1]);
            }
            rows.add(row);
        }
        return new DataSet(columns, rows);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        String[][] select = QueryEngine.parseSelect(selectFields);
        DynamicObjectCollection rows = new DynamicObjectCollection(entityName);
        for (QueryEngine.Hit hit : QueryEngine.match(entityName, select, filters)) {
            DynamicObject row = new DynamicObject((IDataEntityType) null);
            for (String[] field : select) {
                row.set(field[0], QueryEngine.value(hit, field[1]));
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !QueryEngine.match(entityName, new String[0][], filters).isEmpty();
    }

    /**
     * orderBys is ignored here, so top keeps the first pks in store order, not in the platform's
     * sorted order.
     */
    public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBys,
            int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject bill : QueryEngine.bills(entityName, filters)) {
            if (top < 0 || pks.size() < top) {
                pks.add(bill.getPkValue());
            }
        }
        return pks;
    }
}
