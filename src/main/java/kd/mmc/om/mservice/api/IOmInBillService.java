/*
 * Service contract telling which completion in-bills come from process reports, for one bill or a
 * set.
 */
package kd.mmc.om.mservice.api;

import java.util.Set;

import kd.bos.exception.KDBizException;

public interface IOmInBillService {

	boolean isOpmBill(Long billId) throws KDBizException;

	Set<Long> filterOpmBill(Set<Long> billIds) throws KDBizException;
}
