/*
 * Closes a list of outsourcing order rows one at a time by passing each map's orderEntryId and
 * orderId values to OmPmOrderCloseImpl.closeOrder. A map missing either key passes null for it.
 */
package kd.mmc.om.business.old;

import java.util.List;
import java.util.Map;

import kd.mmc.om.mservice.old.OmPmOrderCloseImpl;

/**
 * 委外订单批量行关闭：逐行按单行关闭的规则处理
 */
public class PurOrderClose {

	private final List<Map<String, Long>> orderEntryList;

	public PurOrderClose(List<Map<String, Long>> orderEntryList) {
		this.orderEntryList = orderEntryList;
	}

	public void doClose() {
		OmPmOrderCloseImpl closeService = new OmPmOrderCloseImpl();
		for (Map<String, Long> orderEntry : orderEntryList) {
			closeService.closeOrder(orderEntry.get("orderEntryId"), orderEntry.get("orderId"));
		}
	}
}
