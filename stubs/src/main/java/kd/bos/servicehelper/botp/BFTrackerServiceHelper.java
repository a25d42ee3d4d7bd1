// Stand-in for the platform's kd.bos.servicehelper.botp.BFTrackerServiceHelper: link-up trees built from
// the <entry>_lk rows (stableid, sbillid, sid) of stored bills, followed through stored source bills.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;

public class BFTrackerServiceHelper {

    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entityNumber, Long[] billIds, boolean onlyDirtySource) {
        Map<Long, BFRowLinkUpNode> nodes = new LinkedHashMap<>();
        Long tableId = EntityMetadataCache.loadTableDefine(entityNumber, entityNumber).getTableId();
        for (Long billId : billIds) {
            DynamicObject bill = DataStore.load(entityNumber, billId);
            if (bill != null) {
                nodes.put(billId, new BFRowLinkUpNode(new BFRowId(tableId), sourceNodes(bill, null)));
            }
        }
        return nodes;
    }

    /** The links of the bill's rows (of one row when entryId is given), each with its own sources. */
    private static List<BFRowLinkUpNode> sourceNodes(DynamicObject bill, Long entryId) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        for (Map.Entry<String, DynamicObjectCollection> entry : DataStore.entries(bill).entrySet()) {
            for (DynamicObject row : entry.getValue()) {
                if (entryId != null && !entryId.equals(DynamicObject.toLong(row.getPkValue()))) {
                    continue;
                }
                for (DynamicObject link : row.getDynamicObjectCollection(entry.getKey() + "_lk")) {
                    long sTableId = link.getLong("stableid");
                    TableDefine table = EntityMetadataCache.getTableDefine(sTableId);
                    DynamicObject source = table == null ? null : DataStore.load(table.getEntityNumber(), link.getLong("sbillid"));
                    nodes.add(new BFRowLinkUpNode(new BFRowId(sTableId),
                            source == null ? new ArrayList<>() : sourceNodes(source, link.getLong("sid"))));
                }
            }
        }
        return nodes;
    }
}
