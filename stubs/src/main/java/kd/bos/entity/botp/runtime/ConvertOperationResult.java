// Stand-in for the platform's kd.bos.entity.botp.runtime.ConvertOperationResult: the target bills a
// push made and the reports of the source bills it could not convert.
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

    private final List<DynamicObject> targets;
    private final List<SourceBillReport> billReports;
    private final String message;

    public ConvertOperationResult(List<DynamicObject> targets, List<SourceBillReport> billReports, String message) {
        this.targets = targets;
        this.billReports = billReports;
        this.message = message;
    }

    public boolean isSuccess() {
        return !targets.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        provider.fillReferenceData(targets.toArray(), type);
        return targets;
    }
}
