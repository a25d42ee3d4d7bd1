/*
 * Delegates both service calls without logic of its own: batch closing of order entries goes to
 * OmOrderCloseUtils, and filling default values on a list of orders goes to OmMftOrderDataHelper,
 * whose returned list is passed back unchanged.
 */
package kd.mmc.om.mservice;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.mmc.om.business.order.OmMftOrderDataHelper;
import kd.mmc.om.common.order.utils.OmOrderCloseUtils;
import kd.mmc.om.mservice.api.IMftOrderService;

public class MftOrderServiceImpl implements IMftOrderService {

	@Override
	public void batchCloseOrder(Set<Long> orderEntryidSet) throws KDBizException {
		OmOrderCloseUtils.batchCloseOrder(orderEntryidSet);
	}

	@Override
	public List<DynamicObject> batchSetDefValue(List<DynamicObject> orders) throws KDBizException {
		return OmMftOrderDataHelper.batchSetDefValue(orders);
	}

}
