/*
 * Tests how the inventory-scheme step fills transfer bills. It covers the transaction type,
 * operators and their groups, departments, the settlement currency and, per row, owner and keeper
 * types and ids, inventory type and status, and base quantity. Each test saves master data and a
 * scheme, builds bills with bill, runs them through deal, then reads the same bill objects. Every
 * bill points at scheme 30 and operator 70, so which fields change depends on the master data each
 * test saves.
 */
package kd.mmc.om.mservice;

import static kd.mmc.om.mservice.TestRecords.record;
import static kd.mmc.om.mservice.TestRecords.ref;
import static kd.mmc.om.mservice.TestRecords.row;
import static kd.mmc.om.mservice.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.mmc.om.mservice.api.IOmStockDealInvService;

class OmStockDealInvSchemeImplTest {

    /**
     * User 8 is both the request-context user and the bos_user that operator record 7 points at.
     */
    private static final long USER = 8L;

    @BeforeEach
    void setUp() {
        TestRecords.reset(USER);
    }

    @Test
    void fillsOperatorDeptCurrencyAndSupplierStockWithDefaultRows() {
        // Out org 1 is an inventory org whose company, org 2, has base currency 3, the
        // settlescurrency expected below.
        save(record("bos_org", "id", 1L, "company", ref("bos_org", 2L), "fisinventory", true));
        save(record("bos_org", "id", 2L, "basecurrency", ref("bd_currency", 3L)));
        save(record("bd_currency", "id", 3L));
        save(record("bos_org", "id", 4L, "parent", ref("bos_org", 1L)));
        // Of the user's departments 5 and 4, only 4 is saved, as a child of org 1, and 4 is the
        // dept expected on both sides.
        DynamicObject user = record("bos_user", "id", USER);
        row(user, "entryentity", "dpt", ref("bos_org", 5L));
        row(user, "entryentity", "dpt", ref("bos_org", 4L));
        save(user);
        // Operator group 6 of org 1 has type "KCZ" and is enabled, and operator 7 of user 8 is
        // valid; both replace the bill's operator 70 on the in and out sides.
        save(record("bd_operatorgroup", "id", 6L, "createorg", ref("bos_org", 1L), "operatorgrouptype", "KCZ",
                "enable", "1"));
        save(record("bd_operator", "id", 7L, "operatorgrpid", ref("bd_operatorgroup", 6L), "operatorid",
                ref("bos_user", USER), "invalid", "0"));
        // With a min pack qty of 5 saved, the row's base qty of 10 is expected to read 5; the org
        // test saves no material and keeps 10.
        save(record("bd_material", "id", 9L, "minpackqty", new BigDecimal("5")));
        save(record("bd_supplier", "id", 11L));
        save(record("bd_supplier", "id", 12L));
        // Stock 20 has row 22 with supplier 11 and an order whose supplier is 12. The bill row's
        // source ids 20 and 22 point here, and the expected owner 11 and keeper 12 replace the
        // row's owner 99.
        DynamicObject stock = record("om_mftstock", "id", 20L, "orderentryid",
                record("om_mftorder", "id", 21L, "supplier", ref("bd_supplier", 12L)));
        row(stock, "stockentry", "id", 22L, "supplierid", ref("bd_supplier", 11L));
        save(stock);
        saveScheme("bd_supplier", true);
        DynamicObject bill = deal(bill(1L, 1L))[0];

        // Type "A" is expected where both orgs are inventory org 1; bills with org 2, whether
        // saved as non-inventory or not saved at all, expect "B".
        assertEquals("A", bill.getString("transtype"));
        assertEquals(7L, bill.getLong("operator"));
        assertEquals(7L, bill.getLong("outoperator"));
        assertEquals(6L, bill.getLong("operatorgroup"));
        assertEquals(6L, bill.getLong("outoperatorgroup"));
        assertEquals(4L, bill.getLong("dept"));
        assertEquals(4L, bill.getLong("outdept"));
        assertEquals(3L, bill.getLong("settlescurrency"));
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(0);
        assertEquals(new BigDecimal("5"), entry.getBigDecimal("baseqty"));
        assertRow(entry, "bd_supplier", 11L, 12L, 11L, 12L, 41L);
    }

    @Test
    void orgKeepsStockAndFirstRowsWithoutDefaultFlags() {
        save(record("bos_org", "id", 1L, "fisinventory", true));
        saveScheme("bos_org", false);
        // Out org 1, and receiving org 2 with no saved record.
        DynamicObject bill = deal(bill(1L, 2L))[0];

        assertEquals("B", bill.getString("transtype"));
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(0);
        assertEquals(BigDecimal.TEN, entry.getBigDecimal("baseqty"));
        // the owner is only looked up for supplier owners; the keepers are the receiving and out orgs
        assertRow(entry, "bos_org", 99L, 2L, 0L, 1L, 40L);
    }

    @Test
    void transferTypeAndNoStockChangesWhenSchemeFlagsAreOff() {
        save(record("bos_org", "id", 1L, "fisinventory", true));
        save(record("bos_org", "id", 2L, "fisinventory", false));
        // This scheme has isinupdate "0", leaves isoutupdate unset and has no type rows.
        save(record("im_invscheme", "id", 30L, "isinupdate", "0"));
        DynamicObject[] bills = deal(bill(1L, 1L), bill(2L, 2L));

        assertEquals("A", bills[0].getString("transtype"));
        // The same-org bill takes the bill's own operator 70 as its out operator, while the type
        // "B" bill gets none.
        assertEquals(70L, bills[0].getLong("outoperator"));
        assertEquals("B", bills[1].getString("transtype"));
        assertNull(bills[1].get("outoperator"));
        DynamicObject entry = bills[0].getDynamicObjectCollection("billentry").get(0);
        assertNull(entry.get("keeper"));
        assertNull(entry.get("outkeeper"));
        assertNull(entry.get("invtype"));
    }

    /** Types and refs 40..47: first and second row of invtype, invstatus, outinvtype, outinvstatus. */
    private static void saveScheme(String type, boolean secondIsDefault) {
        DynamicObject scheme = record("im_invscheme", "id", 30L, "isinupdate", "1", "isoutupdate", true,
                "ownertype", type, "keepertype", type, "outownertype", type, "outkeepertype", type);
        // Each name takes two consecutive ids, so the first rows are 40, 42, 44, 46 and the second
        // rows 41, 43, 45, 47. With secondIsDefault set, assertRow gets a firstTypeId of 41 and
        // adds 0, 2, 4 and 6.
        long id = 40L;
        for (String name : new String[] {"invtype", "invstatus", "outinvtype", "outinvstatus"}) {
            row(scheme, name + "entry", name, ref("bd_" + name, id++), name + "isdefault", false);
            row(scheme, name + "entry", name, ref("bd_" + name, id++), name + "isdefault", secondIsDefault);
        }
        save(scheme);
    }

    /**
     * One row of material 9 with base qty 10, sourced from stock 20 row 22 and owned by supplier
     * 99: the values the tests expect to be replaced or kept.
     */
    private static DynamicObject bill(long outOrg, long org) {
        DynamicObject bill = record("im_transdirbill", "outorg", ref("bos_org", outOrg), "org", ref("bos_org", org),
                "invscheme", ref("im_invscheme", 30L), "operator", ref("bd_operator", 70L));
        row(bill, "billentry", "material", ref("bd_material", 9L), "baseqty", BigDecimal.TEN, "srcbillid", 20L,
                "srcbillentryid", 22L, "owner", ref("bd_supplier", 99L));
        return bill;
    }

    /**
     * ExtendedDataEntity wraps each bill and the returned array is the input array, so assertions
     * see only changes made to the wrapped objects.
     */
    private static DynamicObject[] deal(DynamicObject... bills) {
        IOmStockDealInvService service = new OmStockDealInvSchemeImpl();
        service.dealInvShecheme(Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new),
                null);
        return bills;
    }

    /** Both sides' types, owners, keepers, and inventory type/status starting at firstTypeId. */
    private static void assertRow(DynamicObject entry, String type, long owner, long keeper, long outOwner,
            long outKeeper, long firstTypeId) {
        for (String side : new String[] {"", "out"}) {
            assertEquals(type, entry.getString(side + "ownertype"));
            assertEquals(type, entry.getString(side + "keepertype"));
        }
        assertEquals(owner, entry.getLong("owner"));
        assertEquals(keeper, entry.getLong("keeper"));
        assertEquals(outOwner, entry.getLong("outowner"));
        assertEquals(outKeeper, entry.getLong("outkeeper"));
        assertEquals(firstTypeId, entry.getLong("invtype"));
        // The offsets 2, 4 and 6 follow the id layout of saveScheme, where each entry name takes
        // two ids.
        assertEquals(firstTypeId + 2, entry.getLong("invstatus"));
        assertEquals(firstTypeId + 4, entry.getLong("outinvtype"));
        assertEquals(firstTypeId + 6, entry.getLong("outinvstatus"));
    }
}
