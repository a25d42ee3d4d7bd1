/*
 * Tests MftstockplanServiceImpl.createMftstockplan on apply bills and BOMs saved through
 * TestRecords. Save builds one plan per row and replaces those plans when run again. Submit, audit
 * and unaudit move the plan status, and delete removes the plans. A row without a BOM is reported
 * while the other row still gets its plan. A null ErrorCode is read as success throughout.
 */
package kd.mmc.om.mservice;

import static kd.mmc.om.mservice.TestRecords.record;
import static kd.mmc.om.mservice.TestRecords.ref;
import static kd.mmc.om.mservice.TestRecords.row;
import static kd.mmc.om.mservice.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.om.mservice.api.IMftstockplanService;

class MftstockplanServiceImplTest {

    private final IMftstockplanService service = new MftstockplanServiceImpl();

    @BeforeEach
    void setUp() {
        // The auditor checked after audit is 7.
        TestRecords.reset(7);
    }

    /** A saved apply bill with rows of base qty 10, 20, ... on the given BOMs (null: no BOM). */
    private static DynamicObject[] applyBill(DynamicObject... boms) {
        DynamicObject bill = record("om_outpurapply", "billno", "APPLY-1", "org", ref("bos_org", 1));
        for (int i = 0; i < boms.length; i++) {
            // Row i gets seq i + 1, material 100 + i and base quantity 10 × (i + 1), so the second
            // row has seq 2, material 101 and quantity 20.
            row(bill, "billentry", "seq", i + 1, "material", ref("bd_material", 100 + i),
                    "baseqty", BigDecimal.TEN.multiply(BigDecimal.valueOf(i + 1)), "bom", boms[i]);
        }
        return new DynamicObject[] {save(bill)};
    }

    /** A stored BOM with components 11 (3/2) and 12 (1/4), as a reference. */
    private static DynamicObject bom() {
        DynamicObject bom = record("pdm_mftbom");
        row(bom, "entry", "entrymaterial", ref("bd_material", 11), "entryunit", ref("bd_measureunits", 5),
                "entryqtynumerator", 3, "entryqtydenominator", 2);
        row(bom, "entry", "entrymaterial", ref("bd_material", 12), "entryunit", ref("bd_measureunits", 5),
                "entryqtynumerator", 1, "entryqtydenominator", 4);
        // Returns a reference to the saved BOM by its key, not the built object.
        return ref("pdm_mftbom", (Long) save(bom).getPkValue());
    }

    private static DynamicObject plan(DynamicObject bill, int row) {
        long rowId = bill.getDynamicObjectCollection("billentry").get(row).getLong("id");
        // Finds a row's plan by matching sourcebillid to the row id.
        return BusinessDataServiceHelper.loadSingle("om_mftstockplan", "id",
                new QFilter("sourcebillid", "=", rowId).toArray());
    }

    private static DynamicObject[] plans() {
        return BusinessDataServiceHelper.load("om_mftstockplan", "id", null);
    }

    @Test
    void saveMakesOnePlanPerRowAndReplacesThem() {
        DynamicObject[] bills = applyBill(bom(), bom());
        assertNull(service.createMftstockplan(bills, "save"));
        assertEquals(2, plans().length);
        DynamicObject second = plan(bills[0], 1);
        // The second row's plan copies material 101, base quantity 20 and org 1, and starts at
        // status A.
        assertEquals(100 + 1, second.getLong("material"));
        assertEquals(0, new BigDecimal(20).compareTo(second.getBigDecimal("baseqty")));
        assertEquals(1, second.getLong("org"));
        assertEquals("A", second.getString("billstatus"));
        DynamicObjectCollection components = second.getDynamicObjectCollection("stockentry");
        assertEquals(12, components.get(1).getLong("material"));
        assertEquals(5, components.get(1).getLong("unit"));
        // Base quantity 20 with BOM ratios 3/2 and 1/4 gives demands of 30 and 5.
        assertEquals(0, new BigDecimal(30).compareTo(components.get(0).getBigDecimal("demandqty")));
        assertEquals(0, new BigDecimal(5).compareTo(components.get(1).getBigDecimal("demandqty")));

        assertNull(service.createMftstockplan(bills, "save"));
        assertEquals(2, plans().length);
        // After the second save there are still two plans, and the earlier plan's id no longer
        // loads.
        assertNull(BusinessDataServiceHelper.loadSingle(second.getPkValue(), "om_mftstockplan"));
    }

    @Test
    void statusFollowsTheApplyBill() {
        DynamicObject[] bills = applyBill(bom());
        service.createMftstockplan(bills, "save");
        assertNull(service.createMftstockplan(bills, "submit"));
        // Submit moves the plan to B; audit then sets C with auditor and date, and unaudit returns
        // it to A and clears both.
        assertEquals("B", plan(bills[0], 0).getString("billstatus"));
        service.createMftstockplan(bills, "audit");
        DynamicObject audited = plan(bills[0], 0);
        assertEquals("C", audited.getString("billstatus"));
        assertEquals(7, audited.getLong("auditor"));
        assertNotNull(audited.get("auditdate"));
        service.createMftstockplan(bills, "unaudit");
        DynamicObject unaudited = plan(bills[0], 0);
        assertEquals("A", unaudited.getString("billstatus"));
        assertNull(unaudited.get("auditor"));
        assertNull(unaudited.get("auditdate"));
        // Delete returns null and leaves no plans.
        assertNull(service.createMftstockplan(bills, "delete"));
        assertEquals(0, plans().length);
    }

    @Test
    void rowWithoutBomIsReportedAndTheOtherRowGetsItsPlan() {
        DynamicObject[] bills = applyBill(bom(), null);
        ErrorCode error = service.createMftstockplan(bills, "save");
        // The error names the bill number, and the row that has a BOM still gets its plan.
        assertTrue(error.getMessage().contains("APPLY-1"), error.getMessage());
        assertEquals(1, plans().length);
        assertNotNull(plan(bills[0], 0));
    }

    @Test
    void blankOperationAndNullInput() {
        // A blank operation gives an error message and creates no plan.
        assertNotNull(service.createMftstockplan(applyBill(bom()), " ").getMessage());
        assertEquals(0, plans().length);
        // Null bills give null.
        assertNull(service.createMftstockplan(null, "save"));
    }
}
