/*
 * Service contract returning a boolean for any object argument; it may throw KDBizException.
 */
package kd.mmc.om.mservice.api;

import kd.bos.exception.KDBizException;

public interface IOMNewFlowService {

	boolean getOMNewFlowValue(Object obj) throws KDBizException;
}
