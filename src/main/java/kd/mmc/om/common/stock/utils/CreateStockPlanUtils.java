/*
 * Builds, replaces or hands back the material plans of outsourcing apply-bill rows, depending on
 * the operation, and collects them in an OutPurApplyData for the caller to persist. On save, each
 * row's plan is built from its BOM, with demand scaled from the row's base quantity. The caller
 * does the actual saving, updating and deleting.
 */
package kd.mmc.om.common.stock.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 按委外申请单分录的BOM生成委外用料计划
 */
public class CreateStockPlanUtils {

	/**
	 * save：重新生成分录的用料计划；delete：删除分录的用料计划；其他操作：返回已有的用料计划以更新状态。
	 * 申请单没有分录时返回null。
	 */
	public static OutPurApplyData getStockPlans(DynamicObject[] outPurapplybills, String operation, String stockPlanEntity) {
		// Row ids from all bills are gathered first, because every branch below works from them.
		Set<Long> entryIds = new HashSet<>(16);
		for (DynamicObject bill : outPurapplybills) {
			for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
				entryIds.add(entry.getLong("id"));
			}
		}
		if (entryIds.isEmpty()) {
			// Bills without any rows give null rather than an empty result.
			return null;
		}
		OutPurApplyData data = new OutPurApplyData(new Date(), UserServiceHelper.getCurrentUserId());
		if ("delete".equals(operation)) {
			// Delete needs only the row ids, so no existing plan is loaded.
			data.getDeleteOrderEntryIds().addAll(entryIds);
			return data;
		}
		Map<Object, DynamicObject> oldStocks = BusinessDataServiceHelper.loadFromCache(stockPlanEntity,
				new QFilter("sourcebillid", "in", entryIds).toArray());
		// Any operation other than save or delete, null included, returns the existing plans for
		// the caller to update, keyed by plan id.
		if (!"save".equals(operation)) {
			for (DynamicObject stock : oldStocks.values()) {
				data.getStockMap().put(stock.getLong("id"), stock);
				data.getUpdateStocks().add(stock);
			}
			return data;
		}
		for (DynamicObject stock : oldStocks.values()) {
			// On save, the rows that already have plans are marked for deletion, so a second save
			// replaces the plans instead of adding copies.
			data.getDeleteOrderEntryIds().add(stock.getLong("sourcebillid"));
		}
		for (DynamicObject bill : outPurapplybills) {
			List<String> errors = new ArrayList<>();
			for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
				DynamicObject bom = entry.getDynamicObject("bom");
				// A row without a BOM only adds an error message; the bill's other rows still get
				// plans.
				if (bom == null) {
					errors.add(String.format(ResManager.loadKDString("%1$s第%2$s行分录没有BOM，无法生成委外用料计划。", "CreateStockPlanUtils_0", "mmc-om-common"),
							bill.getString("billno"), entry.getInt("seq")));
				} else {
					data.getSaveStocks().add(createStockPlan(bill, entry, bom, stockPlanEntity));
				}
			}
			if (!errors.isEmpty()) {
				// The error list is stored as its toString text, one entry per bill id that had
				// errors.
				data.getOrderErrInfoMap().put(bill.getLong("id"), errors.toString());
			}
		}
		return data;
	}

	private static DynamicObject createStockPlan(DynamicObject bill, DynamicObject entry, DynamicObject bom, String stockPlanEntity) {
		BigDecimal baseQty = entry.getBigDecimal("baseqty");
		// New plans start with status A.
		DynamicObject stock = BusinessDataServiceHelper.newDynamicObject(stockPlanEntity);
		stock.set("sourcebillid", entry.getLong("id"));
		stock.set("material", entry.get("material"));
		stock.set("baseqty", baseQty);
		stock.set("org", bill.get("org"));
		stock.set("billstatus", "A");
		DynamicObjectCollection stockEntries = stock.getDynamicObjectCollection("stockentry");
		for (DynamicObject bomEntry : bom.getDynamicObjectCollection("entry")) {
			DynamicObject stockEntry = stockEntries.addNew();
			stockEntry.set("material", bomEntry.get("entrymaterial"));
			stockEntry.set("unit", bomEntry.get("entryunit"));
			// Demand is the row's base quantity times numerator over denominator, kept to 10
			// decimal places rounded half up. Base quantity 20 gives 20 × 3 / 2 = 30 for a 3/2
			// component and 20 × 1 / 4 = 5 for a 1/4 component. A zero denominator throws
			// ArithmeticException.
			stockEntry.set("demandqty", baseQty.multiply(bomEntry.getBigDecimal("entryqtynumerator"))
					.divide(bomEntry.getBigDecimal("entryqtydenominator"), 10, RoundingMode.HALF_UP));
		}
		return stock;
	}
}
