/*
 * Service contract for closing order rows, either one row with its order id or a list of id maps.
 */
package kd.mmc.om.mservice.api.old;

import java.util.List;
import java.util.Map;

public interface IOmPmOrderCloseService {

	void closeOrder(Long orderEntryIds, Long orderId);

	void closeOrder(List<Map<String, Long>> orderEntryList);
}
