/*
 * Tests the OM service that answers supplier-side requests. Each test starts from an emptied
 * store. It covers warehouse lookup by supplier and by supplier-org pair, receipt and in-bill
 * quantity sums per row id, deletion of bills by status, and answers to empty input. Records are
 * built and saved through the TestRecords helpers. setUp makes warehouse 7 enabled and 8 disabled,
 * which the warehouse tests depend on. Results are compared as whole maps, so an extra key, or a
 * number returned where a string is expected, fails the test.
 */
package kd.mmc.om.mservice;

import static java.math.BigDecimal.valueOf;
import static kd.mmc.om.mservice.TestRecords.load;
import static kd.mmc.om.mservice.TestRecords.record;
import static kd.mmc.om.mservice.TestRecords.ref;
import static kd.mmc.om.mservice.TestRecords.reset;
import static kd.mmc.om.mservice.TestRecords.row;
import static kd.mmc.om.mservice.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.mmc.om.mservice.api.IOmForSrmService;

class OmForSrmServiceImplTest {

    private final IOmForSrmService service = new OmForSrmServiceImpl();

    @BeforeEach
    void setUp() {
        reset(1L);
        // Warehouse 7 is enabled with "1" and 8 is disabled with "0"; a setting that points at 8
        // is expected to be dropped from every warehouse answer.
        save(record("bd_warehouse", "id", 7L, "enable", "1"));
        save(record("bd_warehouse", "id", 8L, "enable", "0"));
    }

    /**
     * The location ref reuses the org id, so in an expected value such as "7-10" the part after
     * the dash matches both the org and the location.
     */
    private static void warehouseSet(long supplier, long org, long warehouse) {
        save(record("om_warehouseset", "supplier", ref("bd_supplier", supplier), "inorg", ref("bos_org", org),
                "inwarehouse", ref("bd_warehouse", warehouse), "inlocation", ref("bd_location", org)));
    }

    /**
     * Pairs are read as field value then baseqty, one billentry row per pair; bill(e, f, 501L, 3,
     * 502L, 4) gives two rows.
     */
    private static DynamicObject bill(String entity, String field, Object... valuesAndQuantities) {
        DynamicObject bill = record(entity);
        for (int i = 0; i < valuesAndQuantities.length; i += 2) {
            row(bill, "billentry", field, valuesAndQuantities[i], "baseqty", valuesAndQuantities[i + 1]);
        }
        return bill;
    }

    @Test
    void warehouseBySupplierLeavesOutDisabledWarehouses() {
        warehouseSet(1, 10, 7);
        warehouseSet(2, 10, 8);
        warehouseSet(3, 10, 7);
        // Supplier 2's only setting uses disabled warehouse 8, and supplier 3 is not asked, so
        // only supplier 1 remains, keyed by its Long id.
        assertEquals(Map.of(1L, "7-10"), service.getWarehouseBySupplierId(Map.of("supplierIds", Set.of(1L, 2L))));
    }

    @Test
    void warehouseBySupplierAndOrgMatchesEachAskedPair() {
        warehouseSet(1, 10, 7);
        warehouseSet(1, 20, 8);
        warehouseSet(2, 10, 7);
        warehouseSet(2, 30, 7);
        // Pair 1-20 is dropped because its warehouse is disabled, and 2-10 is not asked; each
        // answer is keyed by the asked string.
        assertEquals(Map.of("1-10", "7-10", "2-30", "7-30"), service.getWarehouseBySupplierIdAndOrg(
                Map.of("supplierIdAndOrgId", Set.of("1-10", "1-20", "2-30"))));
    }

    @Test
    void inWarehouseQtySumsReceiptsAndInBillsNotMadeFromReceipts() {
        // The receipt rows give 501 a sum of 3 + 2 = 5 and give 502 a sum of 4.
        DynamicObject receipt = save(bill("im_purreceivebill", "mainbillentryid", 501L, valueOf(3), 501L, valueOf(2),
                502L, valueOf(4)));
        // This in-bill row has no link, so its 7 counts as the in-qty of 501.
        save(bill("im_mdc_omcmplinbill", "mainbillentryid", 501L, valueOf(7)));
        DynamicObject linked = record("im_mdc_omcmplinbill");
        // The link row names the receipt's table id, its pk and its third entry, which is the 502
        // row. The expected 502 answer has no inBaseQtySum, so an in-bill row linked back to a
        // receipt is left out.
        row(row(linked, "billentry", "mainbillentryid", 502L, "baseqty", valueOf(4)), "billentry_lk",
                "stableid", EntityMetadataCache.loadTableDefine("im_purreceivebill", "im_purreceivebill").getTableId(),
                "sbillid", receipt.getPkValue(), "sid", receipt.getDynamicObjectCollection("billentry").get(2).getPkValue());
        save(linked);
        // Row ids go in as a bracketed list inside a string, and the sums come back as strings
        // under row ids that are themselves strings.
        assertEquals(Map.of("501", Map.of("receiveBaseQtySum", "5", "inBaseQtySum", "7"),
                "502", Map.of("receiveBaseQtySum", "4")),
                service.getInWarehouseBaseQtyByMainBillId(Map.of("coreBillEntryIds", "[501,502]")));
    }

    @Test
    void inWarehouseQtyLeavesOutVirtualChargedOffAndEmptyReceiptRows() {
        // Each flag is set on its own receipt, so each of the three flags alone must drop a 3 that
        // would otherwise appear for 501.
        for (String flag : new String[] {"isvirtualbill", "ischargeoff", "ischargeoffed"}) {
            DynamicObject receipt = bill("im_purreceivebill", "mainbillentryid", 501L, valueOf(3));
            receipt.set(flag, true);
            save(receipt);
        }
        // A zero quantity gives 501 no entry, and 503 is not asked, so the expected result is
        // empty rather than holding a zero.
        save(bill("im_purreceivebill", "mainbillentryid", 501L, BigDecimal.ZERO, 503L, valueOf(1)));
        assertEquals(Map.of(), service.getInWarehouseBaseQtyByMainBillId(Map.of("coreBillEntryIds", "[501]")));
    }

    @Test
    void deleteOmBillDeletesSavedBillsAndRefusesAuditedOnes() {
        Object saved = save(record("om_mftorder", "billstatus", "A")).getPkValue();
        Object otherSaved = save(record("om_purorder", "billstatus", "A")).getPkValue();
        Object audited = save(record("om_purorder", "billstatus", "C")).getPkValue();
        Map<String, Map<String, Object>> result = service.deleteOmBill(
                Map.of("om_mftorder", Set.of((Long) saved), "om_purorder", Set.of((Long) otherSaved, (Long) audited)));
        // For each entity the result holds isSuccess, the deleted pks and an errorMsg map keyed by
        // pk; om_mftorder had only a status "A" bill, so it has no errors.
        assertEquals(Map.of("isSuccess", true, "successBillIds", Set.of(saved), "errorMsg", Map.of()),
                result.get("om_mftorder"));
        Map<String, Object> refused = result.get("om_purorder");
        // One refused bill makes the whole entity report false, while its other status "A" bill is
        // still deleted.
        assertEquals(false, refused.get("isSuccess"));
        assertEquals(Set.of(otherSaved), refused.get("successBillIds"));
        Map<?, ?> errors = (Map<?, ?>) refused.get("errorMsg");
        assertEquals(Set.of(audited), errors.keySet());
        assertFalse(errors.get(audited).toString().isBlank());
        assertNull(load("om_mftorder", (Long) saved));
        assertNull(load("om_purorder", (Long) otherSaved));
        assertNotNull(load("om_purorder", (Long) audited));
    }

    @Test
    void stockSumAddsReceiptsAndInBillsPerStockRow() {
        // Receipts are keyed here by srcsysbillentryid: 11 sums to 3 + 2 = 5, and 13 is not asked.
        save(bill("im_purreceivebill", "srcsysbillentryid", 11L, valueOf(3), 11L, valueOf(2), 13L, valueOf(9)));
        DynamicObject inBill = record("im_mdc_omcmplinbill");
        row(inBill, "billentry", "srcsysbillentryid", 12L, "saleoutstockentryid", 12L, "baseqty", valueOf(6));
        // in-bill rows are matched on their sale-out stock row, not on their source row
        row(inBill, "billentry", "saleoutstockentryid", 12L, "baseqty", valueOf(4));
        // Its source row 11 is not counted: 11 still expects only the receipt sum 5, while 12
        // collects 6 + 4 = 10.
        row(inBill, "billentry", "srcsysbillentryid", 11L, "saleoutstockentryid", 14L, "baseqty", valueOf(8));
        save(inBill);
        assertEquals(Map.of("11", Map.of("receiveBaseQtySum", "5"), "12", Map.of("inBaseQtySum", "10")),
                service.getStockSumBaseQty(Map.of("salOutStockEntryIds", "[\"11\",\"12\"]")));
    }

    @Test
    void emptyInputsGiveEmptyResults() {
        // An empty map, a null map and an empty id string all give an empty map and no exception.
        assertEquals(Map.of(), service.getWarehouseBySupplierId(Map.of()));
        assertEquals(Map.of(), service.getWarehouseBySupplierIdAndOrg(Map.of()));
        assertEquals(Map.of(), service.getInWarehouseBaseQtyByMainBillId(null));
        assertEquals(Map.of(), service.getInWarehouseBaseQtyByMainBillId(Map.of("coreBillEntryIds", "")));
        assertEquals(Map.of(), service.getStockSumBaseQty(Map.of()));
        assertEquals(Map.of(), service.deleteOmBill(Map.of()));
    }
}
