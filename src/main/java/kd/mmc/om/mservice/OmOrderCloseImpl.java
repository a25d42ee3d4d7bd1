/*
 * Exposes batch closing of order entries as a service, handing the entry id set directly to
 * OmOrderCloseUtils.batchCloseOrder.
 */
package kd.mmc.om.mservice;

import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.mmc.om.common.order.utils.OmOrderCloseUtils;
import kd.mmc.om.mservice.api.IOmOrderCloseService;

public class OmOrderCloseImpl implements IOmOrderCloseService {

	@Override
	public void batchCloseOrder(Set<Long> orderEntryidSet) throws KDBizException {
		OmOrderCloseUtils.batchCloseOrder(orderEntryidSet);
	}

}
