/*
 * Checks that enabling one srm_compconfig scheme sets the previously enabled scheme's enable field
 * to "0". It also checks that asking to enable two schemes in one call fails and changes neither.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

public class SrmCompConfigEnableOpTest {
    @Before
    public void setUp() {
        Host.reset();
        // Scheme 1 starts enabled and schemes 2 and 3 start disabled.
        Host.loadRecords(Map.of("srm_compconfig", List.of(
                Map.of("id", 1, "number", "P1", "enable", "1"),
                Map.of("id", 2, "number", "P2", "enable", "0"),
                Map.of("id", 3, "number", "P3", "enable", "0"))));
    }

    private static String enable(long id) {
        return Host.find("srm_compconfig", id).getString("enable");
    }

    @Test
    public void enablingASchemeDisablesTheOthers() {
        assertTrue(OperationServiceHelper.executeOperate("enable", "srm_compconfig", new Object[] {2L}, null).isSuccess());
        assertEquals("0", enable(1));
        assertEquals("1", enable(2));
    }

    @Test
    public void onlyOneSchemeIsEnabledAtATime() {
        // Because the call fails as a whole, scheme 1 stays "1" and scheme 2 stays "0". No partial
        // switch is left behind.
        assertFalse(OperationServiceHelper.executeOperate("enable", "srm_compconfig", new Object[] {2L, 3L}, null).isSuccess());
        assertEquals("1", enable(1));
        assertEquals("0", enable(2));
    }
}
