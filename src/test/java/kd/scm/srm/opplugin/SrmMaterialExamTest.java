/*
 * Drives material exam 831 through submit and audit against qualification exam 401, whose node
 * list holds 9300005 and 9300006, and supplier approval 821, on top of the
 * AdmissionData.load(true) fixtures. A passing audit marks the node passed on 401 and sets
 * supplier 501 to auditstatus E. It also writes the exam's result, id and bill number into the
 * approval's row and node. The other two tests show a disabled supplier stopping submit and a
 * missing node stopping audit; in each, the bill or supplier keeps status A.
 */
package kd.scm.srm.opplugin;

import static kd.scm.srm.opplugin.AdmissionData.bill;
import static kd.scm.srm.opplugin.AdmissionData.run;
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

/** The material exam in the new access flow: nodes AN05 (material exam) and AN06 (supplier approval) on exam 401. */
public class SrmMaterialExamTest {
    private static final String EXAM = "srm_materialexam";

    @Before
    public void setUp() {
        AdmissionData.load(true);
        // Node 9300005 is the first node row of 401 and the only node row of the approval, where
        // it starts blank with status 0.
        Host.loadRecords(Map.of("srm_aptitudeexam", List.of(Map.of("id", 401, "billno", "APT-1", "auditstatus", "C", "isapprove", true,
                        "entry_node", List.of(Map.of("accessnode", 9300005), Map.of("accessnode", 9300006)))),
                EXAM, List.of(bill(831, "tryresult", "1", "entryentity", List.of(Map.of("category", 901)))),
                "srm_supapprove", List.of(bill(821, "entryentity", List.of(Map.of("category", 901, "categorytype", "B",
                        "subentryentity", List.of(Map.of("accessnode", 9300005, "nodebillno", " ", "nodestatus", "0"))))))));
    }

    @Test
    public void auditPassesTheNodeOnTheExamAndTheApproval() {
        assertTrue(run(EXAM, "submit", 831L).isSuccess());
        assertTrue(run(EXAM, "audit", 831L).isSuccess());
        assertEquals("C", Host.find(EXAM, 831L).getString("auditstatus"));
        // Supplier 501 comes from AdmissionData. Its auditstatus turns to E on a passing audit and
        // stays A when the audit is refused.
        assertEquals("E", Host.find("srm_supplier", 501L).getString("auditstatus"));
        DynamicObject node = Host.find("srm_aptitudeexam", 401L).getDynamicObjectCollection("entry_node").get(0);
        assertEquals("1", node.getString("nodestatus"));
        DynamicObject row = Host.find("srm_supapprove", 821L).getDynamicObjectCollection("entryentity").get(0);
        // The approval row copies the exam's tryresult 1 and links the exam through tryno.
        assertEquals(List.of("1", 831L), List.of(row.getString("tryresult"), row.getLong("tryno_id")));
        DynamicObject approvalNode = row.getDynamicObjectCollection("subentryentity").get(0);
        assertEquals(List.of("B831", "1"), List.of(approvalNode.getString("nodebillno"), approvalNode.getString("nodestatus")));
        // Audit updates approval 821 in place, and no second approval is created.
        assertEquals(1, Host.all("srm_supapprove").size());
    }

    @Test
    public void aDisabledSupplierIsRefusedOnSubmit() {
        // Replacing supplier 501 with an enable 0 copy is enough to make submit fail, and the bill
        // stays at A.
        Host.loadRecords(Map.of("srm_supplier", List.of(Map.of("id", 501, "name", "ACME", "status", "C", "enable", "0"))));
        OperationResult refused = run(EXAM, "submit", 831L);
        assertFalse(refused.isSuccess());
        assertEquals("供应商不存在、未审核或被禁用，请重新录入。", refused.getMessage());
        assertEquals("A", Host.find(EXAM, 831L).getString("billstatus"));
    }

    @Test
    public void anExamWithoutTheNodeIsNotAudited() {
        // Reloading 401 without entry_node removes node 9300005, so the audit cannot find its node
        // and is refused.
        Host.loadRecords(Map.of("srm_aptitudeexam", List.of(Map.of("id", 401, "billno", "APT-1", "auditstatus", "C"))));
        OperationResult refused = run(EXAM, "audit", 831L);
        assertFalse(refused.isSuccess());
        assertEquals("审核操作失败，错误原因：资质审查单的准入节点中没有此单据(srm_materialexam)。", refused.getMessage());
        assertEquals("A", Host.find("srm_supplier", 501L).getString("auditstatus"));
    }
}
