// The host's part: plays the ERP platform around the project. It sets the request's user, seeds a few
// records through the stand-in's save calls, calls services through their api interfaces as the
// platform's dispatcher would, runs one upgrade step on H2, and prints what came back.
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.om.mservice.MftOrderServiceImpl;
import kd.mmc.om.mservice.OmForSrmServiceImpl;
import kd.mmc.om.mservice.OmInBillServiceImpl;
import kd.mmc.om.mservice.api.IMftOrderService;
import kd.mmc.om.mservice.api.IOmForSrmService;
import kd.mmc.om.mservice.api.IOmInBillService;
import kd.mmc.om.mservice.api.old.IOmTransactionService;
import kd.mmc.om.mservice.old.OmTransactionServiceImpl;
import kd.mmc.om.mservice.upgrade.xcomponent.OmXComponentHLkUpgradeServiceImpl;

public class OmHostExample {

    public static void main(String[] args) throws Exception {
        RequestContext.get().setUserId("1001");

        // Kept in a variable because the same record is saved on its own and then referenced as
        // the in-warehouse of the warehouse setting below.
        DynamicObject warehouse = record("bd_warehouse", "id", 301L, "enable", "1");
        save(warehouse);
        // Links supplier 501 to warehouse 301 and location 601. The lookup below asks for supplier
        // 501, so this is the row it can find.
        save(record("om_warehouseset", "id", 401L, "supplier", record("bd_supplier", "id", 501L),
                "inwarehouse", warehouse, "inlocation", record("bd_location", "id", 601L)));
        // Transaction type of org 11 with status C, enabled and isfault true; getTransaction(11L)
        // below prints the name of this record.
        save(record("mpdm_transactout", "id", 701L, "createorg", 11L, "status", "C", "enable", "1", "isfault", true,
                "name", "standard outsourcing"));
        DynamicObject inBill = record("im_mdc_omcmplinbill", "id", 801L);
        // filterOpmBill matches on this srcbillentity of om_processreport. Id 802 is never saved,
        // so of the two ids asked for only 801 can come back.
        inBill.getDynamicObjectCollection("billentry").addNew().set("srcbillentity", "om_processreport");
        save(inBill);
        DynamicObject order = record("om_mftorder", "id", 901L, "billno", "OM-0001");
        // Rows 911 and 912 are the order's only rows, and both are closed below, so order 901 as a
        // whole closes too.
        order.getDynamicObjectCollection("billentry").addNew().set("id", 911L);
        order.getDynamicObjectCollection("billentry").addNew().set("id", 912L);
        save(order);

        IOmForSrmService srmService = new OmForSrmServiceImpl();
        System.out.println("warehouse-location by supplier: "
                + srmService.getWarehouseBySupplierId(Map.of("supplierIds", Set.of(501L))));
        IOmTransactionService transactionService = new OmTransactionServiceImpl();
        System.out.println("default transaction type of org 11: "
                + transactionService.getTransaction(11L).getString("name"));
        IOmInBillService inBillService = new OmInBillServiceImpl();
        System.out.println("OPM in-bills among 801, 802: " + inBillService.filterOpmBill(Set.of(801L, 802L)));
        IMftOrderService orderService = new MftOrderServiceImpl();
        orderService.batchCloseOrder(Set.of(911L, 912L));
        // Reloaded by order id so the print shows the stored close status and closer, not an
        // in-memory record.
        DynamicObject closed = BusinessDataServiceHelper.loadSingle(901L, "om_mftorder");
        System.out.println("order OM-0001 close status " + closed.getString("closestatus") + ", closer "
                + closed.get("closer"));

        try (Connection connection = DB.connect("scm"); Statement statement = connection.createStatement()) {
            // Only the source table gets rows, so the count read afterwards shows how many rows
            // the upgrade step copied into t_om_xxcomponent_lk.
            statement.execute("create table t_om_component_lk (fid bigint, fpkid bigint, fseq int, fstableid bigint, fsbillid bigint, fsid bigint)");
            statement.execute("create table t_om_xxcomponent_lk (fid bigint, fpkid bigint, fseq int, fstableid bigint, fsbillid bigint, fsid bigint)");
            statement.execute("insert into t_om_component_lk values (1, 10, 1, 5, 100, 1000), (1, 11, 2, 5, 100, 1001)");
            IUpgradeService upgrade = new OmXComponentHLkUpgradeServiceImpl();
            UpgradeResult result = upgrade.beforeExecuteSqlWithResult("1.0", "1", "scm", null);
            try (ResultSet count = statement.executeQuery("select count(1) from t_om_xxcomponent_lk")) {
                // A count query yields one row, but next() must still be called before its column
                // can be read.
                count.next();
                System.out.println("component link upgrade: success " + result.isSuccess() + ", rows copied " + count.getLong(1));
            }
        }
    }

    /**
     * Takes names and values in alternating pairs. An odd count fails with
     * ArrayIndexOutOfBoundsException, and a name that is not a String fails the cast.
     */
    private static DynamicObject record(String entity, Object... namesAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            obj.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return obj;
    }

    private static void save(DynamicObject obj) {
        SaveServiceHelper.update(obj);
    }
}
