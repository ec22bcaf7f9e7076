/*
 * Runs the enable, audit and disable operations on srm_srmhelp documents through
 * OperationServiceHelper against host records that setUp resets and reloads before each test.
 * Every test therefore starts from three enabled registration agreements, one agreement at status
 * 0 and one other document. The tests check that a fourth agreement is refused on both enable and
 * audit while the other document is not, and that disabling stops before the last enabled
 * document.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

public class SrmHelpOpTest {
    @Before
    public void setUp() {
        Host.reset();
        List<Object> docs = new ArrayList<>();
        for (int id = 1; id <= 5; id++) {
            // Three audited, enabled registration agreements (1-3), one more agreement (4), one other document (5).
            docs.add(Map.of("id", id, "billno", "H" + id, "biztype", id == 5 ? "1" : "2", "billstatus", id <= 3 ? "C" : "A",
                    "status", id <= 3 ? "1" : "0"));
        }
        Host.loadRecords(Map.of("srm_srmhelp", docs));
    }

    /**
     * Ids go in as a varargs array with null options, so one call can act on several documents.
     */
    private static OperationResult run(String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, "srm_srmhelp", ids, null);
    }

    @Test
    public void atMostThreeRegistrationAgreementsAreEnabled() {
        OperationResult refused = run("enable", 4L);
        assertFalse(refused.isSuccess());
        assertEquals("注册协议类型的文档最多只能启用三篇。", refused.getMessage());
        assertEquals("0", Host.find("srm_srmhelp", 4L).getString("status"));
        // Document 5 has biztype "1", so the three-agreement cap does not apply and its status
        // turns to 1.
        assertTrue(run("enable", 5L).isSuccess());
        assertEquals("1", Host.find("srm_srmhelp", 5L).getString("status"));
    }

    @Test
    public void auditIsHeldToTheSameLimit() {
        assertFalse(run("audit", 4L).isSuccess());
        // Disabling agreement 3 leaves two enabled, which is what lets the audit of 4 pass and set
        // billstatus C.
        assertTrue(run("disable", 3L).isSuccess());
        assertTrue(run("audit", 4L).isSuccess());
        assertEquals("C", Host.find("srm_srmhelp", 4L).getString("billstatus"));
    }

    @Test
    public void theLastEnabledDocumentIsNotDisabled() {
        // Disabling 1 and 2 together leaves 3 as the only document with status 1, since 4 and 5
        // start at 0.
        assertTrue(run("disable", 1L, 2L).isSuccess());
        OperationResult refused = run("disable", 3L);
        assertFalse(refused.isSuccess());
        assertEquals("至少保留一条启用协议。", refused.getMessage());
        // A refused disable leaves the stored status at 1.
        assertEquals("1", Host.find("srm_srmhelp", 3L).getString("status"));
    }
}
