/*
 * Service contract for outsourcing production orders: closing rows by row id, and filling default
 * values into a batch of orders. Either call may throw KDBizException.
 */
package kd.mmc.om.mservice.api;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public interface IMftOrderService {

	void batchCloseOrder(Set<Long> orderEntryidSet) throws KDBizException;

	List<DynamicObject> batchSetDefValue(List<DynamicObject> orders) throws KDBizException;
}
