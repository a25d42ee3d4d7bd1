/*
 * Service contract taking an array of extended data entities and an option object, returning
 * nothing.
 */
package kd.mmc.om.mservice.api;

import kd.bos.entity.ExtendedDataEntity;

public interface IOmStockDealInvService {

	void dealInvShecheme(ExtendedDataEntity[] entitys, Object option);
}
