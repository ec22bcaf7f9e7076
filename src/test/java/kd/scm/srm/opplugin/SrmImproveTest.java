/*
 * Follows improvement bill 861, which names scene exam 851 as its source, through audit, confirm
 * and unaudit, using the shared AdmissionData fixtures. Confirm writes the scene exam's bill
 * number and status 1 into the node row of approval 821 and sends two messages. Unaudit then
 * clears the confirmation status.
 */
package kd.scm.srm.opplugin;

import static kd.scm.srm.opplugin.AdmissionData.bill;
import static kd.scm.srm.opplugin.AdmissionData.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.message.MessageCenterServiceHelper;
import kd.bos.standin.Host;

public class SrmImproveTest {
    @Test
    public void confirmingTheImprovementPassesTheSceneNode() {
        AdmissionData.load(true);
        // The improvement points at 851 through srcbillid, and approval node 9300002 starts free,
        // with a blank bill number and status 0.
        Host.loadRecords(Map.of("srm_sceneexam", List.of(bill(851, "sceneresult", "2")),
                "srm_improve", List.of(bill(861, "srcbillid", 851)),
                "srm_supapprove", List.of(bill(821, "entryentity", List.of(Map.of("category", 901, "subentryentity",
                        List.of(Map.of("accessnode", 9300002, "nodebillno", " ", "nodestatus", "0"))))))));
        assertTrue(run("srm_improve", "audit", 861L).isSuccess());
        // After audit the bill carries confirmstatus A, which the later unaudit clears to null.
        assertEquals("A", Host.find("srm_improve", 861L).getString("confirmstatus"));
        assertTrue(run("srm_improve", "confirm", 861L).isSuccess());
        DynamicObject node = Host.find("srm_supapprove", 821L).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").get(0);
        // The node row now holds "B851", the scene exam's bill number, and status "1".
        assertEquals(List.of("B851", "1"), List.of(node.getString("nodebillno"), node.getString("nodestatus")));
        // The outbox keeps messages in send order: first the publication notice, then the notice
        // with the approval result.
        List<Map<String, Object>> outbox = MessageCenterServiceHelper.getOutbox();
        assertEquals("Org A 有新发布的改善单信息，请您查阅。", outbox.get(0).get("content"));
        assertEquals("Org A 有已审批的改善单信息，审批结果为“改善通过”请您查阅。", outbox.get(1).get("content"));
        assertTrue(run("srm_improve", "unaudit", 861L).isSuccess());
        assertNull(Host.find("srm_improve", 861L).getString("confirmstatus"));
    }
}
