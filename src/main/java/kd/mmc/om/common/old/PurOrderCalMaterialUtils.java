/*
 * Recomputes each outsourcing order row's component quantities from audited (status C) issue, feed
 * and return documents. It then derives work in process and the row's pick status, and saves the
 * component lists and the order. calMaterial walks the order rows and loads each row's
 * om_componentlist, and sumBaseQty totals base quantities per material in each document entity.
 */
package kd.mmc.om.common.old;

import java.math.BigDecimal;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 委外订单用料计算：按已审核的领料、补料、退料单重算用料清单的数量和订单分录的领料状态
 */
public class PurOrderCalMaterialUtils {

	public static void calMaterial(String entity, Object orderId) {
		DynamicObject order = BusinessDataServiceHelper.loadSingle(orderId, entity);
		// An unknown order id is a silent no-op.
		if (order == null) {
			return;
		}
		for (DynamicObject orderEntry : order.getDynamicObjectCollection("billentry")) {
			Object orderEntryId = orderEntry.getPkValue();
			DynamicObject stock = BusinessDataServiceHelper.loadSingle("om_componentlist", "id,orderentryid,stockentry",
					new QFilter[] { new QFilter("orderentryid", "=", orderEntryId) });
			// A row without a component list gets an empty collection, which makes its pick status
			// C below.
			DynamicObjectCollection stockEntries = stock == null ? new DynamicObjectCollection("stockentry")
					: stock.getDynamicObjectCollection("stockentry");
			boolean issued = false;
			boolean complete = true;
			for (DynamicObject stockEntry : stockEntries) {
				Object material = stockEntry.get("material");
				BigDecimal issueQty = sumBaseQty("im_mdc_omproorder", orderEntryId, material);
				BigDecimal feedQty = sumBaseQty("im_mdc_omfeedorder", orderEntryId, material);
				BigDecimal returnQty = sumBaseQty("im_mdc_omreturnorder", orderEntryId, material);
				stockEntry.set("actissueqty", issueQty);
				stockEntry.set("feedingqty", feedQty);
				stockEntry.set("rejectedqty", returnQty);
				stockEntry.set("wipqty", MftOldGenStocksUtils.aculWIPQty(stockEntry));
				// issued becomes true if any component has a positive issue. complete stays true
				// only while every component has issue plus feed minus return at or above its
				// demand: demand 10 with issue 6, feed 2 and return 1 gives 7, which is not
				// complete.
				issued = issued || issueQty.compareTo(BigDecimal.ZERO) > 0;
				complete = complete && issueQty.add(feedQty).subtract(returnQty).compareTo(stockEntry.getBigDecimal("demandqty")) >= 0;
			}
			// 领料状态：A 未领料，B 部分领料，C 全部领料
			if (stockEntries.isEmpty() || issued && complete) {
				orderEntry.set("pickstatus", "C");
			} else {
				orderEntry.set("pickstatus", issued ? "B" : "A");
			}
			// Each component list is saved inside the loop; the order is saved once after all its
			// rows.
			if (stock != null) {
				SaveServiceHelper.update(stock);
			}
		}
		SaveServiceHelper.update(order);
	}

	private static BigDecimal sumBaseQty(String entity, Object orderEntryId, Object material) {
		QFilter filter = new QFilter("billstatus", "=", "C").and("billentry.manuentryid", "=", orderEntryId)
				.and("billentry.material", "=", material);
		BigDecimal sum = BigDecimal.ZERO;
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(PurOrderCalMaterialUtils.class.getName(), entity,
				"billentry.baseqty as baseqty", filter.toArray(), null)) {
			for (Row row : dataSet) {
				// Null quantities are skipped rather than added.
				sum = row.getBigDecimal("baseqty") == null ? sum : sum.add(row.getBigDecimal("baseqty"));
			}
		}
		return sum;
	}
}
