/*
 * Tests which in-bills the service counts as OPM bills. The expected ones have at least one
 * billentry row whose source entity is om_processreport, even when it sits beside rows of other
 * sources. Each test starts from an empty store, and inBill saves one row per given source and
 * returns the new id.
 */
package kd.mmc.om.mservice;

import static kd.mmc.om.mservice.TestRecords.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.om.mservice.api.IOmInBillService;

class OmInBillServiceImplTest {

    private final IOmInBillService service = new OmInBillServiceImpl();

    @BeforeEach
    void setUp() {
        reset(7L);
    }

    @Test
    void opmBillsAreThoseWithAProcessReportRow() {
        long report = inBill("om_processreport");
        long other = inBill("pm_om_purorderbill");
        long mixed = inBill("pm_om_purorderbill", "om_processreport");
        assertEquals(Set.of(report, mixed), service.filterOpmBill(Set.of(report, other, mixed)));
        assertTrue(service.isOpmBill(report));
        assertFalse(service.isOpmBill(other));
    }

    @Test
    void unknownNullOrEmptyInputGivesNothing() {
        inBill("om_processreport");
        // An id with no record, a null id, a null set and an empty set all give false or an empty
        // set, not an exception.
        assertFalse(service.isOpmBill(999L));
        assertFalse(service.isOpmBill(null));
        assertEquals(Set.of(), service.filterOpmBill(null));
        assertEquals(Set.of(), service.filterOpmBill(Set.of()));
    }

    private static long inBill(String... sources) {
        DynamicObject bill = record("im_mdc_omcmplinbill");
        for (String source : sources) {
            row(bill, "billentry", "srcbillentity", source);
        }
        return save(bill).getLong("id");
    }
}
