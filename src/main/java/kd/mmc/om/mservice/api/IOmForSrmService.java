/*
 * Service contract for warehouse lookups, quantity queries and bill deletion, each taking a
 * parameter map. The host calls getWarehouseBySupplierId with supplier ids under the key
 * supplierIds.
 */
package kd.mmc.om.mservice.api;

import java.util.Map;
import java.util.Set;

public interface IOmForSrmService {

	Map<Long, String> getWarehouseBySupplierId(Map<String, Set<Long>> supplierIdsMap);

	Map<String, String> getWarehouseBySupplierIdAndOrg(Map<String, Set<String>> paramMap);

	Map<String, Map<String, String>> getInWarehouseBaseQtyByMainBillId(Map<String, String> paramMap);

	Map<String, Map<String, Object>> deleteOmBill(Map<String, Set<Long>> billTypeAndBillIds);

	Map<String, Map<String, String>> getStockSumBaseQty(Map<String, String> paramMap);
}
