/*
 * Closes outsourcing production order rows by row id. It loads every order holding any requested
 * row, marks those rows B, and closes an order (status B, close date, current user) once all of
 * its rows are B. The requested ids must all exist: if any is missing, it throws before saving.
 * All orders are written in one update.
 */
package kd.mmc.om.common.order.utils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 委外生产工单行关闭
 */
public class OmOrderCloseUtils {

	public static final String OM_MFTORDER = "om_mftorder";

	/**
	 * 关闭指定的工单分录行；整单分录都已行关闭时关闭整单。任一分录不存在时不做任何修改。
	 */
	public static void batchCloseOrder(Set<Long> orderEntryidSet) {
		// Null or empty input returns without loading anything.
		if (orderEntryidSet == null || orderEntryidSet.isEmpty()) {
			return;
		}
		DynamicObject[] orders = BusinessDataServiceHelper.load(OM_MFTORDER,
				"id,closestatus,closedate,closer,billentry.id,billentry.rowclosestatus",
				new QFilter("billentry.id", "in", orderEntryidSet).toArray());
		// Each id found on a loaded row is removed from this copy, so whatever is left was not
		// found in any order.
		Set<Long> missingEntryIds = new HashSet<>(orderEntryidSet);
		for (DynamicObject order : orders) {
			for (DynamicObject entry : order.getDynamicObjectCollection("billentry")) {
				if (missingEntryIds.remove(entry.getLong("id"))) {
					entry.set("rowclosestatus", "B");
				}
			}
		}
		// Thrown before the save, so rows marked B in memory are never stored and the call changes
		// nothing.
		if (!missingEntryIds.isEmpty()) {
			String message = String.format(ResManager.loadKDString("委外生产工单分录%s不存在。", "OmOrderCloseUtils_0", "mmc-om-common"), missingEntryIds);
			throw new KDBizException(new ErrorCode("batchCloseOrder", message));
		}
		for (DynamicObject order : orders) {
			// Rows closed by earlier calls count too, so an order closes on whichever call closes
			// its last open row.
			boolean allClosed = order.getDynamicObjectCollection("billentry").stream()
					.allMatch(entry -> "B".equals(entry.getString("rowclosestatus")));
			if (allClosed) {
				order.set("closestatus", "B");
				order.set("closedate", new Date());
				order.set("closer", UserServiceHelper.getCurrentUserId());
			}
		}
		SaveServiceHelper.update(orders);
	}
}
