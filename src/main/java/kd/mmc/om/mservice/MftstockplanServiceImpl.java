/*
 * Builds outsourcing material plans (om_mftstockplan) from outsourcing purchase application bills.
 * CreateStockPlanUtils works out which plans to create, update and delete, and which source bills
 * have errors. Plan statuses are then set to match the operation before handleStock writes the
 * changes: deletion by source bill first, then saving new plans, then updating existing ones.
 * Per-bill errors are joined into a returned ErrorCode, which is null when there are none. A
 * failed save or delete throws KDBizException, so a caller must handle both channels.
 */
package kd.mmc.om.mservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.om.common.stock.utils.CreateStockPlanUtils;
import kd.mmc.om.common.stock.utils.OutPurApplyData;
import kd.mmc.om.mservice.api.IMftstockplanService;

public class MftstockplanServiceImpl implements IMftstockplanService {
	
	private static final Log logger = LogFactory.getLog(MftstockplanServiceImpl.class);

	/**
	 * Field names written by updateStockStatus; these are instance fields, so only instance
	 * methods can use them.
	 */
	String billstatus = "billstatus";
	String auditdate = "auditdate";
	String auditor = "auditor";

	@Override
	public ErrorCode createMftstockplan(DynamicObject[] outPurapplybills, String operation) {
		// Null or empty input returns null, the same value a run without errors returns.
		if (outPurapplybills == null || outPurapplybills.length < 1)
			return null;
		String mftstockplanName = "om_mftstockplan";
		// A blank operation is reported through the returned ErrorCode rather than thrown, and
		// nothing is written.
		if(StringUtils.isBlank(operation))
			return new ErrorCode("createOutstockplan Error", ResManager.loadKDString("传入的操作名为空，请检查。", "MftstockplanServiceImpl_0", "mmc-om-mservice"));
		
		OutPurApplyData baseData = CreateStockPlanUtils.getStockPlans(outPurapplybills, operation, mftstockplanName);
		// No plan data to process: returns null without any database write.
		if (baseData == null)
			return null;
		
		// Must run before handleStock, because it sets status fields in place on the plan objects
		// in the stock map.
		updateStockStatus(operation, baseData);
		
		List<DynamicObject> savedataEntities = new ArrayList<>(outPurapplybills.length);
		List<DynamicObject> updatedataEntities = new ArrayList<>(outPurapplybills.length);
		Set<Long> deleteStockIds = new HashSet<>(outPurapplybills.length);
		
		savedataEntities.addAll(baseData.getSaveStocks());
		updatedataEntities.addAll(baseData.getUpdateStocks());
		// These are order entry ids, not plan ids; deleteOrderStock matches them against each
		// plan's sourcebillid.
		deleteStockIds.addAll(baseData.getDeleteOrderEntryIds());
		
		Map<Long, String> orderErrInfoMap = baseData.getOrderErrInfoMap();
		StringBuilder errormsg = new StringBuilder(200);
		for (DynamicObject obj : outPurapplybills) {
			// The primary key must be a Long, or the cast throws ClassCastException.
			String err = orderErrInfoMap.get((Long) obj.getPkValue());
			if (err == null) {
				continue;
			} else {
				errormsg.append(err);
				OperateErrorInfo errorInfo = new OperateErrorInfo("genOneOmStock", ErrorLevel.FatalError, obj.getPkValue());
				errorInfo.setMessage(obj.getString("billno") + ":" + org.apache.commons.lang.StringUtils.strip(err, "[]"));
				errorInfo.setTitle(ResManager.loadKDString("生成委外用料清单", "MftstockplanServiceImpl_1", "mmc-om-mservice"));
			}
		}
		// Runs even when some bills reported errors, so their error messages and the writes for
		// the other bills come back together.
		handleStock(mftstockplanName, savedataEntities, updatedataEntities, deleteStockIds);
		ErrorCode errorcode = null;
		// Messages are joined with no separator between them.
		if (errormsg.length() > 0) {
			errorcode = new ErrorCode("genOneOmStock", errormsg.toString());
		}
		return errorcode;

	}

	
	/**
	 * Sets the status fields on every plan in the stock map: submit gives "B", audit gives "C"
	 * with audit date and auditor from baseData, and any other operation gives "A" with both audit
	 * fields cleared. An empty map changes nothing.
	 */
	private void updateStockStatus(String operation, OutPurApplyData baseData) {
		Map<Long, DynamicObject> stockMap = baseData.getStockMap();
		if (stockMap.size() > 0) {
			for (DynamicObject stock : stockMap.values()) {
				switch (operation) {
				case "submit":
					stock.set(billstatus, "B");
					break;
				case "audit":
					stock.set(billstatus, "C");
					stock.set(auditdate, baseData.getNowDate());
					stock.set(auditor, baseData.getUser());
					break;
				default:
					stock.set(billstatus, "A");
					stock.set(auditdate, null);
					stock.set(auditor, null);
					break;
				
				}
			}
		}
	}
	
	/**
	 * 处理用料清单
	 * @param savedataEntities 新增
	 * @param updatedataEntities 修改
	 * @param deleteStockIds 删除
	 */
	public static void handleStock(String stockname, List<DynamicObject> savedataEntities,
			List<DynamicObject> updatedataEntities, Set<Long> deleteStockIds) {
		// Deletion runs first, and its lookup query runs before anything is saved, so plans saved
		// in this call cannot be picked up by it.
		if (!deleteStockIds.isEmpty()) {
			deleteOrderStock(deleteStockIds, stockname);
		}
		// Drops new plans whose "stockentry" collection is null or empty, so plans without entries
		// are never saved.
		savedataEntities = savedataEntities.stream().filter(val -> val.getDynamicObjectCollection("stockentry") != null
				&& val.getDynamicObjectCollection("stockentry").size() > 0).collect(Collectors.toList());
		if (!savedataEntities.isEmpty()) {//不为空 保存
			// Primary keys come from a sequence on the first entity's database route, so all
			// entities in the list must share one entity type.
			IDataEntityType type = savedataEntities.get(0).getDataEntityType();
			DBRoute rt = new DBRoute(type.getDBRouteKey());
			SequenceReader seqReader = new SequenceReader(rt);
			seqReader.autoSetPrimaryKey(savedataEntities, type);
			OperateOption option = OperateOption.create();
			// The three option variables are set identically in deleteOrderStock.
			option.setVariableValue("ishasright", "true");//无权限
			option.setVariableValue("ignorewarn", "true");// 忽略警告
			option.setVariableValue("ignoreinteraction", "true");
			OperationResult saveOperate = SaveServiceHelper.saveOperate(stockname,
					savedataEntities.toArray(new DynamicObject[savedataEntities.size()]), option);
			// A failed save throws, so the update step below does not run, while the deletions
			// above have already been issued.
			if (!saveOperate.isSuccess()) { // 操作失败，抛出异常
				throw new KDBizException(
						new ErrorCode("AutoGenerateStock3",
								String.format(ResManager.loadKDString("操作失败,保存委外用料清单异常：%1$s", "MftstockplanServiceImpl_4", "mmc-om-mservice"), dealErrorInfo(saveOperate))));
			}
		}
		if (!updatedataEntities.isEmpty()) {//不为空则修改保存
			long start = System.currentTimeMillis();
			// Updates go through SaveServiceHelper.update without the operation options used for
			// save; the elapsed time is logged in milliseconds.
			updateBill(updatedataEntities);
			long end = System.currentTimeMillis() - start;
			logger.info(end + "");
		}
	}
	
	/**
	 * 修改单据
	 * @param updatedataEntities
	 */
	public static void updateBill(List<DynamicObject> updatedataEntities) {
		SaveServiceHelper.update(updatedataEntities.toArray(new DynamicObject[updatedataEntities.size()]));
	}
	
	/**
	 * 删除用料清单 通过生产工单分录ID
	 * @param orderEntryidSet 生产工单分录ID集合
	 * @param entityType 用料清单 form
	 */
	public static void deleteOrderStock(Set<Long> orderEntryidSet, String entityType) {
		// Null or empty input is a no-op.
		if (orderEntryidSet == null || orderEntryidSet.size() == 0) {
			return;
		}
		Set<Object> delStockIds = new HashSet<>(orderEntryidSet.size());
		// Selects the plans whose sourcebillid is among the given order entry ids; their plan ids
		// are collected as Long values.
		QFilter filter = new QFilter("sourcebillid", "in", orderEntryidSet);
		try (DataSet ds = QueryServiceHelper.queryDataSet(MftstockplanServiceImpl.class.getName(), entityType, "id",
				new QFilter[] { filter }, "")) {
			for (Row arow : ds) {
				delStockIds.add(arow.getLong("id"));
			}
		}
		// No matching plans means no delete operation is run.
		if (delStockIds.isEmpty()) {
			return;
		}
		// 删除原有的即产生用料清单，进行删除。
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");// 无权限
		option.setVariableValue("ignorewarn", "true");// 忽略警告
		option.setVariableValue("ignoreinteraction", "true");// 忽略交互
		OperationResult executeOperate = OperationServiceHelper.executeOperate("delete", entityType,
				delStockIds.toArray(new Long[delStockIds.size()]), option);
		// A failed delete throws; the message combines the operation message with each bill's
		// error text from dealErrorInfo.
		if (!executeOperate.isSuccess()) { // 操作失败，抛出异常
			throw new KDBizException(
					new ErrorCode("AutoGenerateStock3",
							String.format(ResManager.loadKDString("操作失败,自动删除委外用料计划异常：%1$s", "MftstockplanServiceImpl_5", "mmc-om-mservice"),
									dealErrorInfo(executeOperate))));
		}
	}
	
	/**
	 * Builds error text: a null result gives a fixed hint. Otherwise it gives the non-blank
	 * operation message followed by each bill message that is non-empty and not the literal
	 * "null", with no separators between them.
	 */
	private static StringBuilder dealErrorInfo(OperationResult executeResult) {
		StringBuilder er = new StringBuilder(100);
		if (executeResult == null) {
			return er.append("no detial error info,please search logs.");
		}
		String message = executeResult.getMessage();
		if (StringUtils.isNotBlank(message)) {
			er.append(message);
		}
		for (IOperateInfo errInfo : executeResult.getAllErrorOrValidateInfo()) {
			String billMessage = errInfo.getMessage();
			if (StringUtils.isNotEmpty(billMessage) && !StringUtils.equals("null", billMessage)) {
				er.append(billMessage);
			}
		}
		return er;
	}
	
}
