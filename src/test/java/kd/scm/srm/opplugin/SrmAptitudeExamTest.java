/*
 * Tests the save, submit, audit and delete operations of the aptitude exam. setUp turns the new
 * access flow on. It replaces supplier 501 with one that has a default contact. It also replaces
 * exam 401 with one that has exam result "0", type "1", the two access nodes and one imported
 * category row.
 */
package kd.scm.srm.opplugin;

import static kd.scm.srm.opplugin.AdmissionData.bill;
import static kd.scm.srm.opplugin.AdmissionData.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;
import kd.scm.common.constant.SupplierLifeCycleConstant;

public class SrmAptitudeExamTest {
    private static final String EXAM = "srm_aptitudeexam";
    /** The exam's access nodes: scene exam (AN02), then supplier approval (AN06). */
    static final List<Object> NODES = List.of(Map.of("accessnode", 9300002), Map.of("accessnode", 9300006));
    /**
     * One imported category row: category 901 of type "B".
     */
    static final List<Object> ROWS = List.of(Map.of("category", 901, "categorytype", "B"));

    @Before
    public void setUp() {
        // The loads that follow replace records 501 and 401 from AdmissionData; the tests below
        // read these replaced versions.
        AdmissionData.load(true);
        loadSupplierWithContact();
        Host.loadRecords(Map.of(EXAM, List.of(bill(401, "examresult", "0", "type", "1", "entry_node", NODES, "entryentity", ROWS))));
    }

    /** Supplier 501 of org 100 with a default contact. */
    static void loadSupplierWithContact() {
        // The default contact is the second row, not the first. The audit test then shows that the
        // pushed bill takes the contact flagged isdefault_link (Ann), not row order.
        Host.loadRecords(Map.of("srm_supplier", List.of(Map.of("id", 501, "name", "ACME", "societycreditcode", "91X",
                "status", "C", "enable", "1", "org", 100, "entry_link", List.of(Map.of("name1", "Old"),
                        Map.of("name1", "Ann", "email1", "ann@acme", "mobile1", "139", "isdefault_link", true))))));
    }

    @Test
    public void saveNeedsTheMandatoryNodesUnderTheNewFlowOnly() {
        DynamicObject exam = Host.find(EXAM, 401L);
        // Dropping index 1 removes the supplier approval node (AN06) from the in-memory exam only.
        // The new flow then refuses the save because a mandatory node is missing.
        exam.getDynamicObjectCollection("entry_node").remove(1);
        OperationResult refused = OperationServiceHelper.executeOperate("save", EXAM, new Object[] {exam}, null);
        assertFalse(refused.isSuccess());
        assertEquals("准入节点中需要包含所有的必选节点，请添加。", refused.getMessage());
        // The stored exam still has both nodes, so the refused save wrote nothing.
        assertEquals(2, Host.find(EXAM, 401L).getDynamicObjectCollection("entry_node").size());

        // load(false) resets Host and switches to the old flow. The same one-node exam then saves,
        // and the stored entry shrinks to 1 row.
        AdmissionData.load(false);
        assertTrue(OperationServiceHelper.executeOperate("save", EXAM, new Object[] {exam}, null).isSuccess());
        assertEquals(1, Host.find(EXAM, 401L).getDynamicObjectCollection("entry_node").size());
    }

    @Test
    public void submitMarksTheExamSubmittedAndRecordsIt() {
        // Submit moves the audit status to "B" and records the same status in srm_auditinfo.
        assertTrue(run(EXAM, "submit", 401L).isSuccess());
        assertEquals("B", Host.find(EXAM, 401L).getString("auditstatus"));
        assertEquals("B", Host.all("srm_auditinfo").get(0).getString("auditstatus"));
    }

    @Test
    public void submitRefusesASupplierThatIsAlreadyUsableOrInAnotherFlow() {
        // Supplier 502 has the same name and credit code in the same org and is in normal status.
        // Exam 402 for it is audited. Each case produces its own error, and the two are joined by
        // a newline.
        Host.loadRecords(Map.of("srm_supplier", List.of(Map.of("id", 502, "name", "ACME", "societycreditcode", "91X",
                "org", 100, "supplier_status", SupplierLifeCycleConstant.SUPSTATUS_NORMAL)),
                EXAM, List.of(bill(402, "supplier", 502, "auditstatus", "C"))));
        OperationResult refused = run(EXAM, "submit", 401L);
        assertFalse(refused.isSuccess());
        assertEquals("当前单据内供应商在供应商库中已存在同名供应商且其状态可用，无法提交。\n"
                + "当前单据内供应商在资质审查中存在同名供应商且其准入流程未完成，无法提交。", refused.getMessage());
        // The refused submit leaves the audit status blank, as setUp loaded it.
        assertEquals("", Host.find(EXAM, 401L).getString("auditstatus"));
    }

    @Test
    public void submitRefusesAnUnauditedSupplierAndAnExpiryBeforeTheStart() {
        // Supplier 503 is only in status "A", and the row's expiry equals its effective date. Both
        // errors are reported together, which shows that equal dates count as invalid.
        Host.loadRecords(Map.of("srm_supplier", List.of(Map.of("id", 503, "name", "New", "status", "A")),
                EXAM, List.of(bill(401, "supplier", 503, "entryentity", List.of(Map.of("category", 901,
                        "effectdate", "2024-05-02", "expirydate", "2024-05-02"))))));
        assertEquals("供应商不存在、未审核或被禁用，请重新录入。\n失效日期”必须大于“生效日期”,请重新选择。",
                run(EXAM, "submit", 401L).getMessage());
    }

    @Test
    public void withCategoryControlTheEvaluationRowsAreDedupedAndMustUseImportedCategories() {
        // The "iscategory" parameter plus an enabled category config for org 100 turn category
        // control on. The evaluation rows repeat (901, 95) once and add category 903, which is not
        // among the imported categories (only 901).
        Host.loadRecords(Map.of("pur_updateparamconfig", List.of(Map.of("paramkey", "iscategory", "paramvalue", "Y")),
                "srm_categoryconfig", List.of(Map.of("id", 61, "org", 100, "enable", "1")),
                "srm_evafactorconfig", List.of(Map.of("id", 95, "name", "Factor")),
                "bd_materialgroup", List.of(Map.of("id", 903, "name", "Copper")),
                EXAM, List.of(bill(401, "entry_node", NODES, "entryentity", ROWS, "entryentity1", List.of(
                        Map.of("examcategory", 901, "evafactorconfig", 95), Map.of("examcategory", 901, "evafactorconfig", 95),
                        Map.of("examcategory", 903, "evafactorconfig", 95))))));
        assertEquals("引入品类分录和最低资质评估分录的采购品类不一致。", run(EXAM, "submit", 401L).getMessage());
        // Even though submit is refused over 903, the stored evaluation entry holds 2 rows, with
        // the duplicate (901, 95) removed.
        assertEquals(2, Host.find(EXAM, 401L).getDynamicObjectCollection("entryentity1").size());
    }

    @Test
    public void auditPushesTheFirstNodeBillWithTheSuppliersDefaultContact() {
        // Audit pushes only the bill of the first node, the scene exam. That bill carries the exam
        // id, the category 901 row and the supplier's default contact. No approval is pushed
        // because its node comes later.
        assertTrue(run(EXAM, "audit", 401L).isSuccess());
        assertEquals("C", Host.find(EXAM, 401L).getString("auditstatus"));
        List<DynamicObject> scenes = Host.all("srm_sceneexam");
        assertEquals(1, scenes.size());
        DynamicObject scene = scenes.get(0);
        assertEquals(401L, scene.getLong("aptitudeno_id"));
        assertEquals(901L, scene.getDynamicObjectCollection("entryentity").get(0).getLong("category_id"));
        assertEquals("Ann ann@acme 139", scene.getString("supplierlinkman") + " " + scene.getString("supplierlinkemail")
                + " " + scene.getString("supplierlinkmobile"));
        assertTrue(Host.all("srm_supapprove").isEmpty());
    }

    @Test
    public void autoPushPushesEveryNodeBillOfThePassedExamsOnly() {
        // Both exams ask for auto push, but only 401 (exam result "0") pushes its node bills; 402
        // (result "1") pushes nothing.
        Host.loadRecords(Map.of(EXAM, List.of(bill(401, "examresult", "0", "isautopush", true, "entry_node", NODES, "entryentity", ROWS),
                bill(402, "examresult", "1", "isautopush", true, "entry_node", NODES))));
        assertTrue(run(EXAM, "audit", 401L, 402L).isSuccess());
        assertEquals(1, Host.all("srm_sceneexam").size());
        List<DynamicObject> approves = Host.all("srm_supapprove");
        assertEquals(1, approves.size());
        assertEquals(401L, approves.get(0).getLong("aptitudeno_id"));
        // The single approval row gets one node row: the scene exam node (9300002), still at
        // status "0". The approval's own node is not added.
        DynamicObject node = approves.get(0).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").get(0);
        assertEquals(9300002L, node.getLong("accessnode_id"));
        assertEquals("0", node.getString("nodestatus"));
    }

    @Test
    public void theOldFlowPushesTheBillsTheExamsFlagsAskFor() {
        // In the old flow the exam's flags choose the bills. The replaced exam 401 sets only
        // isscene and isapprove, so a scene exam and an approval are pushed but no sample notice.
        AdmissionData.load(false);
        Host.loadRecords(Map.of(EXAM, List.of(bill(401, "examresult", "0", "isscene", true, "isapprove", true))));
        assertTrue(run(EXAM, "audit", 401L).isSuccess());
        assertEquals(1, Host.all("srm_sceneexam").size());
        assertEquals(1, Host.all("srm_supapprove").size());
        assertTrue(Host.all("srm_samplenotify").isEmpty());
    }

    @Test
    public void onlyThePublicRegistrationsExamIsDeleted() {
        // Exam 402 has type "0", which may not be deleted, while 401 (type "1") is. The batch
        // reports failure but lists 401 as done.
        Host.loadRecords(Map.of(EXAM, List.of(bill(402, "type", "0"))));
        OperationResult refused = run(EXAM, "delete", 401L, 402L);
        assertFalse(refused.isSuccess());
        assertEquals("非公开注册供应商不允许删除。", refused.getMessage());
        assertEquals(List.of(401L), refused.getSuccessPkIds());
        assertNull(Host.find(EXAM, 401L));
        assertNotNull(Host.find(EXAM, 402L));
    }
}
