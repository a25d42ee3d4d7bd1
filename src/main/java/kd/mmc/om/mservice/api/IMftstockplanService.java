/*
 * Service contract that builds, updates or deletes material plans from apply bills for an
 * operation, returning an ErrorCode.
 */
package kd.mmc.om.mservice.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;

public interface IMftstockplanService {

	ErrorCode createMftstockplan(DynamicObject[] outPurapplybills, String operation);
}
