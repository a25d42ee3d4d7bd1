// Stand-in for the platform's kd.bos.servicehelper.operation.OperationServiceHelper: submit (A to B),
// audit (B to C) and delete (A bills only) on the stand-in's store.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;

public class OperationServiceHelper {

    /** The status each operation needs, and the one it leaves (null: the bill is removed). */
    private static final Map<String, String[]> OPERATIONS = Map.of(
            "submit", new String[] {"A", "B"},
            "audit", new String[] {"B", "C"},
            "delete", new String[] {"A", null});

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks,
            OperateOption option) {
        OperationResult result = new OperationResult();
        String[] rule = OPERATIONS.get(operationKey);
        if (rule == null) {
            result.setSuccess(false);
            result.setMessage("unknown operation " + operationKey);
            return result;
        }
        for (Object pk : pks) {
            DynamicObject bill = DataStore.load(entityName, pk);
            String status = bill == null ? null : bill.getString("billstatus");
            status = status == null || status.isBlank() ? "A" : status;
            if (bill == null || !rule[0].equals(status)) {
                OperateErrorInfo error = new OperateErrorInfo(operationKey, ErrorLevel.FatalError, pk);
                error.setMessage(bill == null ? "bill " + pk + " does not exist."
                        : "bill " + pk + " is in status " + status + ", " + operationKey + " needs " + rule[0] + ".");
                result.getAllErrorOrValidateInfo().add(error);
                continue;
            }
            if (rule[1] == null) {
                DataStore.remove(entityName, pk);
            } else {
                bill.set("billstatus", rule[1]);
                DataStore.put(bill);
            }
            result.getSuccessPkIds().add(pk);
        }
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            result.setMessage(result.getAllErrorOrValidateInfo().size() + " bill(s) failed to " + operationKey + ".");
        }
        return result;
    }
}
