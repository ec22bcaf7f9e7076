/*
 * Rejects two quality-change bills in one operation and checks who is sent the outcome message. A
 * receiver is found by following the bill's supplier 611 to business partner 711, and then to an
 * enabled pur_supuser row with that partner. The bill's creator gets a message only if they are
 * that partner's user. Creator 78 passes this check. Creator 79 belongs to partner 712, so bill 96
 * produces nothing.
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

public class SrmQualityJumpSendMsgTest {
    @Before
    public void setUp() {
        Host.reset();
        // The outbox is cleared here as well as calling Host.reset, so that size checks count only
        // this test's messages.
        MessageCenterServiceHelper.getOutbox().clear();
        Host.loadRecords(Map.of(
                "bos_user", List.of(Map.of("id", 78, "number", "u78"), Map.of("id", 79, "number", "u79")),
                "bos_org", List.of(Map.of("id", 100, "name", "Group")),
                "srm_supplier", List.of(Map.of("id", 611, "bizpartner", 711)),
                "pur_supuser", List.of(Map.of("id", 1, "user", 78, "bizpartner", 711, "enable", "1"),
                        Map.of("id", 2, "user", 79, "bizpartner", 712, "enable", "1")),
                "srm_quality", List.of(Map.of("id", 95, "org", 100, "supplier", 611, "creator", 78),
                        Map.of("id", 96, "org", 100, "supplier", 611, "creator", 79))));
    }

    @Test
    public void theSupplierWhoAskedHearsTheOutcome() {
        // Both bills are rejected successfully. The missing message for 96 is therefore a receiver
        // rule, not a failed operation.
        assertTrue(OperationServiceHelper.executeOperate("reject", "srm_quality", new Object[] {95L, 96L}, null).isSuccess());
        List<Map<String, Object>> outbox = MessageCenterServiceHelper.getOutbox();
        // The creator of bill 96 is a user of another supplier: no message for it.
        assertEquals(1, outbox.size());
        // The receiver is the platform user id 78, taken from pur_supuser, not the id of the
        // pur_supuser row.
        assertEquals(List.of(78L), outbox.get(0).get("receivers"));
        assertEquals("srmQualityReject", outbox.get(0).get("tplScene"));
        // The text opens with the name of the bill's org 100, "Group", followed by the fixed
        // reject wording.
        assertEquals("Group 已审批质量变更申请信息，审批结果：“审批驳回”，请您查阅。", outbox.get(0).get("content"));
    }
}
