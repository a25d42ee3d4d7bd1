/*
 * Picks a transaction type from mpdm_transactout for an organisation. It builds the org's
 * base-data filter with status C and enable 1 conditions and tries records with isfault true
 * first, then any matching record, returning null when none exists; getTransactionMap repeats this
 * per org id.
 */
package kd.mmc.om.mservice.old;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.om.mservice.api.old.IOmTransactionService;

public class OmTransactionServiceImpl implements IOmTransactionService {

	@Override
	public DynamicObject getTransaction(Long orgId) {
		
		QFilter qfilter = getTransQFilter(orgId);
		
		// 优先取 isfault 为 true 的事务类型
		qfilter.and(new QFilter("isfault", "=", true));
		// exists is checked first so loadSingleFromCache is only called when a match is known.
		if(QueryServiceHelper.exists("mpdm_transactout", new QFilter[] {qfilter})){
			return BusinessDataServiceHelper.loadSingleFromCache("mpdm_transactout",
					new QFilter[] {qfilter});
		}
		
		// 否则取任一可用的事务类型
		QFilter qf1 = getTransQFilter(orgId);
		if(QueryServiceHelper.exists("mpdm_transactout", new QFilter[] {qf1})){
			return BusinessDataServiceHelper.loadSingleFromCache("mpdm_transactout",
					new QFilter[] {qf1});
		}
			
			
		
		return null;
	}

	private QFilter getTransQFilter(Long orgId) {
		QFilter qfilter=BaseDataServiceHelper.getBaseDataFilter("mpdm_transactout", orgId);
		qfilter.and(new QFilter("status", "=", "C"));
		qfilter.and(new QFilter("enable", "=", "1"));
		return qfilter;
	}

	@Override
	public Map<Long, DynamicObject> getTransactionMap(Set<Long> orgIds) {
		Objects.requireNonNull(orgIds);
		// Each org in the set gets a map entry, with null as the value when no transaction type is
		// found; a null set throws.
		Map<Long, DynamicObject> map=new HashMap<>(orgIds.size());
		for (Long orgId : orgIds) {
			map.put(orgId, getTransaction(orgId));
		}
		return map;
	}

}
