/*
 * Service contract looking up an org's transaction type record, for one org or for several keyed
 * by org id.
 */
package kd.mmc.om.mservice.api.old;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface IOmTransactionService {

	DynamicObject getTransaction(Long orgId);

	Map<Long, DynamicObject> getTransactionMap(Set<Long> orgIds);
}
