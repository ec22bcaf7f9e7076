/*
 * Unaudits portal users and checks how their registrations are handled. A registration belongs to
 * a user when its societycreditcode equals the user's creditno. User 501's registration 1001 has
 * no auditstatus, so it is deleted and the user goes back to status "A". User 502's registration
 * 1002 is submitted with "B", so the unaudit is refused with a message naming that registration's
 * number, and neither record changes.
 */
package kd.scm.srm.opplugin.unaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

public class SrmUserUnAuditOpTest {
    @Before
    public void setUp() {
        Host.reset();
        Host.loadRecords(Map.of("srm_user", List.of(Map.of("id", 501, "creditno", "C1", "status", "C"),
                Map.of("id", 502, "creditno", "C2", "status", "C")),
                "srm_supplierreg", List.of(Map.of("id", 1001, "societycreditcode", "C1"),
                        Map.of("id", 1002, "number", "REG-2", "societycreditcode", "C2", "auditstatus", "B"))));
    }

    /**
     * The result is returned unchecked, so the refusal test can read its failure and message.
     */
    private static OperationResult unaudit(long id) {
        return OperationServiceHelper.executeOperate("unaudit", "srm_user", new Object[] {id}, null);
    }

    @Test
    public void anUnauditedUserLosesItsDraftRegistrations() {
        assertTrue(unaudit(501).isSuccess());
        assertEquals("A", Host.find("srm_user", 501L).getString("status"));
        // 1001 shared credit code C1 with user 501 and is deleted along with the unaudit.
        assertNull(Host.find("srm_supplierreg", 1001L));
    }

    @Test
    public void aUserWithASubmittedRegistrationIsNotUnaudited() {
        OperationResult refused = unaudit(502);
        assertFalse(refused.isSuccess());
        // "REG-2" is the number field of registration 1002, found through credit code C2.
        assertEquals("该用户已有提交的注册资料审批流程：REG-2，不允许反审核，请先删除下游单据。", refused.getMessage());
        assertEquals("C", Host.find("srm_user", 502L).getString("status"));
        // The refused unaudit leaves both the user's "C" status and the registration in place.
        assertNotNull(Host.find("srm_supplierreg", 1002L));
    }
}
