/*
 * Tests MftstockAutoPushImpl. Audited (status C) component lists of the given order rows are
 * pushed into pur_modulelist records through a saved conversion rule. Calls with no input, with no
 * audited list, or with no rule are refused, each in its own way.
 */
package kd.mmc.om.mservice;

import static kd.mmc.om.mservice.TestRecords.record;
import static kd.mmc.om.mservice.TestRecords.reset;
import static kd.mmc.om.mservice.TestRecords.row;
import static kd.mmc.om.mservice.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.om.mservice.api.IMftstockAutoPushService;

class MftstockAutoPushImplTest {

    private final IMftstockAutoPushService service = new MftstockAutoPushImpl();

    @BeforeEach
    void setUp() {
        reset(1L);
    }

    /**
     * Saves an om_mftstock with the given order row id and status and returns its primary key.
     */
    private static Object componentList(long orderEntryId, String status) {
        return save(record("om_mftstock", "orderentryid", orderEntryId, "billstatus", status)).getPkValue();
    }

    @Test
    void pushesAuditedListsToAuditedModuleLists() {
        // The rule maps om_mftstock to pur_modulelist and copies orderentryid into
        // mftorderentryid.
        DynamicObject rule = record("botp_crrule", "id", 1987796612847507456L, "sourceentity", "om_mftstock",
                "targetentity", "pur_modulelist", "enabled", true);
        row(rule, "fieldmap", "sourcefield", "orderentryid", "targetfield", "mftorderentryid");
        save(rule);
        Object first = componentList(601L, "C");
        Object second = componentList(602L, "C");
        // Status B is not audited, so row 603 is expected to be left out of the push.
        componentList(603L, "B");
        Map<String, Object> result = service.mftstockAutoPushByOrderEntryIds(
                Map.of("orderEntryIds", Set.of(601L, 602L, 603L)));
        assertEquals(true, result.get("isSuccess"));
        // successMap maps each pushed order row id to its component list's key.
        assertEquals(Map.of(601L, first, 602L, second), result.get("successMap"));
        // Pushed records carry the order row id and status C, joined into one string per record.
        assertEquals(Set.of("601C", "602C"), QueryServiceHelper.query("pur_modulelist", "mftorderentryid,billstatus", null)
                .stream().map(bill -> bill.getLong("mftorderentryid") + bill.getString("billstatus"))
                .collect(Collectors.toSet()));
    }

    @Test
    void refusesWithoutInputAuditedListOrRule() {
        // An empty input gives an empty map, not a failure map.
        assertEquals(Map.of(), service.mftstockAutoPushByOrderEntryIds(Map.of()));
        componentList(601L, "C");
        componentList(602L, "B");
        // Row 602 has only an unaudited list, so a failure map with this message comes back
        // instead of an exception.
        assertEquals(Map.of("isSuccess", false, "errorMsg", "没有符合条件可下推的委外组件清单。"),
                service.mftstockAutoPushByOrderEntryIds(Map.of("orderEntryIds", Set.of(602L))));
        // Row 601 is audited, but this test saves no rule, so the push is expected to throw.
        assertThrows(KDException.class, () -> service.mftstockAutoPushByOrderEntryIds(Map.of("orderEntryIds", Set.of(601L))));
    }
}
