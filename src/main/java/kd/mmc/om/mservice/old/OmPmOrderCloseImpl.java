/*
 * Closes outsourcing purchase order entries and, once every entry is row-closed, closes the order
 * itself. The single-entry closeOrder recalculates materials and reloads the order, then finds the
 * entry by id. It then runs a chain of checks: pick status, open work-in-process on the component
 * list, unaudited related bills in four entities, and received base quantity against the lower
 * receipt limit. Any failing check returns at once. A passing entry is marked B, saved, its cache
 * cleared and its component-list use and WIP quantities recalculated, before closeOrderBill
 * decides whether the whole bill closes; the list overload hands the work to PurOrderClose
 * instead.
 */
package kd.mmc.om.mservice.old;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.om.business.old.PurOrderClose;
import kd.mmc.om.common.old.MftOldGenStocksUtils;
import kd.mmc.om.common.old.PurOrderCalMaterialUtils;
import kd.mmc.om.mservice.api.old.IOmPmOrderCloseService;

/**	
 * 委外订单关闭
 * 
 */
public class OmPmOrderCloseImpl implements IOmPmOrderCloseService {

	private static final Log logger = LogFactory.getLog(OmPmOrderCloseImpl.class);

	/**
	 * Entity key used to load and reload the order in closeOrder.
	 */
	public static final String OM_PURORDER = "pm_om_purorderbill";


	/**
	 * 关闭委外订单的指定分录行；满足条件时将该行置为关闭，并在所有分录都关闭后关闭整单。
	 */
	@SuppressWarnings("unused")
	@Override
	public void closeOrder(Long orderEntryIds, Long orderId) {
		// 1. 根据ID 获得 委外订单
		DynamicObject omorderDynamicObject = BusinessDataServiceHelper.loadSingle(orderId, OM_PURORDER);
		if (omorderDynamicObject != null) {

			// Recalculates materials for the stored order by entity key and pk, then reloads it so
			// the object used below reflects what the recalculation saved rather than the earlier
			// copy.
			PurOrderCalMaterialUtils.calMaterial(OM_PURORDER, omorderDynamicObject.getPkValue());
			omorderDynamicObject = BusinessDataServiceHelper.loadSingle(orderId, OM_PURORDER);

			DynamicObjectCollection omOrderEntrydys = omorderDynamicObject.getDynamicObjectCollection("billentry");
			// 找到要关闭的分录行，逐项检查是否允许关闭
			for (int i = 0; i < omOrderEntrydys.size(); i++) {
				// Entries are matched by primary key against orderEntryIds; if none matches,
				// nothing changes on the entries but closeOrderBill still runs after the loop.
				if (orderEntryIds.equals(omOrderEntrydys.get(i).getPkValue())) {
					DynamicObject omOrderEntrydy = omOrderEntrydys.get(i);

					int labelNum = 0;

					DynamicObjectCollection omorderDynamicObjectQuery = 
							QueryServiceHelper.query("pm_om_purorderbill", "billentry.pickstatus",
							new QFilter[] { new QFilter("billentry.id", "=", omOrderEntrydy.getPkValue()) });
					// 领料状态为 A 或 B 时不关闭
					if (!omorderDynamicObjectQuery.isEmpty()) {
						// The first column of the first row is billentry.pickstatus, the only
						// selected field; an empty result skips this check.
						String pickStatus = (String) omorderDynamicObjectQuery.get(0).get(0);
						if ("A".equals(pickStatus) || "B".equals(pickStatus)) {
							// Every early return here and below leaves the whole method, so
							// closeOrderBill is skipped too, not just this entry.
							return;
						}
					}

					DynamicObject transactiontype=QueryServiceHelper.queryOne("mpdm_transactout", "id,name,number,controlscope",
							new QFilter[] { new QFilter("id", "=", omorderDynamicObject.getLong("transactiontype")) });

					// The controlscope of the order's transaction type decides which component
					// entries count: A or C checks every entry, B only key parts.
					boolean existsStock = findUnProStock(orderEntryIds,transactiontype.getString("controlscope"));
					if (existsStock) {
						return;
					}

					// 存在未审核的关联单据时不关闭
					
					boolean existsManuinbill = findUnAuditBillByEntityId(orderEntryIds,"im_mdc_ominbill");
					// The inbound bill is matched on mainbillentryid, the other three bills on
					// manuentryid; see findUnAuditBillByEntityId.
					if (existsManuinbill) {
						return;
					}
					
					boolean existsProorder = findUnAuditBillByEntityId(orderEntryIds,"im_mdc_omproorder");
					if (existsProorder) {
						return;
					}
					
					boolean  existsReturnorder = findUnAuditBillByEntityId(orderEntryIds,"im_mdc_omreturnorder");
					if (existsReturnorder) {
						return;
					}

					boolean existsFeedorder = findUnAuditBillByEntityId(orderEntryIds, "im_mdc_omfeedorder");
					
					if (existsFeedorder) {
						return;
					}

					// 入库基本数量小于收货下限基本数量时不关闭
					BigDecimal invbaseqty = omOrderEntrydys.get(i).getBigDecimal("invbaseqty");
					BigDecimal receivebaseqtydown = omOrderEntrydys.get(i)
							.getBigDecimal("receivebaseqtydown");
					// Example: invbaseqty 90 against receivebaseqtydown 95 gives compareTo -1, so
					// the entry stays open; at 95 or above it goes on to close.
					if (invbaseqty.compareTo(receivebaseqtydown) < 0) {
						return;
					}
					if (labelNum == 0) {
						// B marks the row closed; closeOrderBill later tests every entry for this
						// same value.
						omOrderEntrydy.set("rowclosestatus", "B");
						SaveServiceHelper.update(omorderDynamicObject);
						// 清除缓存
						DynamicObjectCollection entryEntity = omorderDynamicObject
								.getDynamicObjectCollection("billentry");
						if (!entryEntity.isEmpty()) {
							IDataEntityType dataEntityType = entryEntity.get(0).getDataEntityType();
							DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
							// Drops cached entities of the entry type so later loads read the
							// saved close status instead of a stale cached copy.
							cacheManager.removeByDt();
						}

						// Recomputes use and WIP quantities on this entry's component list only
						// after the row close has been saved.
						reCulStockWipqty(orderEntryIds);
					}
				}
			}

			// Works on the in-memory order, which carries the new row status when a close went
			// through.
			closeOrderBill(omorderDynamicObject);

		}
	}

	/**
	 * 所有分录都已行关闭时，关闭整张单据
	 * 	
	 * @param omorderDynamicObject
	 */
	private static void closeOrderBill(DynamicObject omorderDynamicObject) {
		DynamicObjectCollection omOrderEntrydys = omorderDynamicObject.getDynamicObjectCollection("billentry");
		int flag = 0;
		// flag becomes 1 at the first entry whose rowclosestatus is not B; with an empty entry
		// collection flag stays 0 and the bill is closed.
		for (int i = 0; i < omOrderEntrydys.size(); i++) {
			if (!"B".equals(omOrderEntrydys.get(i).getString("rowclosestatus"))) {
				flag = 1;
				break;
			}
		}
		if (0 == flag) {
			omorderDynamicObject.set("closestatus", "B");
			omorderDynamicObject.set("closedate", new Date());
			@SuppressWarnings("deprecation")
			RequestContext requestContext = RequestContext.get();
			// The current user id from the request context is parsed to a long and stored as the
			// closer; a non-numeric id throws NumberFormatException.
			long userID = Long.parseLong(requestContext.getUserId());
			omorderDynamicObject.set("closer", userID);
			SaveServiceHelper.update(omorderDynamicObject);
			// 清除缓存
			DynamicObjectCollection entryEntity = omorderDynamicObject
					.getDynamicObjectCollection("billentry");
			if (!entryEntity.isEmpty()) {
				IDataEntityType dataEntityType = entryEntity.get(0).getDataEntityType();
				DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
				cacheManager.removeByDt();
			}
		}

	}
	/**
	 * 是否存在允许负数且在制数量大于0的用料（控制范围为 B 时只看关键件）
	 * @param orderEntryid
	 * @param controlscope
	 * @return true,如果存在 
	 */
	private static boolean findUnProStock(Long orderEntryid, String controlscope) {
		QFilter stockFilter = new QFilter("orderentryid", "=", orderEntryid);
		DynamicObject stockDym = BusinessDataServiceHelper.loadSingle("om_componentlist",
				"stockentry,stockentry.iscannegative,stockentry.wipqty,stockentry.iskeypart", new QFilter[] { stockFilter });

		// No component list, or no stock entries, means nothing blocks the close.
		if (stockDym == null) {
			return false;
		} else {
			DynamicObjectCollection stockEntrys = stockDym.getDynamicObjectCollection("stockentry");
			if(stockEntrys==null) {
				return false;
			}else {
				// Example: an entry with iscannegative true and wipqty 3 returns true under scope
				// A or C, but under B only if iskeypart is also true; any other scope value
				// returns false.
				if("C".equals(controlscope) || "A".equals(controlscope)) {
					for(DynamicObject stockEntry:stockEntrys) {
						if(stockEntry.getBoolean("iscannegative")
								&& stockEntry.getBigDecimal("wipqty").compareTo(BigDecimal.ZERO)>0){
							return true;
						}
					}
				}else if("B".equals(controlscope)){
					for(DynamicObject stockEntry:stockEntrys) {
						if(stockEntry.getBoolean("iscannegative") && stockEntry.getBoolean("iskeypart")
								&& stockEntry.getBigDecimal("wipqty").compareTo(BigDecimal.ZERO)>0){
							return true;
						}
					}
				}
				
				return false;
			}
		}
	}

	/**
	 * 重新计算用料清单的领用数量和在制品数量
	 * @param orderEntryid
	 */
	private static void reCulStockWipqty(long orderEntryid) {
		// Loads only the fields the quantity utilities read; if no component list exists for the
		// entry nothing is recalculated.
		QFilter stockFilter = new QFilter("orderentryid", "=", orderEntryid);
		DynamicObject stockDym = BusinessDataServiceHelper.loadSingle("om_componentlist",
				"transactiontypeid,orderentryid,baseqty,transactiontypeid.deduction,"
				+ "stockentry,stockentry.demandqty,stockentry.wipqty,stockentry.useqty,stockentry.iscannegative,"
				+ "stockentry.qtytype,stockentry.actissueqty,stockentry.feedingqty,stockentry.rejectedqty,"
				+ "stockentry.oprno,stockentry.processseq",
				new QFilter[] { stockFilter });

		if (stockDym == null) {
			return ;
		} else {
			DynamicObjectCollection stockEntryDym = stockDym.getDynamicObjectCollection("stockentry");
			if(stockEntryDym!=null) {
				for (int i = 0; i < stockEntryDym.size(); i++) {					
					DynamicObject stockEntry=stockEntryDym.get(i);
					//计算领用
					BigDecimal useQty = MPDMMftGenStocksUtils.aculOMUseQty(stockEntry, 
							stockDym.getDynamicObject("orderentryid").getPkValue(),
							stockDym.getDynamicObject("transactiontypeid"));
					stockEntry.set("useqty", useQty);
					//重新计算在制品数量
					BigDecimal wipQty=MftOldGenStocksUtils.aculWIPQty(stockEntry);
					stockEntry.set("wipqty", wipQty);
				} 
				// One save writes all recalculated stock entries of the list together.
				SaveServiceHelper.update(stockDym);
			}
		}
		
	}
	

	
	/**
	 * 关联单据中存在未审核单据时，返回true
	 * @param pkValue
	 * @param entityid
	 * @return
	 */
	private static boolean findUnAuditBillByEntityId(Object pkValue,String entityid) {
		// Related bills point back to the order entry through manuentryid, except the inbound bill
		// which uses mainbillentryid; any billstatus other than C counts as not yet audited.
		QFilter manuFilter= new QFilter("billentry.manuentryid","=", pkValue);
		if("im_mdc_ominbill".equals(entityid)) {
			manuFilter=new QFilter("billentry.mainbillentryid","=", pkValue);
		}
		manuFilter=manuFilter.and(new QFilter("billstatus", "!=", "C"));
		return QueryServiceHelper.exists(entityid,new QFilter[] {manuFilter});
	}

	@Override
	public void closeOrder(List<Map<String, Long>> orderEntryList) {
		// A null or empty list only logs; otherwise PurOrderClose performs the close for all given
		// entry maps.
		if(orderEntryList!=null &&!orderEntryList.isEmpty()) {
			PurOrderClose close =new PurOrderClose(orderEntryList);
			close.doClose();
		}else {
			logger.info("传入参数为空");
		}
	}

}
