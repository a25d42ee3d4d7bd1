/*
 * Finds audited component lists (om_mftstock) for given order entry ids and pushes them through a
 * conversion rule into pur_modulelist bills, then saves, submits and audits those bills in that
 * order. Each stage hands only the ids that succeeded to the next, and a stage that fails outright
 * or succeeds on no bill stops the chain. The outcome goes into a result map under the isSuccess,
 * errorMsg and successMap keys. successMap maps order entry id to source component list id for
 * bills that got through every stage that ran. A missing conversion rule throws instead of being
 * reported in the map.
 */
package kd.mmc.om.mservice;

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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.om.mservice.api.IMftstockAutoPushService;

/**
 * 委外组件清单自动下推，并对生成的单据保存、提交、审核
 */
public class MftstockAutoPushImpl implements IMftstockAutoPushService {

    private static final String OM_MFTSTOCK = "om_mftstock";
    private static final String PUR_MODULELIST = "pur_modulelist";

    private static final String ISSUCCESS = "isSuccess";
    private static final String SUCCESSMAP = "successMap";
    private static final String ERRORMSG = "errorMsg";

    private static final Log log = LogFactory.getLog(MftstockAutoPushImpl.class);


    @Override
    public Map<String, Object> mftstockAutoPushByOrderEntryIds(Map<String, Set<Long>> orderEntryIdsMap) {
        // Filled under ISSUCCESS, ERRORMSG and SUCCESSMAP; a caller must tolerate missing keys,
        // because the early returns below leave some or all of them unset.
        Map<String, Object> pushResult = new HashMap<>(16);
        //获取生产工单分录id
        Set<Long> orderEntryIds = orderEntryIdsMap.get("orderEntryIds");
        // A missing or empty "orderEntryIds" entry returns an empty map, with no isSuccess key at
        // all.
        if (orderEntryIds == null || orderEntryIds.isEmpty()) {
            return pushResult;
        }
        // Keyed by order entry id, so if several audited lists share one order entry, the row read
        // last wins and only that list is pushed.
        Map<Long, Long> orderEntryId2StockId = new HashMap<>(orderEntryIds.size());
        String algoKey = "kd.mmc.om.mservice.QueryMftstockImpl.queryMftstockByOrderentryid";
        // Only lists with billstatus "C" are pushed; lists in any other status are left out.
        try (DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, OM_MFTSTOCK, "id,orderentryid",
                new QFilter("orderentryid", "in", orderEntryIds).and(new QFilter("billstatus", "=", "C")).toArray(), null)) {
            for (Row row : dataset) {
                orderEntryId2StockId.put(row.getLong("orderentryid"), row.getLong("id"));
            }
        }
        // None of the given entries has an audited list, so failure is reported with a message,
        // and successMap is not set.
        if (orderEntryId2StockId.isEmpty()) {
            pushResult.put(ISSUCCESS, Boolean.FALSE);
            pushResult.put(ERRORMSG, ResManager.loadKDString("没有符合条件可下推的委外组件清单。", "MftstockAutoPushImpl_3", "mmc-om-mservice"));
            return pushResult;
        } else {
            pushStock(orderEntryIds, orderEntryId2StockId, pushResult);
            return pushResult;
        }
    }

    /**
     * Performs the push and the save, submit and audit chain, writing every outcome into
     * pushResult rather than returning it.
     */
    private void pushStock(Set<Long> orderEntryIds, Map<Long, Long> orderEntryId2StockId, Map<String, Object> pushResult) {
        //获取下推规则
        ConvertRuleElement convertRuleElementParam = getBotpRule(OM_MFTSTOCK, PUR_MODULELIST, "1987796612847507456");
        // Thrown outside the try block below, so the caller gets the exception and no result map
        // entries.
        if (convertRuleElementParam == null) {
            String errorMessage = ResManager.loadKDString("无可用的转换规则。", "MftstockAutoPushImpl_1", "mmc-om-mservice");
            throw new KDException(new ErrorCode("SRMERRORCODE005", errorMessage), errorMessage);
        }
        PushArgs pushArgs = new PushArgs();
        List<ListSelectedRow> selectedRowList = new ArrayList<>(16);
        // Source and target entity numbers come from the loaded rule, and every later save,
        // operation and query uses the rule's target entity.
        pushArgs.setSourceEntityNumber(convertRuleElementParam.getSourceEntityNumber());
        pushArgs.setTargetEntityNumber(convertRuleElementParam.getTargetEntityNumber());
        // The conversion report fills getBillReports, whose per-bill fail messages are collected
        // on both the success and the failure path.
        pushArgs.setBuildConvReport(true);
        pushArgs.setRuleId(convertRuleElementParam.getId());

        for (Long stockId : orderEntryId2StockId.values()) {
            ListSelectedRow listSelectedRow = new ListSelectedRow(orderEntryId2StockId.size());
            listSelectedRow.setPrimaryKeyValue(stockId);
            selectedRowList.add(listSelectedRow);
        }
        pushArgs.setSelectedRows(selectedRowList);
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        if (result.isSuccess()) {
            // Collects warnings even when the push succeeds; this text is returned as errorMsg
            // together with isSuccess true.
            StringBuilder errorMsg = new StringBuilder().append(result.getMessage());
            //下推成功时收集各单据的失败信息
            for (SourceBillReport billReport : result.getBillReports()) {
                errorMsg.append(billReport.getFailMessage());
            }
            MainEntityType mainType = (MainEntityType) EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
            // Loads referenced data for the generated target objects through
            // BusinessDataServiceHelper.loadRefence before they are saved.
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                    BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
                }
            };

            // Runs before the try block, so an exception while loading target objects propagates
            // instead of being turned into a failure result.
            List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
            try {
                OperateOption operateOption = OperateOption.create();
                // One option instance is shared by save, submit and audit, so the "ishasright"
                // variable applies to all three.
                operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                //操作成功的目标单据id
                Set<Long> successIds = new HashSet<>(targetData.size());
                //保存
                OperationResult operationResult = SaveServiceHelper.saveOperate(pushArgs.getTargetEntityNumber(), targetData.toArray(new DynamicObject[0]), operateOption);
                // If save returns null, successIds stays empty, submit and audit are skipped, and
                // isSuccess is still reported true with an empty successMap.
                if (operationResult != null) {
                    // Failure when the result is unsuccessful or no bill saved: successMap is
                    // emptied, the operation message and every error line are appended, and the
                    // chain ends.
                    if (!operationResult.isSuccess() || operationResult.getSuccessPkIds().size() <= 0) {
                        pushResult.put(ISSUCCESS, Boolean.FALSE);
                        pushResult.put(SUCCESSMAP, new HashMap<>());
                        errorMsg.append(';').append(operationResult.getMessage()).append(System.lineSeparator());
                        operationResult.getAllErrorOrValidateInfo().forEach(row -> {
                            errorMsg.append(row.getMessage()).append(System.lineSeparator());
                        });
                        pushResult.put(ERRORMSG, errorMsg.toString());
                        return;
                    }
                    // Partial success: the id set is replaced by the saved primary keys, read
                    // through toString and parseLong, so only saved bills reach submit.
                    successIds = operationResult.getSuccessPkIds().stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toSet());
                    // Errors from bills that failed while others passed are appended to errorMsg,
                    // but the chain continues.
                    if (!operationResult.getAllErrorOrValidateInfo().isEmpty()) {
                        String errMsg = operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
                        errorMsg.append(';').append(errMsg);
                    }
                }
                //提交
                if (!successIds.isEmpty()) {
                    // Submits only the ids that saved; the failure and partial-success handling
                    // matches the save step.
                    operationResult = OperationServiceHelper.executeOperate("submit", pushArgs.getTargetEntityNumber(), successIds.toArray(new Long[0]), operateOption);
                    if (operationResult != null) {
                        if (!operationResult.isSuccess() || operationResult.getSuccessPkIds().size() <= 0) {
                            pushResult.put(ISSUCCESS, Boolean.FALSE);
                            pushResult.put(SUCCESSMAP, new HashMap<>());
                            errorMsg.append(';').append(operationResult.getMessage()).append(System.lineSeparator());
                            operationResult.getAllErrorOrValidateInfo().forEach(row -> {
                                errorMsg.append(row.getMessage()).append(System.lineSeparator());
                            });
                            pushResult.put(ERRORMSG, errorMsg.toString());
                            return;
                        }
                        successIds = operationResult.getSuccessPkIds().stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toSet());
                        if (!operationResult.getAllErrorOrValidateInfo().isEmpty()) {
                            String errMsg = operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
                            errorMsg.append(';').append(errMsg);
                        }
                    }
                }
                //审核
                if (!successIds.isEmpty()) {
                    // Audits only the ids that submitted; after this block successIds holds the
                    // audited bills.
                    operationResult = OperationServiceHelper.executeOperate("audit", pushArgs.getTargetEntityNumber(), successIds.toArray(new Long[0]), operateOption);
                    if (operationResult != null) {
                        if (!operationResult.isSuccess() || operationResult.getSuccessPkIds().size() <= 0) {
                            pushResult.put(ISSUCCESS, Boolean.FALSE);
                            pushResult.put(SUCCESSMAP, new HashMap<>());
                            errorMsg.append(';').append(operationResult.getMessage()).append(System.lineSeparator());
                            operationResult.getAllErrorOrValidateInfo().forEach(row -> {
                                errorMsg.append(row.getMessage()).append(System.lineSeparator());
                            });
                            pushResult.put(ERRORMSG, errorMsg.toString());
                            return;
                        }
                        successIds = operationResult.getSuccessPkIds().stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toSet());
                        if (!operationResult.getAllErrorOrValidateInfo().isEmpty()) {
                            String errMsg = operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
                            errorMsg.append(';').append(errMsg);
                        }
                    }
                }
                // Success is reported even if some bills dropped out at a stage; their errors are
                // only in errorMsg.
                pushResult.put(ISSUCCESS, Boolean.TRUE);
                pushResult.put(ERRORMSG, errorMsg.toString());
                //工单分录id - 组件清单id
                Map<Long, Long> successOrderEntryId2StockId = new HashMap<>(successIds.size());
                // Reads each successful target bill's mftorderentryid to trace it back to its
                // source list; an empty successIds set gives an empty map.
                try (DataSet dataset = QueryServiceHelper.queryDataSet("query-" + PUR_MODULELIST, pushArgs.getTargetEntityNumber(), "mftorderentryid", new QFilter("id", "in", successIds).toArray(), null)) {
                    for (Row row : dataset) {
                        Long orderEntryId = row.getLong("mftorderentryid");
                        // Maps back through the original lookup: with entries 101→11 and 102→12,
                        // and only the bill from 12 failing audit, successMap becomes {101=11}; an
                        // entry id absent from that lookup maps to null.
                        successOrderEntryId2StockId.put(orderEntryId, orderEntryId2StockId.get(orderEntryId));
                    }
                }
                pushResult.put(SUCCESSMAP, successOrderEntryId2StockId);
            } catch (Throwable e) {
                pushResult.put(ISSUCCESS, Boolean.FALSE);
                pushResult.put(SUCCESSMAP, new HashMap<>());
                pushResult.put(ERRORMSG, e.getMessage());
            }
        } else {
            // The push itself failed: the message is a localized header, a line break, the push
            // message and each bill's fail message.
            pushResult.put(ISSUCCESS, Boolean.FALSE);
            pushResult.put(SUCCESSMAP, new HashMap<>());
            StringBuilder message = new StringBuilder();
            message.append(ResManager.loadKDString("委外组件清单下推单据异常：", "MftstockAutoPushImpl_2", "mmc-om-mservice")).append(System.lineSeparator()).append(result.getMessage());
            result.getBillReports().forEach(row -> {
                message.append(row.getFailMessage());
            });
            pushResult.put(ERRORMSG, message.toString());
        }
    }

    /**
     * With a non-empty ruleId, returns the rule loaded by that id. Otherwise it scans the rules
     * from source to target and returns the first rule that is both enabled and default, else the
     * last enabled rule seen, else null. For example, with [A enabled, B enabled, C disabled] and
     * no default rule, B is returned.
     */
    private ConvertRuleElement getBotpRule(String sourceEntity, String targetEntity, String ruleId) {
        ConvertRuleElement convertRuleElementParam = null;
        if (!StringUtils.isEmpty(ruleId)) {
            convertRuleElementParam = ConvertMetaServiceHelper.loadRule(ruleId);
        } else {
            List<ConvertRuleElement> ruleList = ConvertMetaServiceHelper.loadRules(sourceEntity, targetEntity);
            if (ruleList != null && !ruleList.isEmpty()) {
                for (ConvertRuleElement convertRuleElement : ruleList) {
                    // An enabled default rule wins at once, even over enabled rules that come
                    // after it.
                    if (convertRuleElement.isEnabled() && convertRuleElement.isDefRule()) {
                        return convertRuleElement;
                    }
                    // Tracks the latest enabled rule as a fallback, so later enabled rules
                    // overwrite earlier ones.
                    if (convertRuleElement.isEnabled()) {
                        convertRuleElementParam = convertRuleElement;
                    }
                }
                return convertRuleElementParam;
            }
        }
        return convertRuleElementParam;
    }


}
