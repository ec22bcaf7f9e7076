/*
 * Runs audit and unsubmit on self-registered supplier registrations and checks the messages they
 * queue in the outbox. An approval goes through the message centre to the platform user whose
 * phone matches the registration. A return goes to the registration's phone, and then to its
 * email, by separate messages. No return message is sent when the registrant's srm_user account,
 * matched by phone number, has enable "0". Each test clears the outbox and reloads the same three
 * registrations, so it counts only its own messages.
 */
package kd.scm.srm.opplugin.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.servicehelper.message.MessageCenterServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

public class SrmSupplierregSendMsgOpTest {
    @Before
    public void setUp() {
        Host.reset();
        MessageCenterServiceHelper.getOutbox().clear();
        // Self-registered suppliers: their portal accounts (srm_user) and, for Acme, a platform user with the same phone.
        Host.loadRecords(Map.of("bos_org", List.of(Map.of("id", 100, "name", "Org 1")),
                "bos_user", List.of(Map.of("id", 601, "phone", "13800000001")),
                "srm_user", List.of(Map.of("id", 501, "number", "13800000001"), Map.of("id", 502, "number", "13800000002"),
                        Map.of("id", 503, "number", "13800000003", "enable", "0")),
                "srm_supplierreg", List.of(reg(1001, "Acme", "13800000001", ""), reg(1002, "Beta", "13800000002", "b@beta.test"),
                        reg(1003, "Gamma", "13800000003", "g@gamma.test"))));
    }

    /**
     * The credit code is set to the name, so each registration has a distinct non-empty code.
     * Origin "1" and both statuses "B" put every registration in the submitted state.
     */
    private static Map<String, Object> reg(long id, String name, String phone, String email) {
        return Map.of("id", id, "name", name, "societycreditcode", name, "phone", phone, "email", email, "org", 100, "origin", "1",
                "auditstatus", "B", "status", "B");
    }

    private static void run(String opKey, long id) {
        // The operation's success is asserted first, so a missing message cannot hide a failed
        // operation.
        assertTrue(OperationServiceHelper.executeOperate(opKey, "srm_supplierreg", new Object[] {id}, null).isSuccess());
    }

    @Test
    public void theRegistrantHearsOfTheApprovalInTheMessageCentre() {
        run("audit", 1001);
        // Only the first outbox entry is read. The test takes it to be the approval message for
        // 1001.
        Map<String, Object> sent = MessageCenterServiceHelper.getOutbox().get(0);
        assertEquals("message", sent.get("channel"));
        // 601 is the bos_user whose phone equals Acme's. srm_user 501 has the same number, but the
        // receiver is the platform user's id.
        assertEquals(List.of(601L), sent.get("receivers"));
        assertEquals("您的注册资料，Org 1的审批结果为“注册通过”，请您查阅。", sent.get("content"));
    }

    @Test
    public void aReturnedRegistrationIsToldBySmsAndEMailUnlessItsAccountIsDisabled() {
        run("unsubmit", 1002);
        run("unsubmit", 1003);
        List<Map<String, Object>> outbox = MessageCenterServiceHelper.getOutbox();
        // Both messages come from 1002. Gamma's account 503 has enable "0", so returning 1003 adds
        // none.
        assertEquals(2, outbox.size());
        // The first return message is addressed to the bare phone number string, not to a user id.
        assertEquals(List.of("13800000002"), outbox.get(0).get("receivers"));
        assertEquals("您的注册资料，Org 1的审批结果为“退回修改”，请您重新修改。", outbox.get(0).get("content"));
        // The second message carries Beta's email address, and its channel is "email".
        assertEquals(List.of("b@beta.test"), outbox.get(1).get("receivers"));
        assertEquals("email", outbox.get(1).get("channel"));
    }
}
