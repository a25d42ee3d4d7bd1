/*
 * Exposes inbound-bill checks as a service by passing each call directly to OmInBillHelper: one
 * tests a single bill id, the other filters a set.
 */
package kd.mmc.om.mservice;

import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.mmc.om.common.inbill.OmInBillHelper;
import kd.mmc.om.mservice.api.IOmInBillService;

public class OmInBillServiceImpl implements IOmInBillService {

	@Override
	public boolean isOpmBill(Long billId) throws KDBizException {
		return OmInBillHelper.isOpmBill(billId);
	}

	@Override
	public Set<Long> filterOpmBill(Set<Long> billIds) throws KDBizException {
		return OmInBillHelper.filterOpmBill(billIds);
	}

}
