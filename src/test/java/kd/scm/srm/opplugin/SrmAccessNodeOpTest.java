/*
 * Tests the enable and disable operations on access nodes. Only one node per business object may
 * be enabled at a time, and a node that a business type lists cannot be disabled.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

public class SrmAccessNodeOpTest {
    @Before
    public void setUp() {
        Host.reset();
        // Both nodes serve srm_improve: N1 starts enabled (status "1") and N2 starts disabled
        // ("0").
        Host.loadRecords(Map.of(
                "srm_accessnode", List.of(
                        Map.of("id", 11, "number", "N1", "name", "Scene", "bizobject", "srm_improve", "status", "1"),
                        Map.of("id", 12, "number", "N2", "name", "Scene 2", "bizobject", "srm_improve", "status", "0"))));
    }

    private static OperationResult run(String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, "srm_accessnode", ids, null);
    }

    private static String status(long id) {
        return Host.find("srm_accessnode", id).getString("status");
    }

    @Test
    public void onlyOneNodePerBusinessObjectIsEnabled() {
        // Enabling N2 is refused while N1 is enabled on the same business object. The message
        // names N1, and N2 stays "0".
        OperationResult refused = run("enable", 12L);
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("N1"));
        assertEquals("0", status(12));

        // Once N1 is disabled, the same enable of N2 succeeds, and the statuses swap.
        assertTrue(run("disable", 11L).isSuccess());
        assertTrue(run("enable", 12L).isSuccess());
        assertEquals("0", status(11));
        assertEquals("1", status(12));
    }

    @Test
    public void aNodeThatABusinessTypeUsesIsNotDisabled() {
        Host.loadRecords(Map.of("srm_biztype", List.of(Map.of("id", 21, "number", "T1", "name", "Type 1",
                "entryentity", List.of(Map.of("accessnode", 11))))));
        // In a batch disable each node is judged on its own: 11 is refused because business type
        // T1 lists it, while 12 is disabled. The result is then not a success, yet it still lists
        // 12.
        OperationResult refused = run("disable", 11L, 12L);
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("Type 1"));
        assertEquals("1", status(11));
        assertEquals(List.of(12L), refused.getSuccessPkIds());
    }
}
