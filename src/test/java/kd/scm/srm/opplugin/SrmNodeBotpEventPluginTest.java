/*
 * Runs pushbill on audited scene exam 811 to check that it pushes a supplier approval for the next
 * node of qualification exam 401. Node and row data come from SrmAptitudeExamTest.NODES and ROWS.
 * exam reloads 401 with a given node order and isautopush flag before each push.
 */
package kd.scm.srm.opplugin;

import static kd.scm.srm.opplugin.AdmissionData.bill;
import static kd.scm.srm.opplugin.AdmissionData.run;
import static kd.scm.srm.opplugin.SrmAptitudeExamTest.NODES;
import static kd.scm.srm.opplugin.SrmAptitudeExamTest.ROWS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;

/** The pushbill business event of a node bill pushes the bill of the exam's next node. */
public class SrmNodeBotpEventPluginTest {
    @Before
    public void setUp() {
        AdmissionData.load(true);
        Host.loadRecords(Map.of("srm_sceneexam", List.of(bill(811, "auditstatus", "C", "sceneresult", "1", "entryentity", ROWS))));
    }

    /**
     * Replaces exam 401 on each call, so a test can change the node order or the autopush flag
     * between pushes.
     */
    private static void exam(List<Object> nodes, boolean autoPush) {
        Host.loadRecords(Map.of("srm_aptitudeexam", List.of(bill(401, "auditstatus", "C", "entryentity", ROWS,
                "entry_node", nodes, "isautopush", autoPush))));
    }

    @Test
    public void pushbillOfASceneExamPushesTheApprovalWithItsNodeRows() {
        exam(NODES, false);
        assertTrue(run("srm_sceneexam", "pushbill", 811L).isSuccess());
        // A repeated pushbill still reports success but adds no second approval, as the size check
        // below shows.
        assertTrue(run("srm_sceneexam", "pushbill", 811L).isSuccess());
        List<DynamicObject> approves = Host.all("srm_supapprove");
        assertEquals(1, approves.size());
        // The approval links back to exam 401 and takes category 901 from the shared rows.
        assertEquals(401L, approves.get(0).getLong("aptitudeno_id"));
        DynamicObject row = approves.get(0).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(901L, row.getLong("category_id"));
        // The scene exam was audited before the approval existed: its node row takes its number and result.
        DynamicObject node = row.getDynamicObjectCollection("subentryentity").get(0);
        assertEquals("9300002 B811 1", node.getLong("accessnode_id") + " " + node.getString("nodebillno") + " "
                + node.getString("nodestatus"));
    }

    @Test
    public void theLastNodeAndAnAutoPushExamPushNothing() {
        // Reversing the two nodes puts NODES.get(0) last. The push then succeeds but creates no
        // approval.
        exam(List.of(NODES.get(1), NODES.get(0)), false);
        assertTrue(run("srm_sceneexam", "pushbill", 811L).isSuccess());
        // With isautopush true, the original node order also yields no approval, yet the operation
        // still reports success.
        exam(NODES, true);
        assertTrue(run("srm_sceneexam", "pushbill", 811L).isSuccess());
        assertTrue(Host.all("srm_supapprove").isEmpty());
    }
}
