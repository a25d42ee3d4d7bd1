/*
 * Tests MftOrderServiceImpl against records saved through TestRecords. The closing test closes an
 * order's rows across two calls, the failure test shows an unknown row id leaves stored data
 * untouched, and the defaults test shows defaults filling blanks while keeping set values. Each
 * test starts from reset(7L), and 7 is the closer id the close test expects.
 */
package kd.mmc.om.mservice;

import static kd.mmc.om.mservice.TestRecords.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.mmc.om.mservice.api.IMftOrderService;
import kd.mmc.om.mservice.api.IOmOrderCloseService;

class MftOrderServiceImplTest {

    private final IMftOrderService orderService = new MftOrderServiceImpl();

    @BeforeEach
    void setUp() {
        reset(7L);
    }

    @Test
    void closesRowsThenTheBillWithItsLastRow() {
        // Saving assigns the row ids that the close calls use below.
        DynamicObject order = order("A", "A", "A");
        List<Long> rowIds = order.getDynamicObjectCollection("billentry").stream().map(row -> row.getLong("id")).toList();
        IOmOrderCloseService closeService = new OmOrderCloseImpl();
        // Two rows are closed through OmOrderCloseImpl and the last through the order service. The
        // bill closes only once its last row is closed, even when different services close the
        // rows.
        closeService.batchCloseOrder(Set.of(rowIds.get(0), rowIds.get(1)));
        DynamicObject stored = load("om_mftorder", order.getLong("id"));
        assertEquals(List.of("B", "B", "A"), rowStatuses(stored));
        assertEquals("A", stored.getString("closestatus"));
        // The close date stays empty while any row is still open.
        assertNull(stored.get("closedate"));

        orderService.batchCloseOrder(Set.of(rowIds.get(2)));
        stored = load("om_mftorder", order.getLong("id"));
        assertEquals("B", stored.getString("closestatus"));
        assertNotNull(stored.get("closedate"));
        assertEquals(7L, stored.getLong("closer"));
        // The close loads only a few fields, yet the stored bill number survives the save.
        assertEquals("MO-1", stored.getString("billno"));
    }

    @Test
    void unknownRowIdThrowsAndChangesNothing() {
        DynamicObject order = order("A");
        long rowId = order.getDynamicObjectCollection("billentry").get(0).getLong("id");
        // Row id 1L is expected to match no stored row, so the whole call fails.
        assertThrows(KDBizException.class, () -> orderService.batchCloseOrder(Set.of(rowId, 1L)));
        DynamicObject stored = load("om_mftorder", order.getLong("id"));
        // The valid row was marked in memory before the throw, but nothing was saved.
        assertEquals(List.of("A"), rowStatuses(stored));
        assertEquals("A", stored.getString("closestatus"));
    }

    @Test
    void defaultsFillBlanksAndKeepSetValues() {
        // the org's default type comes after another org's default and its own non-default one
        save(transactionType(503L, 20L, true));
        // Org 10 has non-default type 502 and default 501, and org 20 has default 503. Only 501 is
        // a correct default for the blank order.
        save(transactionType(502L, 10L, false));
        save(transactionType(501L, 10L, true));
        // Converts unit 1 to unit 2 by 3/2, so the blank order's planqty 4 should give a plan base
        // quantity of 6.
        save(record("bd_measureunitconv", "srcunit", ref("bd_measureunit", 1L), "desunit", ref("bd_measureunit", 2L),
                "numerator", new BigDecimal("3"), "denominator", new BigDecimal("2")));
        DynamicObject blank = record("om_mftorder", "org", ref("bos_org", 10L));
        orderRow(blank, "planqty", new BigDecimal("4"));
        // Every field defaults could touch is already filled here, so all of them are expected
        // unchanged: C, B, 502, B and 5.
        DynamicObject set = record("om_mftorder", "org", ref("bos_org", 10L), "billstatus", "C", "closestatus", "B",
                "transactiontype", ref("mpdm_transactout", 502L));
        orderRow(set, "planqty", new BigDecimal("4"), "planbaseqty", new BigDecimal("5"), "rowclosestatus", "B");

        List<DynamicObject> orders = orderService.batchSetDefValue(List.of(blank, set));
        // The returned list holds the same objects, changed in place.
        assertSame(blank, orders.get(0));
        assertDefaults(blank, "A", "A", 501L, "A", "6");
        assertDefaults(set, "C", "B", 502L, "B", "5");
    }

    private static DynamicObject order(String... rowStatuses) {
        DynamicObject order = record("om_mftorder", "billno", "MO-1", "closestatus", "A");
        for (String status : rowStatuses) {
            row(order, "billentry", "rowclosestatus", status);
        }
        return save(order);
    }

    private static List<String> rowStatuses(DynamicObject order) {
        return order.getDynamicObjectCollection("billentry").stream().map(row -> row.getString("rowclosestatus")).toList();
    }

    private static DynamicObject transactionType(long id, long org, boolean isDefault) {
        return record("mpdm_transactout", "id", id, "createorg", ref("bos_org", org), "status", "C", "enable", "1",
                "isfault", isDefault);
    }

    private static void orderRow(DynamicObject order, Object... namesAndValues) {
        DynamicObject row = row(order, "billentry", namesAndValues);
        // Material and both units are set on every row because the base-quantity conversion reads
        // them.
        row.set("material", ref("bd_material", 9L));
        row.set("unit", ref("bd_measureunit", 1L));
        row.set("baseunit", ref("bd_measureunit", 2L));
    }

    private static void assertDefaults(DynamicObject order, String billStatus, String closeStatus, long type,
            String rowCloseStatus, String planBaseQty) {
        DynamicObject row = order.getDynamicObjectCollection("billentry").get(0);
        assertEquals(List.of(billStatus, closeStatus, type, rowCloseStatus), List.of(order.getString("billstatus"),
                order.getString("closestatus"), order.getLong("transactiontype"), row.getString("rowclosestatus")));
        // Compared with compareTo so a result of 6.0000000000 still equals 6.
        assertEquals(0, new BigDecimal(planBaseQty).compareTo(row.getBigDecimal("planbaseqty")));
    }
}
