/*
 * Answers supplier-side lookups and bill deletions for outsourcing orders. The warehouse lookups
 * read enabled inbound warehouse settings and return "warehouseId-locationId" strings keyed by
 * supplier, or by a "supplierId-orgId" pair. The two quantity methods share one pattern: they
 * filter out virtual and charge-off bills and keep positive base quantities, sum base quantity per
 * entry key in purchase receipt bills and in outsourcing completion inbound bills, then merge both
 * sums into one nested map of plain-string numbers. Deletion runs the platform delete operation
 * per bill type and reports successes and per-bill error messages.
 */
package kd.mmc.om.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.om.mservice.api.IOmForSrmService;

public class OmForSrmServiceImpl implements IOmForSrmService {

    /**
     * Inner-map keys of the quantity results: the receipt-bill sum and the inbound-bill sum for
     * one entry.
     */
    private static final String RECEIVEBASEQTYSUM = "receiveBaseQtySum";
    private static final String INBASEQTYSUM = "inBaseQtySum";

    public static final String MAINBILLENTRYID = "mainbillentryid";
    public static final String BASEQTY = "baseqty";
    
    public static final String ENTITY_PURRECEIVEBILL = "im_purreceivebill";
    public static final String ENTITY_IM_MDC_OMCMPLINBILL = "im_mdc_omcmplinbill";

    /**
     * Keys of the per-bill-type result map built by deleteOmBill.
     */
    private static final String IS_SUCCESS = "isSuccess";
    private static final String SUCCESS_BILLIDS = "successBillIds";
    private static final String ERROR_MSG = "errorMsg";
    public static final String SRCSYSBILLENTRYID = "srcsysbillentryid";

    /**
     * Reads ids under "supplierIds" and maps each supplier to the "inwarehouse-inlocation" of its
     * enabled setting, e.g. warehouse 10 and location 20 give "10-20". If one supplier has several
     * enabled rows, put keeps the last row read.
     */
    @Override
    public Map<Long, String> getWarehouseBySupplierId(Map<String, Set<Long>> supplierIdsMap) {
        Map<Long, String> supplierId2WarehouseId = new HashMap<>(16);
        Set<Long> supplierIds = supplierIdsMap.get("supplierIds");
        if (supplierIds == null || supplierIds.isEmpty()) {
            return supplierId2WarehouseId;
        }
        String algoKey = "kd.mmc.om.mservice.OmForSrmServiceImpl.getWarehouseBySupplierId";
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("supplier.id", "in", supplierIds));
        qFilters.add(new QFilter("inwarehouse.enable","=", '1'));
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "om_warehouseset", "inwarehouse,inlocation,supplier", qFilters.toArray(new QFilter[]{}), null);) {
            for (Row row : dataSet) {
                supplierId2WarehouseId.put(row.getLong("supplier"), row.getLong("inwarehouse") + "-" + row.getLong("inlocation"));
            }
        }
        return supplierId2WarehouseId;
    }

    /**
     * Keys are "supplierId-orgId" strings, and the result uses the same keys, so callers look up
     * exactly what they sent.
     */
    @Override
    public Map<String, String> getWarehouseBySupplierIdAndOrg(Map<String, Set<String>> paramMap) {
        Map<String, String> supplierId2WarehouseId = new HashMap<>(16);
        Set<String> supplierIdAndOrgIds = paramMap.get("supplierIdAndOrgId");
        if (supplierIdAndOrgIds == null || supplierIdAndOrgIds.isEmpty()) {
            return supplierId2WarehouseId;
        }
        Set<Long> supplierIds = new HashSet<>(supplierIdAndOrgIds.size());
        Set<Long> orgIds = new HashSet<>(supplierIdAndOrgIds.size());
        // Each key must be two numeric parts joined by "-", otherwise parsing throws and the whole
        // call fails.
        for (String supplierIdAndOrgId : supplierIdAndOrgIds) {
            supplierIds.add(Long.parseLong(supplierIdAndOrgId.split("-")[0]));
            orgIds.add(Long.parseLong(supplierIdAndOrgId.split("-")[1]));
        }
        String algoKey = "kd.mmc.om.mservice.OmForSrmServiceImpl.getWarehouseBySupplierIdAndOrg";
        List<QFilter> qFilters = new ArrayList<>(3);
        // Separate IN lists on supplier and org match a cross product. Requesting "1-100" and
        // "2-200" can also return supplier 1 with org 200, which the contains check below drops.
        qFilters.add(new QFilter("supplier.id", "in", supplierIds));
        qFilters.add(new QFilter("inwarehouse.enable", "=", '1'));
        qFilters.add(new QFilter("inorg.id", "in", orgIds));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "om_warehouseset", "inwarehouse,inlocation,supplier,inorg", qFilters.toArray(new QFilter[]{}), null)) {
            for (Row row : dataSet) {
                Long inwarehouse = row.getLong("inwarehouse");
                Long inlocation = row.getLong("inlocation");
                Long supplier = row.getLong("supplier");
                Long inorg = row.getLong("inorg");
                String supplierIdAndOrgId = supplier + "-" + inorg;
                // 匹配
                if (supplierIdAndOrgIds.contains(supplierIdAndOrgId)) {
                    supplierId2WarehouseId.put(supplierIdAndOrgId, inwarehouse + "-" + inlocation);
                }
            }
        }
        return supplierId2WarehouseId;
    }

	/**
	 * Parses the JSON list under "coreBillEntryIds" and returns, per main entry id as a string,
	 * the summed receipt quantity and the summed inbound-bill quantity. Inbound bills with a
	 * receipt bill upstream are left out of the second sum.
	 */
	@Override
	public Map<String, Map<String, String>> getInWarehouseBaseQtyByMainBillId(Map<String, String> paramMap) {
		Map<String, Map<String, String>> mainSumBaseQty = new HashMap<>(2);
		if (paramMap == null || paramMap.isEmpty()) {
			return mainSumBaseQty;
		}
		
		String coreBillEntryIds = paramMap.get("coreBillEntryIds");
		if (StringUtils.isBlank(coreBillEntryIds)) {
			return mainSumBaseQty;
		}
		@SuppressWarnings("unchecked")
		List<Long> mainBillEntryIdList = (List<Long>) SerializationUtils.fromJsonString(coreBillEntryIds, List.class);
		if (mainBillEntryIdList.isEmpty()) {
			return mainSumBaseQty;
		}
		// 收货单tableid
		final TableDefine receiveBillTable = EntityMetadataCache.loadTableDefine(ENTITY_PURRECEIVEBILL, ENTITY_PURRECEIVEBILL);
		final Long receiveTableId = receiveBillTable.getTableId();
		// 查询可用的收货单一对一收货、一对多收货分录（计算基本单位数量实收）
		QFilter qtyFilter = new QFilter("isvirtualbill","=","0")
				.and("ischargeoff","=","0")
				.and("ischargeoffed", "=", "0")
				.and("billentry.baseqty", ">", BigDecimal.ZERO)
				.and("billentry." + MAINBILLENTRYID ,"in", mainBillEntryIdList);
		// Aliases let rows be read by the plain field names; groupBy plus sum yields one row per
		// main entry id.
		final DataSet receiveSumData = QueryServiceHelper.queryDataSet(
				this.getClass().getName(), 
				ENTITY_PURRECEIVEBILL,
				"billentry." + MAINBILLENTRYID + " as " + MAINBILLENTRYID + ", "
						+ "billentry." + BASEQTY + " as " + BASEQTY,
				
				qtyFilter.toArray(),
				null)
				.groupBy(new String[]{MAINBILLENTRYID}).sum(BASEQTY).finish();
		if (receiveSumData != null) {
			for (Row row : receiveSumData) {
				Long mainBillEntryId = row.getLong(MAINBILLENTRYID);
				BigDecimal baseQtySum = row.getBigDecimal(BASEQTY);
		              
				// putIfAbsent keeps one inner map per entry, so the inbound loop later adds its
				// sum beside the receipt sum.
				mainSumBaseQty.putIfAbsent(String.valueOf(mainBillEntryId), new HashMap<>(1));
				Map<String,String> sumBaseQty = mainSumBaseQty.get(String.valueOf(mainBillEntryId));
				sumBaseQty.put(RECEIVEBASEQTYSUM, baseQtySum.toPlainString());
			}
			receiveSumData.close();
		}
		//查询入库通知单一对一、一对多转单分录（计算基本单位数量实收），
		//并且排除已有入库通知单一对多并且关联收货单（基本单位数量实收已计算）的分录,
		//通过上游分录查询入库通知单下游单据单 - 如果单据关联收货单，表示该通知单收货确认的数量已记录进收货单实收基本单位数量；
		
		//查询所有符合条件的入库通知单id
		QFilter billFilter = new QFilter("billentry." + MAINBILLENTRYID ,"in", mainBillEntryIdList);
		// Finds every inbound bill with an entry pointing at the requested main entries; distinct
		// removes repeated ids before filtering.
		List<Object> inBillIdList = QueryServiceHelper.queryPrimaryKeys(this.getClass().getName(), ENTITY_IM_MDC_OMCMPLINBILL, billFilter.toArray(), null, -1);
		List<Object> distinctBillIds = inBillIdList.stream().distinct().collect(Collectors.toList());
		
		// The link lookup is given the full id list, not the distinct one.
		Long[] inBillIds = inBillIdList.stream().map(Long.class::cast).toArray(Long[]::new);
		//查询inBillIds的上游链路节点
		Map<Long, BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadBillLinkUpNodes(ENTITY_IM_MDC_OMCMPLINBILL, inBillIds, false);
		for (Map.Entry<Long, BFRowLinkUpNode> linkUpNodeEntry : linkUpNodes.entrySet()) {
			Long inBillId = linkUpNodeEntry.getKey();
			// One receipt-bill source anywhere upstream is enough: the bill is dropped and the
			// remaining source nodes are skipped.
			List<BFRowLinkUpNode> allSourceNodes = linkUpNodeEntry.getValue().findAllSourceNodes();
			for (BFRowLinkUpNode allSourceNode : allSourceNodes) {
				BFRowId rowId = allSourceNode.getRowId();
				Long mainTableId = rowId.getMainTableId();
				if (receiveTableId.equals(mainTableId)) {
					// 入库通知单有一个上游是收货单的话，就不去查询
					distinctBillIds.remove(inBillId);
					break;
				}
			}
		}
		
		// When no inbound bill is left, the result holds receipt sums only.
		if(distinctBillIds.isEmpty()){
			return mainSumBaseQty;
		}
		
		// Adds the remaining bill ids to the shared filter, so the virtual, charge-off, quantity
		// and entry-id conditions still apply.
		qtyFilter.and("id","in", distinctBillIds);
		final DataSet inSumData = QueryServiceHelper.queryDataSet(
				this.getClass().getName(), 
				ENTITY_IM_MDC_OMCMPLINBILL,
				"billentry." + MAINBILLENTRYID + " as " + MAINBILLENTRYID + ", "
						+ "billentry." + BASEQTY + " as " + BASEQTY,
				qtyFilter.toArray(),
				null)
				.groupBy(new String[]{MAINBILLENTRYID}).sum(BASEQTY).finish();
		if (inSumData != null) {
			for (Row row : inSumData) {
				// Read as a string to match the String.valueOf keys above. With receipt entries of
				// 5 and 3 and a qualifying inbound entry of 2 for entry 1001, the result is
				// {"1001": {receiveBaseQtySum: 8, inBaseQtySum: 2}}, with both values as strings.
				String mainBillEntryId = row.getString(MAINBILLENTRYID);
				BigDecimal baseQtySum = row.getBigDecimal(BASEQTY);
		        
				mainSumBaseQty.putIfAbsent(mainBillEntryId, new HashMap<>(1));
				Map<String,String> sumBaseQty = mainSumBaseQty.get(mainBillEntryId);
				sumBaseQty.put(INBASEQTYSUM, baseQtySum.toPlainString());
			}
			inSumData.close();
		}
		
		return mainSumBaseQty;
	}
	
	
	/**
	 * 删除单据
	 * 
	 * @param billTypeAndBillIds 单据标识加单据id
	 * @return 单据标识对应的执行结果和错误信息
	 */
	@Override
	public Map<String, Map<String, Object>> deleteOmBill(Map<String, Set<Long>> billTypeAndBillIds) {
		
		// One result map per bill type, so a failure in one type does not hide the outcome of the
		// others.
		Map<String, Map<String, Object>> result = new HashMap<>(billTypeAndBillIds.size());
		
		// The same option, with its "ishasright" variable set, is passed to the delete of every
		// bill type.
		OperateOption operateOption = OperateOption.create();
		
		operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
		
		for (Map.Entry<String, Set<Long>> entry : billTypeAndBillIds.entrySet()) {
			String billType = entry.getKey();
			Set<Long> billIds = entry.getValue();
			OperationResult operationResult = OperationServiceHelper.executeOperate("delete", 
					billType,
					billIds.toArray(new Long[]{}), 
					operateOption);
			
			Map<String, Object> map = new HashMap<>();
			
			// Full success only when the count of deleted ids equals the count requested. The
			// requested set is then returned as is, with an empty error map.
			if (operationResult.getSuccessPkIds().size() == billIds.size()) {
				map.put(IS_SUCCESS, Boolean.TRUE);
				map.put(SUCCESS_BILLIDS, billIds);
				map.put(ERROR_MSG, new HashMap<>());
			}else {
				map.put(IS_SUCCESS, Boolean.FALSE);
				// Partial success lists the ids that were deleted, converted to Long from their
				// string form.
				map.put(SUCCESS_BILLIDS, operationResult.getSuccessPkIds().stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toSet()));
				
				Map<Long, String> idAndErrorMsg = new HashMap<>();
				for (IOperateInfo operateInfo : operationResult.getAllErrorOrValidateInfo()) {
					Long billId = Long.parseLong(operateInfo.getPkValue().toString());
					String msg = operateInfo.getMessage();
					// Several messages for the same bill are joined with ";", e.g. "msgA;msgB".
					if (idAndErrorMsg.get(billId) != null) {
						idAndErrorMsg.put(billId, idAndErrorMsg.get(billId) + ";" + msg);
					} else {
						idAndErrorMsg.put(billId, msg);
					}
				}
				map.put(ERROR_MSG, idAndErrorMsg);
							
			}
			
			result.put(billType, map);
			
		}
		return result;
	}
	
	
	//累计入库数量，累计收货数量
	@Override
	public Map<String, Map<String, String>> getStockSumBaseQty(Map<String, String> paramMap) {

		Map<String, Map<String, String>> stockSumBaseQty = new HashMap<>(2);

		String salOutStockEntryIds = paramMap.get("salOutStockEntryIds");
		if (StringUtils.isBlank(salOutStockEntryIds)) {
			return stockSumBaseQty;
		}
		@SuppressWarnings("unchecked")
		List<String> stockEntryIdList = (List<String>) SerializationUtils.fromJsonString(salOutStockEntryIds, List.class);
		if (stockEntryIdList == null || stockEntryIdList.isEmpty()) {
			return stockSumBaseQty;
		}

		//收货单
		QFilter qtyFilter = new QFilter("isvirtualbill","=","0")
				.and("ischargeoff","=","0")
				.and("ischargeoffed", "=", "0")
				.and("billentry.baseqty", ">", BigDecimal.ZERO)
				.and("billentry." + SRCSYSBILLENTRYID ,"in", stockEntryIdList);
		final DataSet receiveSumData = QueryServiceHelper.queryDataSet(
				this.getClass().getName(), 
				ENTITY_PURRECEIVEBILL,
				"billentry." + SRCSYSBILLENTRYID + " as " + SRCSYSBILLENTRYID + ", "
						+ "billentry." + BASEQTY + " as " + BASEQTY,
				
				qtyFilter.toArray(),
				null)
				.groupBy(new String[]{SRCSYSBILLENTRYID}).sum(BASEQTY).finish();

		//一对一、一对多转单
		QFilter inQtyFilter = new QFilter("isvirtualbill","=","0")
				.and("ischargeoff","=","0")
				.and("ischargeoffed", "=", "0")
				.and("billentry.baseqty", ">", BigDecimal.ZERO)
				.and("billentry." + "saleoutstockentryid" ,"in", stockEntryIdList);
		// saleoutstockentryid is aliased to srcsysbillentryid so both loops read the same column
		// name and merge into the same keys.
		final DataSet inSumData = QueryServiceHelper.queryDataSet(
				this.getClass().getName(), 
				ENTITY_IM_MDC_OMCMPLINBILL,
				"billentry." + "saleoutstockentryid" + " as " + SRCSYSBILLENTRYID + ", "
						+ "billentry." + BASEQTY + " as " + BASEQTY,
				inQtyFilter.toArray(),
				null)
				.groupBy(new String[]{SRCSYSBILLENTRYID}).sum(BASEQTY).finish();


		// Both DataSets exist before either is read; each is closed only after its loop finishes.
		if (receiveSumData != null) {
			for (Row row : receiveSumData) {
				String srcSysBillEntryId = row.getString(SRCSYSBILLENTRYID);
				BigDecimal baseQtySum = row.getBigDecimal(BASEQTY);
	              
				stockSumBaseQty.putIfAbsent(srcSysBillEntryId, new HashMap<>(1));
				Map<String,String> sumBaseQty = stockSumBaseQty.get(srcSysBillEntryId);
				sumBaseQty.put(RECEIVEBASEQTYSUM, baseQtySum.toPlainString());
			}
			receiveSumData.close();
		}
		if (inSumData != null) {
			for (Row row : inSumData) {
				String srcSysBillEntryId = row.getString(SRCSYSBILLENTRYID);
				BigDecimal baseQtySum = row.getBigDecimal(BASEQTY);

				// putIfAbsent lets an entry found only in inbound bills still get its own inner
				// map.
				stockSumBaseQty.putIfAbsent(srcSysBillEntryId, new HashMap<>(1));
				Map<String,String> sumBaseQty = stockSumBaseQty.get(srcSysBillEntryId);
				sumBaseQty.put(INBASEQTYSUM, baseQtySum.toPlainString());
			}
			inSumData.close();
		}
			
		return stockSumBaseQty;
	}
    
}
