/*
 * Finds which completion in-bills were generated from process reports. It queries the primary keys
 * of im_mdc_omcmplinbill records whose id is in the given set and that have a row with
 * srcbillentity om_processreport. The single-id check reuses the set filter.
 */
package kd.mmc.om.common.inbill;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 委外完工入库单：由委外工序汇报生成的为工序委外（OPM）入库单
 */
public class OmInBillHelper {

	public static final String IM_MDC_OMCMPLINBILL = "im_mdc_omcmplinbill";
	public static final String OM_PROCESSREPORT = "om_processreport";

	public static boolean isOpmBill(Long billId) {
		// A null id returns false without a query.
		return billId != null && !filterOpmBill(Collections.singleton(billId)).isEmpty();
	}

	public static Set<Long> filterOpmBill(Set<Long> billIds) {
		Set<Long> opmBillIds = new HashSet<>(16);
		// A null or empty input returns an empty set and skips the query.
		if (billIds == null || billIds.isEmpty()) {
			return opmBillIds;
		}
		QFilter filter = new QFilter("id", "in", billIds).and("billentry.srcbillentity", "=", OM_PROCESSREPORT);
		for (Object billId : QueryServiceHelper.queryPrimaryKeys(OmInBillHelper.class.getName(), IM_MDC_OMCMPLINBILL,
				filter.toArray(), null, -1)) {
			// Keys go through toString, so a key of any numeric type comes back as a Long.
			opmBillIds.add(Long.valueOf(billId.toString()));
		}
		return opmBillIds;
	}
}
