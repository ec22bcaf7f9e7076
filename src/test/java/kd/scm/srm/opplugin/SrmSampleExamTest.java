/*
 * Tests the sample exam bill. Submit needs the linked sample notice to be confirmed by the
 * supplier. Auditing a passed sample marks the sample step on aptitude exam 401, moves supplier
 * 501 to "E" and writes the result into the supplier approval row of the same category. setUp
 * takes the shared records from AdmissionData.load(false), then adds notice 801, exam 811 linked
 * to it with category 901 passed, and approval 821 with a row for category 901. Later tests reload
 * single records with Host.loadRecords to vary one input at a time.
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

public class SrmSampleExamTest {
    private static final String EXAM = "srm_sampleexam";

    @Before
    public void setUp() {
        AdmissionData.load(false);
        // Notice 801 starts with cfmstatus "A", which the exam's submit treats as not yet
        // confirmed.
        Host.loadRecords(Map.of("srm_samplenotify", List.of(Map.of("id", 801, "billno", "SN-1", "cfmstatus", "A")),
                EXAM, List.of(bill(811, "notifyno", 801, "entryentity", List.of(Map.of("category", 901, "testresult", "1",
                        "testdate", "2024-05-02")))),
                "srm_supapprove", List.of(bill(821, "entryentity", List.of(Map.of("category", 901, "categorytype", "B"))))));
    }

    @Test
    public void submitWaitsForTheSupplierToConfirmTheNotice() {
        // The refusal message names the notice by its bill number, SN-1.
        OperationResult refused = run(EXAM, "submit", 811L);
        assertFalse(refused.isSuccess());
        assertEquals("以下送样通知单：SN-1 供应商未确认，不能提交，\n 如果不需要，请删除送样通知单。", refused.getMessage());
        // Reloading the notice with cfmstatus "B" is all that is needed for the same submit to
        // pass.
        Host.loadRecords(Map.of("srm_samplenotify", List.of(Map.of("id", 801, "billno", "SN-1", "cfmstatus", "B"))));
        assertTrue(run(EXAM, "submit", 811L).isSuccess());
        assertEquals("B", Host.find(EXAM, 811L).getString("auditstatus"));
        // Submit also writes an srm_auditinfo record whose billid is the exam id.
        assertEquals(811L, Host.all("srm_auditinfo").get(0).getLong("billid"));
    }

    @Test
    public void auditClosesTheSampleStepAndPassesTheApprovalRow() {
        assertTrue(run(EXAM, "audit", 811L).isSuccess());
        assertEquals("C", Host.find(EXAM, 811L).getString("auditstatus"));
        // Aptitude exam 401 and supplier 501 come from AdmissionData. Auditing a passed sample
        // sets hassample and moves the supplier's auditstatus to "E".
        assertTrue(Host.find("srm_aptitudeexam", 401L).getBoolean("hassample"));
        assertEquals("E", Host.find("srm_supplier", 501L).getString("auditstatus"));
        DynamicObject row = Host.find("srm_supapprove", 821L).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("1", row.getString("testresult"));
        // The approval row receives the exam's testresult, plus a link back to exam 811 in
        // sampleno_id.
        assertEquals(811L, row.getLong("sampleno_id"));
    }

    @Test
    public void aFailedSampleLeavesTheStepOpen() {
        // Exam 811 is replaced by one whose category 901 has testresult "2". Audit still succeeds,
        // but hassample stays false and "2" is copied into the approval row.
        Host.loadRecords(Map.of(EXAM, List.of(bill(811, "entryentity", List.of(Map.of("category", 901, "testresult", "2"))))));
        assertTrue(run(EXAM, "audit", 811L).isSuccess());
        assertFalse(Host.find("srm_aptitudeexam", 401L).getBoolean("hassample"));
        assertEquals("2", Host.find("srm_supapprove", 821L).getDynamicObjectCollection("entryentity").get(0).getString("testresult"));
    }

    @Test
    public void withCategoryConfigTheStepWaitsForEveryCategoryOfTheExam() {
        // With the iscategory parameter set to "Y" and a category config for org 100, exam 401 is
        // reloaded with two categories, 901 and 903. Auditing exam 811, which covers only 901,
        // leaves hassample false. Once exam 812 passes 903, hassample turns true.
        Host.loadRecords(Map.of("pur_updateparamconfig", List.of(Map.of("paramkey", "iscategory", "paramvalue", "Y")),
                "srm_categoryconfig", List.of(Map.of("org", 100)),
                "srm_aptitudeexam", List.of(Map.of("id", 401, "billno", "APT-1", "auditstatus", "C", "issample", true,
                        "entryentity", List.of(Map.of("category", 901, "categorytype", "B"), Map.of("category", 903, "categorytype", "B"))))));
        assertTrue(run(EXAM, "audit", 811L).isSuccess());
        assertFalse(Host.find("srm_aptitudeexam", 401L).getBoolean("hassample"));
        Host.loadRecords(Map.of(EXAM, List.of(bill(812, "entryentity", List.of(Map.of("category", 903, "testresult", "1"))))));
        assertTrue(run(EXAM, "audit", 812L).isSuccess());
        assertTrue(Host.find("srm_aptitudeexam", 401L).getBoolean("hassample"));
    }
}
