/*
 * Checks that the new-flow setting of the OM service reads as on when it is asked with a null
 * argument.
 */
package kd.mmc.om.mservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.mmc.om.mservice.api.IOMNewFlowService;

class OMNewFlowServiceImplTest {

    @Test
    void newFlowIsOn() {
        IOMNewFlowService service = new OMNewFlowServiceImpl();
        assertTrue(service.getOMNewFlowValue(null));
    }
}
