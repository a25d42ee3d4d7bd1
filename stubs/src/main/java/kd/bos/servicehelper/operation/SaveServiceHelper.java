// Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper: update stores records
// as they are; saveOperate stores new or status-A bills and refuses submitted or audited ones.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;

public class SaveServiceHelper {

    public static Object[] update(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            DataStore.put(obj);
        }
        return dataEntities;
    }

    public static Object[] update(DynamicObject dataEntity) {
        return update(new DynamicObject[] {dataEntity});
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            DynamicObject stored = DataStore.load(entityName, obj.getPkValue());
            String status = stored == null ? "A" : stored.getString("billstatus");
            if (status != null && !status.isBlank() && !"A".equals(status)) {
                OperateErrorInfo error = new OperateErrorInfo("save", ErrorLevel.FatalError, obj.getPkValue());
                error.setMessage("bill " + obj.getPkValue() + " is in status " + status + " and cannot be saved.");
                result.getAllErrorOrValidateInfo().add(error);
                continue;
            }
            String own = obj.getString("billstatus");
            if (own == null || own.isBlank()) {
                obj.set("billstatus", "A");
            }
            DataStore.put(obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            result.setMessage(result.getAllErrorOrValidateInfo().size() + " bill(s) failed to save.");
        }
        return result;
    }
}
