// Stand-in for the platform's kd.bos.servicehelper.botp.ConvertServiceHelper: a push makes one new target
// bill per selected source bill, copying the fields the rule's fieldmap rows map.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        List<DynamicObject> targets = new ArrayList<>();
        List<SourceBillReport> reports = new ArrayList<>();
        DynamicObject rule = DataStore.load(ConvertMetaServiceHelper.RULE, args.getRuleId());
        if (rule == null) {
            return new ConvertOperationResult(targets, reports, "conversion rule " + args.getRuleId() + " does not exist.");
        }
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject source = DataStore.load(args.getSourceEntityNumber(), row.getPrimaryKeyValue());
            if (source == null) {
                reports.add(new SourceBillReport("source bill " + row.getPrimaryKeyValue() + " does not exist."));
                continue;
            }
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(args.getTargetEntityNumber());
            for (DynamicObject map : rule.getDynamicObjectCollection("fieldmap")) {
                target.set(map.getString("targetfield"), source.get(map.getString("sourcefield")));
            }
            targets.add(target);
        }
        return new ConvertOperationResult(targets, reports, targets.isEmpty() ? "no target bill was made." : "");
    }
}
