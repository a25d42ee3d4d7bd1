// Replacement for the other app's kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils: a component
// row's use qty, in proportion to the audited in-qty of its outsourcing order row.
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MPDMMftGenStocksUtils {

    /** demandqty * (audited im_mdc_ominbill in-qty of the order row) / the order row's baseqty. */
    public static BigDecimal aculOMUseQty(DynamicObject stockEntry, Object orderEntryId, DynamicObject transactionType) {
        BigDecimal inQty = BigDecimal.ZERO;
        QFilter inFilter = new QFilter("billstatus", "=", "C").and("billentry.mainbillentryid", "=", orderEntryId);
        for (DynamicObject row : QueryServiceHelper.query("im_mdc_ominbill", "billentry.baseqty", inFilter.toArray())) {
            inQty = inQty.add(row.getBigDecimal("billentry.baseqty"));
        }
        DynamicObject orderEntry = QueryServiceHelper.queryOne("pm_om_purorderbill", "billentry.baseqty",
                new QFilter("billentry.id", "=", orderEntryId).toArray());
        BigDecimal orderQty = orderEntry == null ? BigDecimal.ZERO : orderEntry.getBigDecimal("billentry.baseqty");
        if (orderQty.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return stockEntry.getBigDecimal("demandqty").multiply(inQty).divide(orderQty, 10, RoundingMode.HALF_UP);
    }
}
