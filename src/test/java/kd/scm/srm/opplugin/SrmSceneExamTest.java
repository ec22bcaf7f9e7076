/*
 * Tests the scene exam bill against audited aptitude exam 401, whose nodes and category rows are
 * SrmAptitudeExamTest.NODES and ROWS. setUp adds inspect project 81 and scene exam 811 with
 * sceneresult "1", a team led by user 701, and one review row judged by 701. Audit closes the
 * exam's scene node and pushes a supplier approval; result "4" pushes an improvement bill instead.
 * Mobile inspection creates srm_mobileinspect bills, and their submitted scores flow back into the
 * scene exam. Their billstatus follows the scene exam's submit, unsubmit and unaudit.
 */
package kd.scm.srm.opplugin;

import static kd.scm.srm.opplugin.AdmissionData.bill;
import static kd.scm.srm.opplugin.AdmissionData.run;
import static kd.scm.srm.opplugin.SrmAptitudeExamTest.NODES;
import static kd.scm.srm.opplugin.SrmAptitudeExamTest.ROWS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Host;

/** Scene exam 811 of the audited exam 401 (nodes: scene exam, supplier approval): submit, audit, mobile inspections. */
public class SrmSceneExamTest {
    private static final String SCENE = "srm_sceneexam";
    /**
     * TEAM has a named staff member, 701. Bill 813 in the submit test shows that a team row
     * without inspectstaff blocks submit.
     */
    private static final List<Object> TEAM = List.of(Map.of("inspectstaff", 701, "isleader", true));

    @Before
    public void setUp() {
        AdmissionData.load(true);
        Host.loadRecords(Map.of("srm_inspectproject", List.of(Map.of("id", 81, "name", "Workshop")),
                "srm_aptitudeexam", List.of(bill(401, "billno", "APT-1", "auditstatus", "C", "isapprove", true,
                        "entry_node", NODES, "entryentity", ROWS)),
                SCENE, List.of(bill(811, "sceneresult", "1", "entryentity", ROWS, "inspectentryentity", TEAM,
                        "auditentryentity", List.of(Map.of("inspectproject", 81, "judger", 701))))));
    }

    /**
     * nodeStatus reads row 0 of entry_node on exam 401. That row is the scene node: the test that
     * keeps only NODES.get(1) fails for lack of it.
     */
    private static String nodeStatus() {
        return Host.find("srm_aptitudeexam", 401L).getDynamicObjectCollection("entry_node").get(0).getString("nodestatus");
    }

    @Test
    public void auditClosesTheNodeAndPushesTheApproval() {
        assertTrue(run(SCENE, "audit", 811L).isSuccess());
        assertEquals("C", Host.find(SCENE, 811L).getString("auditstatus"));
        // Audit sets the scene node's status to "1" and moves supplier 501 to "E".
        assertEquals("1", nodeStatus());
        assertEquals("E", Host.find("srm_supplier", 501L).getString("auditstatus"));
        List<DynamicObject> approves = Host.all("srm_supapprove");
        assertEquals(1, approves.size());
        assertEquals(811L, approves.get(0).getLong("sceneno_id"));
        DynamicObject node = approves.get(0).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").get(0);
        // The approval's first category row gains a sub-row holding the scene exam's bill number,
        // B811, and its node status, "1".
        assertEquals("B811 1", node.getString("nodebillno") + " " + node.getString("nodestatus"));
        assertEquals(811L, Host.all("srm_auditinfo").get(0).getLong("billid"));
    }

    @Test
    public void aRectificationResultPushesAnImprovementAndLeavesTheNodeOpen() {
        // With sceneresult "4", audit pushes an srm_improve bill with srcbillid 811 and stores its
        // id in improvebillno_id. The node stays at a single space, and no approval is created.
        Host.loadRecords(Map.of(SCENE, List.of(bill(811, "sceneresult", "4"))));
        assertTrue(run(SCENE, "audit", 811L).isSuccess());
        DynamicObject improve = Host.all("srm_improve").get(0);
        assertEquals(811L, improve.getLong("srcbillid"));
        assertEquals(improve.getPkValue(), Host.find(SCENE, 811L).getLong("improvebillno_id"));
        assertEquals(" ", nodeStatus());
        assertTrue(Host.all("srm_supapprove").isEmpty());
    }

    @Test
    public void auditFailsWhenTheExamLacksTheSceneNode() {
        // Exam 401 is reloaded with only NODES.get(1), so it lacks the scene node. The audit fails
        // with a message naming srm_sceneexam, and neither the scene exam nor supplier 501 changes
        // status.
        Host.loadRecords(Map.of("srm_aptitudeexam", List.of(bill(401, "auditstatus", "C", "entry_node", List.of(NODES.get(1))))));
        OperationResult failed = run(SCENE, "audit", 811L);
        assertFalse(failed.isSuccess());
        assertEquals("审核操作失败，错误原因：资质审查单的准入节点中没有此单据(srm_sceneexam)。", failed.getMessage());
        assertEquals("A", Host.find(SCENE, 811L).getString("auditstatus"));
        assertEquals("A", Host.find("srm_supplier", 501L).getString("auditstatus"));
    }

    @Test
    public void twoBillsOfOneExamAreNotAuditedTogether() {
        Host.loadRecords(Map.of(SCENE, List.of(bill(812))));
        // Two scene exams of APT-1 in one audit call are refused together. The message ends with
        // the exam number and both bill numbers, and 811 stays at "A".
        OperationResult refused = run(SCENE, "audit", 811L, 812L);
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage(), refused.getMessage().endsWith("资质审查单：APT-1->现场考察B811、B812；"));
        assertEquals("A", Host.find(SCENE, 811L).getString("auditstatus"));
    }

    @Test
    public void submitNeedsTeamMembersAndKeepsOneRowPerCategory() {
        // Bill 813 has a leader row without inspectstaff; bill 814 has two rows for category 901.
        Host.loadRecords(Map.of(SCENE, List.of(Map.of("id", 813, "inspectentryentity", List.of(Map.of("isleader", true))),
                Map.of("id", 814, "entryentity", List.of(Map.of("category", 901), Map.of("category", 901))))));
        // Submit judges each bill on its own. 813 is refused with a request for team member names,
        // and 814 passes, so getSuccessPkIds holds only 814.
        OperationResult refused = run(SCENE, "submit", 813L, 814L);
        assertEquals("请录入考察小组成员分录人员姓名。", refused.getMessage());
        assertEquals(List.of(814L), refused.getSuccessPkIds());
        assertEquals("B", Host.find(SCENE, 814L).getString("auditstatus"));
        // Submit also reduces 814's duplicate category rows to a single row.
        assertEquals(1, Host.find(SCENE, 814L).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void mobileInspectionsAreDispatchedFilledInAndWithdrawn() {
        // mobileinspect sets the scene exam's auditstatus to "E" and creates an srm_mobileinspect
        // bill carrying sceneno_id 811 and judger 701 from the review row.
        assertTrue(run(SCENE, "mobileinspect", 811L).isSuccess());
        assertEquals("E", Host.find(SCENE, 811L).getString("auditstatus"));
        DynamicObject mobile = Host.all("srm_mobileinspect").get(0);
        assertEquals(811L, mobile.getLong("sceneno_id"));
        assertEquals(701L, mobile.getLong("judger_id"));
        // The score is entered on the mobile bill and saved with Host.store before that bill is
        // submitted.
        mobile.getDynamicObjectCollection("auditentryentity").get(0).set("inspectscore", "90");
        Host.store(mobile);
        Object id = mobile.getPkValue();
        assertTrue(run("srm_mobileinspect", "submit", id).isSuccess());
        // Submitting the mobile bill copies its score, "90", into the scene exam's review row.
        assertEquals("90", Host.find(SCENE, 811L).getDynamicObjectCollection("auditentryentity").get(0).getString("inspectscore"));

        assertTrue(run(SCENE, "submit", 811L).isSuccess());
        // Submitting the scene exam moves the mobile bill to "B". Unsubmit moves it back to "A"
        // and leaves the scene exam at "E".
        assertEquals("B", Host.find("srm_mobileinspect", id).getString("billstatus"));
        assertTrue(run(SCENE, "unsubmit", 811L).isSuccess());
        assertEquals("A", Host.find("srm_mobileinspect", id).getString("billstatus"));
        assertEquals("E", Host.find(SCENE, 811L).getString("auditstatus"));
        assertTrue(run(SCENE, "submit", 811L).isSuccess());
        assertTrue(run(SCENE, "audit", 811L).isSuccess());
        assertTrue(run(SCENE, "unaudit", 811L).isSuccess());
        // Unaudit, like unsubmit, returns the mobile bill to "A" and the scene exam to "E".
        assertEquals("A", Host.find("srm_mobileinspect", id).getString("billstatus"));
        assertEquals("E", Host.find(SCENE, 811L).getString("auditstatus"));

        // unmobileinspect deletes the mobile bill and returns the scene exam's auditstatus to "A".
        assertTrue(run(SCENE, "unmobileinspect", 811L).isSuccess());
        assertTrue(Host.all("srm_mobileinspect").isEmpty());
        assertEquals("A", Host.find(SCENE, 811L).getString("auditstatus"));
    }

    @Test
    public void noMobileInspectionWithoutAJudger() {
        // The review row has an inspect project but no judger, so mobileinspect is refused. No
        // mobile bill is created and the status stays "A".
        Host.loadRecords(Map.of(SCENE, List.of(bill(811, "auditentryentity", List.of(Map.of("inspectproject", 81))))));
        OperationResult refused = run(SCENE, "mobileinspect", 811L);
        assertEquals("请先维护评审信息中的考察项目和考察人员。", refused.getMessage());
        assertTrue(Host.all("srm_mobileinspect").isEmpty());
        assertEquals("A", Host.find(SCENE, 811L).getString("auditstatus"));
    }
}
