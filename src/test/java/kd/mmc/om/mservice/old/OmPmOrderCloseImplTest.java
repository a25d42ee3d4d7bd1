/*
 * Tests the old close service on order 1 of pm_om_purorderbill. Closing a row sets its
 * rowclosestatus from "A" to "B". Once no row is left open, the bill's closestatus turns "B" and
 * it gets a close date and a closer. order builds rows that pass every check, each with a
 * component list, an audited issue bill of 12 and an audited in bill of 10. The blocking test then
 * adds one failing condition at a time and expects the row to stay "A".
 */
package kd.mmc.om.mservice.old;

import static kd.mmc.om.mservice.TestRecords.load;
import static kd.mmc.om.mservice.TestRecords.record;
import static kd.mmc.om.mservice.TestRecords.ref;
import static kd.mmc.om.mservice.TestRecords.row;
import static kd.mmc.om.mservice.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.om.mservice.TestRecords;
import kd.mmc.om.mservice.api.old.IOmPmOrderCloseService;

class OmPmOrderCloseImplTest {

    private static final String ORDER = "pm_om_purorderbill";

    private final IOmPmOrderCloseService service = new OmPmOrderCloseImpl();

    @BeforeEach
    void setUp() {
        // User 7 is the closer expected once the bill closes.
        TestRecords.reset(7L);
    }

    @Test
    void closesRowAndTheBillWithItsLastOpenRow() {
        // under control scope B the WIP of a negative-allowed component that is no key part does not block
        order("B", true, false, 11, 12);
        // The arguments are the row id, then the bill id; row 12 is still open, so the bill stays
        // "A".
        service.closeOrder(11L, 1L);
        assertEquals(List.of("B", "A"), rowStatuses());
        assertEquals("A", load(ORDER, 1).getString("closestatus"));
        // the pick status calMaterial stored is kept by the close
        assertEquals("C", load(ORDER, 1).getDynamicObjectCollection("billentry").get(0).getString("pickstatus"));
        DynamicObject component = load("om_componentlist", 111).getDynamicObjectCollection("stockentry").get(0);
        // compareTo ignores scale; the wipqty of 2 is the 12 issued less the 10 used.
        assertEquals(0, component.getBigDecimal("useqty").compareTo(BigDecimal.TEN));
        assertEquals(0, component.getBigDecimal("wipqty").compareTo(BigDecimal.valueOf(2)));

        service.closeOrder(12L, 1L);
        DynamicObject order = load(ORDER, 1);
        assertEquals(List.of("B", "B"), rowStatuses());
        assertEquals("B", order.getString("closestatus"));
        assertNotNull(order.get("closedate"));
        assertEquals(7L, order.getLong("closer"));
    }

    @Test
    void eachBlockingRuleLeavesTheRowOpen() {
        // Map.of gives no fixed order, so each case resets the store first and none relies on an
        // earlier one; the case name is the failure message.
        Map<String, Runnable> cases = Map.of(
                "pick status B after a return", () -> {
                    order("A", false, false, 11);
                    // An audited return of 3 on row 11 must keep the row open.
                    bill("im_mdc_omreturnorder", "C", "manuentryid", 11, 3);
                },
                "negative WIP, scope A", () -> order("A", true, false, 11),
                "negative WIP, scope C", () -> order("C", true, false, 11),
                "negative key part WIP, scope B", () -> order("B", true, true, 11),
                "unaudited in bill", () -> unaudited("im_mdc_ominbill", "mainbillentryid"),
                "unaudited issue bill", () -> unaudited("im_mdc_omproorder", "manuentryid"),
                "unaudited return bill", () -> unaudited("im_mdc_omreturnorder", "manuentryid"),
                "unaudited feed bill", () -> unaudited("im_mdc_omfeedorder", "manuentryid"),
                "in-qty under the lower limit", () -> {
                    DynamicObject order = order("A", false, false, 11);
                    // 9 in against a lower limit of 10.
                    order.getDynamicObjectCollection("billentry").get(0).set("invbaseqty", 9);
                    save(order);
                });
        cases.forEach((name, arrange) -> {
            TestRecords.reset(7L);
            arrange.run();
            service.closeOrder(11L, 1L);
            assertEquals(List.of("A"), rowStatuses(), name);
            assertEquals("A", load(ORDER, 1).getString("closestatus"), name);
        });
    }

    @Test
    void listFormClosesEachListedRow() {
        order("A", false, false, 11, 12, 13);
        // An empty list closes nothing.
        service.closeOrder(List.of());
        assertEquals(List.of("A", "A", "A"), rowStatuses());
        // Each map names a row with orderEntryId and its bill with orderId; unlisted row 13 stays
        // open.
        service.closeOrder(List.of(Map.of("orderEntryId", 11L, "orderId", 1L), Map.of("orderEntryId", 12L, "orderId", 1L)));
        assertEquals(List.of("B", "B", "A"), rowStatuses());
    }

    /** Order 1; each row: base qty 10, 10 in at lower limit 10, one component of demand 10 with 12 issued. */
    private static DynamicObject order(String controlScope, boolean negative, boolean keyPart, long... rowIds) {
        // Saving id 5 again on each call replaces the control scope that the order reaches through
        // its transaction type.
        save(record("mpdm_transactout", "id", 5L, "controlscope", controlScope));
        DynamicObject order = record(ORDER, "id", 1L, "closestatus", "A", "transactiontype", ref("mpdm_transactout", 5L));
        for (long rowId : rowIds) {
            row(order, "billentry", "id", rowId, "baseqty", 10, "invbaseqty", 10, "receivebaseqtydown", 10,
                    "rowclosestatus", "A");
            // The list id is the row id plus 100, so row 11's list is 111, as loaded in the first
            // test.
            DynamicObject components = record("om_componentlist", "id", rowId + 100, "orderentryid", ref(ORDER, rowId),
                    "transactiontypeid", ref("mpdm_transactout", 5L));
            row(components, "stockentry", "material", ref("bd_material", 9L), "demandqty", 10, "iscannegative", negative,
                    "iskeypart", keyPart);
            save(components);
            // 12 issued against a demand of 10 leaves 2 in WIP, while the in bill of 10 meets the
            // row's lower limit of 10.
            bill("im_mdc_omproorder", "C", "manuentryid", rowId, 12);
            bill("im_mdc_ominbill", "C", "mainbillentryid", rowId, 10);
        }
        return save(order);
    }

    private static void unaudited(String entity, String link) {
        // The extra bill has status "B" and quantity 1 on row 11; every other bill made here has
        // status "C".
        order("A", false, false, 11);
        bill(entity, "B", link, 11, 1);
    }

    /**
     * link is the row field that points at the order row: "mainbillentryid" for in bills and
     * "manuentryid" for the others used here.
     */
    private static void bill(String entity, String status, String link, long rowId, int quantity) {
        DynamicObject bill = record(entity, "billstatus", status);
        row(bill, "billentry", link, rowId, "material", ref("bd_material", 9L), "baseqty", quantity);
        save(bill);
    }

    /**
     * The row close statuses in row order, read back from the store.
     */
    private static List<String> rowStatuses() {
        return load(ORDER, 1).getDynamicObjectCollection("billentry").stream()
                .map(entry -> entry.getString("rowclosestatus")).toList();
    }
}
