// Stand-in for the platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: read from stored bos_org
// records (company, parent, adminorg).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgUnitServiceHelper {

    private static final String ORG = "bos_org";

    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeSelf, boolean checkOrgType) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = DataStore.load(ORG, orgId);
        if (org != null && org.getLong("company") != 0L) {
            company.put("id", org.getLong("company"));
        }
        return company;
    }

    /** Every org below orgId by parent, however deep, and orgId itself when includeSelf. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        List<Long> orgIds = new ArrayList<>();
        if (includeSelf) {
            orgIds.add(orgId);
        }
        List<DynamicObject> orgs = DataStore.loadAll(ORG);
        for (int i = -1; i < orgIds.size(); i++) {
            long parent = i < 0 ? orgId : orgIds.get(i);
            for (DynamicObject org : orgs) {
                Long id = DynamicObject.toLong(org.getPkValue());
                if (org.getLong("parent") == parent && !orgIds.contains(id)) {
                    orgIds.add(id);
                }
            }
        }
        return orgIds;
    }

    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSelf) {
        List<Long> adminOrgIds = new ArrayList<>();
        for (Long orgId : orgIds) {
            DynamicObject org = DataStore.load(ORG, orgId);
            if (org != null && org.getLong("adminorg") != 0L) {
                adminOrgIds.add(org.getLong("adminorg"));
            }
        }
        return adminOrgIds;
    }
}
