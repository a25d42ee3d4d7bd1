/*
 * Fills in defaults on stock bill data entities for the current user. For each bill it sets the
 * settlement currency from the company of "org", takes the department, operator and operator group
 * from the user's operator record in the "KCZ" groups of "outorg", and sets the transfer type. For
 * each entry row it then sets the base quantity from the material and fills in owner, keeper,
 * inventory type and status from the bill's inventory scheme. The steps run in a fixed order,
 * because transfer type "A" copies the operator that initOperatorAndGroup has just set.
 */
package kd.mmc.om.mservice;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.om.mservice.api.IOmStockDealInvService;

import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Holds no fields, so each call works only on the entities passed in and on service lookups.
 */
public class OmStockDealInvSchemeImpl implements IOmStockDealInvService {

	@Override
	public void dealInvShecheme(ExtendedDataEntity[] entitys, Object option) {
		// Read once and reused for every entity's operator and department lookups.
		long userId = UserServiceHelper.getCurrentUserId();
		for (int i = 0; i < entitys.length; i++) {
			ExtendedDataEntity entity = entitys[i];
			DynamicObject obj = entity.getDataEntity();
			DynamicObject outOrg = obj.getDynamicObject("outorg");
			DynamicObject org = obj.getDynamicObject("org");
			//获取orgid
			Long inOrgId = (Long) org.getPkValue();
			Long orgId = (Long) outOrg.getPkValue();
			//设置本位币
			this.setCurrency(obj, inOrgId);
			//获取库存业务组(bd_operatorgroup)
			Map<Object, DynamicObject> operatorGroupMap = this.getOperatorGroupMap(orgId);
			this.initDept(userId, orgId, operatorGroupMap ,obj);
			this.initOperatorAndGroup(userId,operatorGroupMap,obj);
			DynamicObject invScheme = obj.getDynamicObject("invscheme");
			// Replaces the scheme reference with a cache load of the getAllSelector fields, so the
			// flags and entry collections read below are among the loaded properties.
			invScheme = BusinessDataServiceHelper.loadSingleFromCache(invScheme.getPkValue(),
					"im_invscheme", this.getAllSelector());
			boolean isInUpdate = invScheme.getBoolean("isinupdate");
			boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
			boolean isInv=outOrg.getBoolean("fisinventory");
			//调出组织开启库存且与组织相同时设置调拨类型A,否则为B
			if(isInv&&orgId.compareTo(inOrgId)==0) {
				obj.set("transtype", "A");
				obj.set("outoperator",obj.get("operator"));
			}else {
				obj.set("transtype", "B");
			}

			DynamicObjectCollection entrycols = obj.getDynamicObjectCollection("billentry");
			int size = entrycols.size();
			for (int rowIndex = 0; rowIndex < size; rowIndex++) {
				DynamicObject entry = entrycols.get(rowIndex);
				DynamicObject material = entry.getDynamicObject("material");
				BigDecimal minpackqty = material.getBigDecimal("minpackqty");
				// Only a strictly positive minimum pack quantity overwrites baseqty; zero keeps
				// the row's existing value.
				if (BigDecimal.ZERO.compareTo(minpackqty) < 0) {
					entry.set("baseqty", minpackqty);
				}
				this.dealInvScheme(outOrg, org, invScheme, entry, isInUpdate, isOutUpdate);
			}
		}

	}

	/**
	 * The inbound and outbound blocks are independent, and a false flag leaves that side's fields
	 * on the row untouched.
	 */
	private void dealInvScheme(DynamicObject outOrg, DynamicObject inOrg, DynamicObject invScheme, DynamicObject entry,
			boolean isInUpdate, boolean isOutUpdate) {
		String ownerType = null;
		String keeperType = null;
		DynamicObject invStatus = null;
		DynamicObject defaltInvType = null;

		if (isInUpdate) {
			ownerType = invScheme.getString("ownertype");
			keeperType = invScheme.getString("keepertype");
			invStatus = this.getDefaultInvStatus(invScheme);
			defaltInvType = this.getDefaltInvtype(invScheme);
			entry.set("ownertype", ownerType);
			// When the scheme's owner type is "bd_supplier", the owner is the supplier on the
			// stock entry whose id equals srcbillentryid; for any other type, owner is not changed
			// here.
			if (null != ownerType && StringUtils.equals("bd_supplier", ownerType)) {
				entry.set("owner", this.getOwner(entry.getLong("srcbillentryid")));
			}
			entry.set("invtype", defaltInvType);
			entry.set("invstatus", invStatus);
			entry.set("keepertype", keeperType);
			// Unlike owner, a non-supplier keeper is always overwritten, in this case with the
			// inbound org.
			if (null != keeperType && StringUtils.equals("bd_supplier", keeperType)) {
				// Looks up the supplier by the source header id (srcbillid), while owner uses the
				// source entry id.
				entry.set("keeper", this.getSupplier(entry.getLong("srcbillid")));
			} else {
				entry.set("keeper", inOrg);
			}
		}
		String outOwnerType = null;
		String outKeeperType = null;
		DynamicObject outInvStatus = null;
		DynamicObject defaltOutInvType = null;
		if (isOutUpdate) {
			outOwnerType = invScheme.getString("outownertype");
			outKeeperType = invScheme.getString("outkeepertype");
			outInvStatus = this.getDefaultOutInvStatus(invScheme);
			defaltOutInvType = this.getDefaltOutInvtype(invScheme);
			entry.set("outownertype", outOwnerType);
			// Mirrors the inbound side: outowner uses the same srcbillentryid lookup, and a
			// non-supplier outkeeper becomes outOrg.
			if (null != outOwnerType && StringUtils.equals("bd_supplier", outOwnerType)) {
				entry.set("outowner", this.getOwner(entry.getLong("srcbillentryid")));
			}
			entry.set("outinvtype", defaltOutInvType);
			entry.set("outinvstatus", outInvStatus);
			entry.set("outkeepertype", outKeeperType);
			if (null != outKeeperType && StringUtils.equals("bd_supplier", outKeeperType)) {
				entry.set("outkeeper", this.getSupplier(entry.getLong("srcbillid")));
			} else {
				entry.set("outkeeper", outOrg);
			}
		}
	}

	/**
	 * Looks up the base currency for orgId and sets it as settlescurrency. Returns without any
	 * change when there is no accounting info, or when baseCurrencyID is missing or 0.
	 */
	private void setCurrency(DynamicObject obj, Long orgId) {
		Map<String, Long> currencyinfo = getCurrencyAndExRateTable(orgId);
		Map<Long, Long> currencyMap = new HashMap<>(128);
		if (null != currencyinfo && MapUtils.isNotEmpty(currencyinfo)) {
			Long currency = currencyinfo.get("baseCurrencyID");
			if (currency == null || currency.equals(0L)) {
				return;
			}
			currencyMap.put(orgId, currency);
			Set<Long> baseCurrencyIds = new HashSet<>(currencyMap.values());
			QFilter filter = new QFilter("id", "in", baseCurrencyIds);
			// The filter holds exactly one id, so the map holds at most that one currency.
			Map<Object, DynamicObject> bdCurrency = BusinessDataServiceHelper.loadFromCache("bd_currency",
					new QFilter[] { filter });
			if (MapUtils.isNotEmpty(bdCurrency)) {
				Long currencyId = currencyMap.get(orgId);
				obj.set("settlescurrency", bdCurrency.get(currencyId));
			}
		}
	}

	/**
	 * Resolves the company of orgId, then that company's base accounting info, from which
	 * setCurrency reads "baseCurrencyID". Returns an empty map when orgId is 0, when no company id
	 * is found, or when the info is empty.
	 */
	public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		if (orgId.longValue() != 0L) {
			Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
			if (mapOrg != null && mapOrg.get("id") != null) {
				Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long) mapOrg.get("id"));
				if (map != null && map.size() != 0) {
					return map;
				}
			}
		}

		return Collections.emptyMap();
	}

	/**
	 * Finds the current user's operator record with invalid "0" in any of the given groups. It
	 * sets that same operator and its group on both the inbound and outbound sides; if none is
	 * found, nothing changes.
	 */
	private void initOperatorAndGroup(long userId, Map<Object, DynamicObject> operatorGroupMap, DynamicObject obj) {
		if (operatorGroupMap.size() != 0) {
			QFilter qFilterGroup = new QFilter("operatorgrpid", "in", operatorGroupMap.keySet());
			QFilter qFilterUser = new QFilter("operatorid", "=", userId);
			QFilter qFilterValid = new QFilter("invalid", "=", "0");
			DynamicObject operator = BusinessDataServiceHelper.loadSingle("bd_operator",
					"operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype",
					new QFilter[] { qFilterGroup, qFilterUser, qFilterValid });
			if (operator != null) {
				obj.set("operator", operator);
				obj.set("outoperator", operator);
				DynamicObject operatorgroup = BusinessDataServiceHelper.loadSingle(operator.getLong("operatorgrpid"),
						"bd_operatorgroup");
				obj.set("operatorgroup", operatorgroup);
				obj.set("outoperatorgroup", operatorgroup);
			}
		}
	}
	/**
	 * Uses the same operator search as initOperatorAndGroup. If the user is not an operator in
	 * these groups, the department comes from the org; otherwise it comes from the user's
	 * departments.
	 */
	private void initDept(long userId, Long orgId, Map<Object, DynamicObject> operatorGroupMap ,DynamicObject obj) {
		if (operatorGroupMap.size() != 0) {
			QFilter qFilterGroup = new QFilter("operatorgrpid", "in", operatorGroupMap.keySet());
			QFilter qFilterUser = new QFilter("operatorid", "=", userId);
			QFilter qFilterValid = new QFilter("invalid", "=", "0");
			DynamicObject operator = BusinessDataServiceHelper.loadSingle("bd_operator", "operatorid",
					new QFilter[] { qFilterGroup, qFilterUser, qFilterValid });
			if (null == operator) {
				this.initDeptByOrg(orgId,obj);
			} else {
				this.initDeptByOperator(operator, orgId,obj);
			}
		}
	}

	private void initDeptByOperator(DynamicObject operator, Long orgId, DynamicObject obj) {
		// These are the administrative orgs related to orgId in the org-unit view, called with
		// false for the last flag.
		List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
				OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, false);
		if (deptids != null && deptids.size() > 0) {
			List<Long> userdeptIds = UserServiceHelper
					.getUserDepartment((Long) operator.getDynamicObject("operatorid").getPkValue(), Boolean.FALSE);
			if (userdeptIds == null || userdeptIds.size() <= 0) {
				return;
			}
			// The first of the user's departments that is also in deptids becomes dept and
			// outdept. If none matches, both fields stay unchanged.
			for(Long deptId:userdeptIds) {
				if(deptids.contains(deptId)) {
					// Only the id is set on the new object, which is enough to point dept at that
					// department.
					DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
					org.set("id", deptId);
					obj.set("dept", org);
					obj.set("outdept", org);
					break;
				}
			}
		} else {
			List<Long> userdeptIds = UserServiceHelper
					.getUserDepartment((Long) operator.getDynamicObject("operatorid").getPkValue(), Boolean.FALSE);
			if (userdeptIds == null || userdeptIds.size() <= 0) {
				return;
			}
			// With no related administrative orgs to check against, the user's first department is
			// used unchanged.
			Long deptId = userdeptIds.get(0);
			DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
			org.set("id", deptId);
			obj.set("dept", org);
			obj.set("outdept", org);
		}
	}

	private void initDeptByOrg(Long orgId, DynamicObject obj) {
		// The first related administrative org wins. Failing that, orgId itself is used, but only
		// when getAllToOrg called with true returns a list that contains it.
		List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
		if (deptIds != null && deptIds.size() > 0) {
			Long deptId = deptIds.get(0);
			DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
			org.set("id", deptId);
			obj.set("dept", org);
			obj.set("outdept", org);
			return;
		} else {
			deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
					OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, true);
			if (deptIds != null && deptIds.size() > 0) {
				if (deptIds.contains(orgId)) {
					DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
					org.set("id", orgId);
					obj.set("dept", org);
					obj.set("outdept", org);
				}

			}
		}
	}

	private Map<Object, DynamicObject> getOperatorGroupMap(Long orgId) {
		// Limits the groups to those the base-data filter lets orgId see; the result is keyed by
		// primary key, and these keys feed the "in" filters above.
		QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
		QFilter qFilterType = new QFilter("operatorgrouptype", "=", "KCZ");
		qFilterType.and("enable", "=", "1");
		return BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
				new QFilter[] { qFilterOrg, qFilterType });
	}

	private Object getOwner(long id) {
		// Finds the stock row by entry id and takes the supplier from its first result row.
		DynamicObjectCollection colls = QueryServiceHelper.query("om_mftstock", "stockentry.supplierid",
				new QFilter[] { new QFilter("stockentry.id", "=", id) });
		Object supplierId = colls.get(0).get("stockentry.supplierid");
		return BusinessDataServiceHelper.loadSingleFromCache(supplierId, "bd_supplier");
	}

	private Object getSupplier(long id) {
		// Finds the stock row by header id and takes the supplier from the order entry it
		// references.
		DynamicObjectCollection colls = QueryServiceHelper.query("om_mftstock", "orderentryid.supplier",
				new QFilter[] { new QFilter("id", "=", id) });
		Object supplierId = colls.get(0).get("orderentryid.supplier");
		return BusinessDataServiceHelper.loadSingleFromCache(supplierId, "bd_supplier");
	}

	/**
	 * Lists every scheme field read in this class, including the flags and the four type and
	 * status entry collections.
	 */
	private String getAllSelector() {
		return "id,billform,number,name,enable,transceivertype,isnotupdate,isinupdate,ownertype,keepertype,invtypeentry.invtype,invtypeentry.invtypeisdefault,isoutupdate,"
				+ "outinvtype,outownertype,outkeepertype,outinvtypeentry.outinvtype,outinvtypeentry.outinvtypeisdefault,bitypeentry.biztype,"
				+ "outinvstatusentry.outinvstatusisdefault,invstatusentry.invstatusisdefault,invstatusentry.invstatus,outinvstatusentry.outinvstatus";
	}

	private DynamicObject getDefaultOutInvStatus(DynamicObject invScheme) {
		return getDefaultInvTypeOrStatus(invScheme, "outinvstatusentry", "outinvstatusisdefault", "outinvstatus");
	}

	private DynamicObject getDefaultInvStatus(DynamicObject invScheme) {
		return getDefaultInvTypeOrStatus(invScheme, "invstatusentry", "invstatusisdefault", "invstatus");
	}

	/**
	 * Returns the first row flagged as default, or else the first row. For example, rows A(false),
	 * B(true) give B; rows A(false), B(false) give A; a null or empty collection gives null, and
	 * that null is then written to the entry.
	 */
	private static DynamicObject getDefaultInvTypeOrStatus(DynamicObject invScheme, String invTypeOrStatusEntry,
			String invTypeOrStatusIsDefault, String invTypeOrStatus) {
		DynamicObjectCollection entries = invScheme.getDynamicObjectCollection(invTypeOrStatusEntry);
		DynamicObject defaultInvTypeOrStatus = null;
		if (entries != null && entries.size() > 0) {
			for (DynamicObject entry : entries) {
				if (entry.getBoolean(invTypeOrStatusIsDefault)) {
					defaultInvTypeOrStatus = entry.getDynamicObject(invTypeOrStatus);
					break;
				}
			}

			// 没有默认行时取第一行
			if (defaultInvTypeOrStatus == null) {
				defaultInvTypeOrStatus = entries.get(0).getDynamicObject(invTypeOrStatus);
			}
		}

		return defaultInvTypeOrStatus;
	}

	private DynamicObject getDefaltOutInvtype(DynamicObject invScheme) {
		return getDefaultInvTypeOrStatus(invScheme, "outinvtypeentry", "outinvtypeisdefault", "outinvtype");
	}

	private DynamicObject getDefaltInvtype(DynamicObject invScheme) {
		return getDefaultInvTypeOrStatus(invScheme, "invtypeentry", "invtypeisdefault", "invtype");
	}
}
