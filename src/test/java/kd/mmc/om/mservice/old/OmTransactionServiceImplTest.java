/*
 * Tests how a transaction type is picked for an org. The types chosen have that createorg, status
 * "C" and enable "1". getTransaction prefers such a type that is flagged as fault.
 * getTransactionMap keeps every asked org as a key, mapped to a usable type or to null.
 */
package kd.mmc.om.mservice.old;

import static kd.mmc.om.mservice.TestRecords.record;
import static kd.mmc.om.mservice.TestRecords.ref;
import static kd.mmc.om.mservice.TestRecords.reset;
import static kd.mmc.om.mservice.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.om.mservice.api.old.IOmTransactionService;

class OmTransactionServiceImplTest {

    private final IOmTransactionService service = new OmTransactionServiceImpl();

    @BeforeEach
    void setUp() {
        reset(1L);
    }

    /**
     * Saves one type and returns its generated pk for comparison.
     */
    private static Object type(long org, String status, String enable, boolean fault) {
        return save(record("mpdm_transactout", "createorg", ref("bos_org", org), "status", status,
                "enable", enable, "isfault", fault)).getPkValue();
    }

    @Test
    void prefersTheUsableFaultTypeOfTheOrg() {
        // Each decoy fails one rule: not fault, disabled, status "B", or another org.
        type(1, "C", "1", false);
        type(1, "C", "0", true);
        type(1, "B", "1", true);
        type(2, "C", "1", true);
        Object fault = type(1, "C", "1", true);
        assertEquals(fault, service.getTransaction(1L).getPkValue());
    }

    @Test
    void mapFallsBackToAnyUsableTypeElseNull() {
        Object plain = type(1, "C", "1", false);
        type(1, "C", "0", true);
        type(1, "B", "1", true);
        // Both types of org 2 fail a rule, so 2 stays a key with a null value.
        type(2, "C", "0", false);
        type(2, "B", "1", false);
        Map<Long, DynamicObject> types = service.getTransactionMap(Set.of(1L, 2L));
        assertEquals(Set.of(1L, 2L), types.keySet());
        assertEquals(plain, types.get(1L).getPkValue());
        assertNull(types.get(2L));
    }
}
