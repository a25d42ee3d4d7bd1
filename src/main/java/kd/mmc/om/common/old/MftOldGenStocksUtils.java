/*
 * Computes the work-in-process quantity of one component-list row from its stored quantities. The
 * result is floored at zero, so 10 issued, 2 fed, 3 returned and 12 used gives -3 and returns 0.
 */
package kd.mmc.om.common.old;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 委外用料清单数量计算
 */
public class MftOldGenStocksUtils {

	/**
	 * 在制品数量 = 实发数量 + 投料数量 - 退料数量 - 领用数量，不小于0
	 */
	public static BigDecimal aculWIPQty(DynamicObject stockEntry) {
		BigDecimal wipQty = stockEntry.getBigDecimal("actissueqty").add(stockEntry.getBigDecimal("feedingqty"))
				.subtract(stockEntry.getBigDecimal("rejectedqty")).subtract(stockEntry.getBigDecimal("useqty"));
		return wipQty.max(BigDecimal.ZERO);
	}
}
