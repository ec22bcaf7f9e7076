/*
 * Checks that unaudit and delete of audited sample exam 811 free its node row on supplier approval
 * 821. A second node row that also carries B811 is left as it is. Both tests share
 * assertNodeRowsFreed. It expects the 9300004 row back at a blank bill number and status 0, and
 * the 9300005 row kept at B811 and 1, so the freeing goes by node, not by bill number alone.
 */
package kd.scm.srm.opplugin;

import static kd.scm.srm.opplugin.AdmissionData.bill;
import static kd.scm.srm.opplugin.AdmissionData.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Host;

/** An audited sample exam (node AN04) in the new access flow; the approval also has a material node row with the same bill number. */
public class SrmNodeCommonOpTest {
    @Before
    public void setUp() {
        AdmissionData.load(true);
        Host.loadRecords(Map.of("srm_aptitudeexam", List.of(Map.of("id", 401, "billno", "APT-1", "auditstatus", "C",
                        "entry_node", List.of(Map.of("accessnode", 9300004, "nodestatus", "1")))),
                "srm_sampleexam", List.of(bill(811, "billstatus", "C", "auditstatus", "C")),
                "srm_supapprove", List.of(bill(821, "entryentity", List.of(Map.of("category", 901, "subentryentity", List.of(
                        Map.of("accessnode", 9300004, "nodebillno", "B811", "nodestatus", "1"),
                        Map.of("accessnode", 9300005, "nodebillno", "B811", "nodestatus", "1"))))))));
    }

    /**
     * Reads both node rows under entry row 0 of the stored approval.
     */
    private static void assertNodeRowsFreed() {
        DynamicObjectCollection nodes = Host.find("srm_supapprove", 821L).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity");
        assertEquals(List.of(" ", "0"), List.of(nodes.get(0).getString("nodebillno"), nodes.get(0).getString("nodestatus")));
        assertEquals(List.of("B811", "1"), List.of(nodes.get(1).getString("nodebillno"), nodes.get(1).getString("nodestatus")));
    }

    @Test
    public void unauditReopensTheNode() {
        assertTrue(run("srm_sampleexam", "unaudit", 811L).isSuccess());
        // Unaudit also resets the status of node 9300004 on exam 401 from "1" to a single space.
        assertEquals(" ", Host.find("srm_aptitudeexam", 401L).getDynamicObjectCollection("entry_node").get(0).getString("nodestatus"));
        assertNodeRowsFreed();
    }

    @Test
    public void deleteFreesTheApprovalNodeRow() {
        assertTrue(run("srm_sampleexam", "delete", 811L).isSuccess());
        // Delete removes the bill from the store, so find returns null.
        assertNull(Host.find("srm_sampleexam", 811L));
        assertNodeRowsFreed();
    }
}
