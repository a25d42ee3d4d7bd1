/*
 * Service contract that pushes component lists on, keyed by order row ids, returning a result map.
 */
package kd.mmc.om.mservice.api;

import java.util.Map;
import java.util.Set;

public interface IMftstockAutoPushService {

	Map<String, Object> mftstockAutoPushByOrderEntryIds(Map<String, Set<Long>> orderEntryIdsMap);
}
