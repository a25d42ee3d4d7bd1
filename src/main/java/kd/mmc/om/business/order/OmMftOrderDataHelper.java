/*
 * Fills default values into outsourcing production orders in place and returns the same list.
 * Blank bill and close statuses become A, an unset transaction type is looked up by the order's
 * org, blank row close statuses become A, and a zero plan base quantity is converted from planqty.
 */
package kd.mmc.om.business.order;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.mmc.om.mservice.old.OmTransactionServiceImpl;

/**
 * 委外生产工单默认值
 */
public class OmMftOrderDataHelper {

	public static List<DynamicObject> batchSetDefValue(List<DynamicObject> orders) {
		OmTransactionServiceImpl transactionService = new OmTransactionServiceImpl();
		for (DynamicObject order : orders) {
			setIfBlank(order, "billstatus", "A");
			setIfBlank(order, "closestatus", "A");
			// A transaction type of 0 counts as unset; a type that is already set is kept.
			if (order.getLong("transactiontype") == 0L) {
				order.set("transactiontype", transactionService.getTransaction(order.getLong("org")));
			}
			for (DynamicObject entry : order.getDynamicObjectCollection("billentry")) {
				setIfBlank(entry, "rowclosestatus", "A");
				// The check uses compareTo, so 0 and 0.00 both count as unset. For example,
				// planqty 4 with a conversion of 3/2 from unit to base unit gives 6.
				if (entry.getBigDecimal("planbaseqty").compareTo(BigDecimal.ZERO) == 0) {
					// 计划数量按物料换算为基本单位数量
					entry.set("planbaseqty", UnitConvertHelper.calculateNewQty(entry.getBigDecimal("planqty"),
							entry.getLong("baseunit"), entry.getLong("unit"), entry.getLong("material"), new StringBuilder()));
				}
			}
		}
		return orders;
	}

	/**
	 * Only a null, empty or whitespace value is replaced, so values the caller already set
	 * survive.
	 */
	private static void setIfBlank(DynamicObject obj, String name, String value) {
		if (StringUtils.isBlank(obj.getString(name))) {
			obj.set(name, value);
		}
	}
}
