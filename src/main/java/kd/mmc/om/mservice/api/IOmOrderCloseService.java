/*
 * Service contract for closing outsourcing production order rows by their row ids.
 */
package kd.mmc.om.mservice.api;

import java.util.Set;

import kd.bos.exception.KDBizException;

public interface IOmOrderCloseService {

	void batchCloseOrder(Set<Long> orderEntryidSet) throws KDBizException;
}
