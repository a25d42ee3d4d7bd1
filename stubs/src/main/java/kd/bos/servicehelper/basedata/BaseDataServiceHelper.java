// Stand-in for the platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper: base data an org
// created, and a company's base currency from its stored bos_org record.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject company = DataStore.load("bos_org", companyId);
        if (company != null && company.getLong("basecurrency") != 0L) {
            info.put("baseCurrencyID", company.getLong("basecurrency"));
        }
        return info;
    }
}
