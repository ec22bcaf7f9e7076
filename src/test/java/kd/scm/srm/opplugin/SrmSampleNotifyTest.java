/*
 * Tests the sample notice bill: submit and audit, what audit copies into the pending sample exam,
 * the message sent to the supplier, withdrawal, and two refusals. setUp loads the shared admission
 * data, notice 801 with one sample row and a remark, and sample exam 811 holding a failed row for
 * category 905. On audit, the notice's rows replace the exam's rows, the exam links back through
 * notifyno_id, and a message goes to the outbox of MessageCenterServiceHelper. One test starts
 * instead from an aptitude exam whose audit creates both the notice and the exam, and follows the
 * chain through to the supplier approval.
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
import kd.bos.servicehelper.message.MessageCenterServiceHelper;
import kd.bos.standin.Host;

public class SrmSampleNotifyTest {
    private static final String NOTIFY = "srm_samplenotify";

    @Before
    public void setUp() {
        AdmissionData.load(false);
        // The single sample row carries category 901, material 902, quantity 3 and a receiver "R";
        // these are the values the audit is expected to copy.
        Host.loadRecords(Map.of(NOTIFY, List.of(bill(801, "remark", "3 pcs", "entryentity", List.of(Map.of("category", 901,
                "material", 902, "qty", 3, "senddate", "2024-05-01", "receiver", "R", "address", "A")))),
                "srm_sampleexam", List.of(bill(811, "entryentity", List.of(Map.of("category", 905, "testresult", "2"))))));
    }

    @Test
    public void auditFillsThePendingSampleExamAndNotifiesTheSupplier() {
        assertTrue(run(NOTIFY, "submit", 801L).isSuccess());
        assertEquals("B", Host.find(NOTIFY, 801L).getString("auditstatus"));
        assertTrue(run(NOTIFY, "audit", 801L).isSuccess());
        DynamicObject notice = Host.find(NOTIFY, 801L);
        assertEquals("C", notice.getString("auditstatus"));
        // Audit leaves cfmstatus at "A". Supplier confirmation is a separate step, and the sample
        // exam's submit checks it.
        assertEquals("A", notice.getString("cfmstatus"));
        DynamicObject exam = Host.find("srm_sampleexam", 811L);
        assertEquals(801L, exam.getLong("notifyno_id"));
        assertEquals("3 pcs", exam.getString("remark"));
        // The exam's earlier row for category 905 is gone. It now holds the one row copied from
        // the notice, with testresult set to "1".
        assertEquals(1, exam.getDynamicObjectCollection("entryentity").size());
        DynamicObject row = exam.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(List.of(901L, 902L, "1", "R"), List.of(row.getLong("category_id"), row.getLong("material_id"),
                row.getString("testresult"), row.getString("receiver")));
        Map<String, Object> msg = MessageCenterServiceHelper.getOutbox().get(0);
        // Receiver 701 and the org name "Org A" in the content come from AdmissionData.
        assertEquals(List.of(701L), msg.get("receivers"));
        assertEquals("Org A 有新发布送样通知单，请您查阅。", msg.get("content"));
    }

    @Test
    public void theNoticeNodeComesWithTheSampleExamWhoseAuditPushesTheApproval() {
        AdmissionData.load(true);
        // Aptitude exam 401 is given three accessnode rows and audited first. That audit creates
        // the notice and the sample exam that the test then fetches with Host.all.
        Host.loadRecords(Map.of("srm_aptitudeexam", List.of(bill(401, "examresult", "0", "type", "1", "issample", true,
                "entryentity", List.of(Map.of("category", 901, "categorytype", "B")), "entry_node", List.of(Map.of("accessnode", 9300003),
                        Map.of("accessnode", 9300004), Map.of("accessnode", 9300006))))));
        assertTrue(run("srm_aptitudeexam", "audit", 401L).isSuccess());
        DynamicObject notice = Host.all(NOTIFY).get(0);
        DynamicObject exam = Host.all("srm_sampleexam").get(0);
        assertTrue(run(NOTIFY, "audit", notice.getPkValue()).isSuccess());
        assertEquals(notice.getPkValue(), Host.find("srm_sampleexam", exam.getPkValue()).getLong("notifyno_id"));
        // No approval exists until the sample exam itself is audited; that audit creates one whose
        // aptitudeno_id points at 401.
        assertTrue(Host.all("srm_supapprove").isEmpty());
        assertTrue(run("srm_sampleexam", "audit", exam.getPkValue()).isSuccess());
        assertEquals(401L, Host.all("srm_supapprove").get(0).getLong("aptitudeno_id"));
    }

    @Test
    public void withdrawResetsTheAuditStatus() {
        run(NOTIFY, "submit", 801L);
        // Unsubmit returns both auditstatus and billstatus to "A".
        assertTrue(run(NOTIFY, "unsubmit", 801L).isSuccess());
        assertEquals(List.of("A", "A"), List.of(Host.find(NOTIFY, 801L).getString("auditstatus"), Host.find(NOTIFY, 801L).getString("billstatus")));
    }

    @Test
    public void aNoticeWithoutSampleRowsIsNotSubmitted() {
        // bill(802) with no extra fields gives a notice without entry rows, which submit refuses.
        Host.loadRecords(Map.of(NOTIFY, List.of(bill(802))));
        OperationResult refused = run(NOTIFY, "submit", 802L);
        assertFalse(refused.isSuccess());
        assertEquals("送样物料不能为空，请录入。", refused.getMessage());
    }

    @Test
    public void twoNoticesOfOneExamAreNotAuditedTogether() {
        Host.loadRecords(Map.of(NOTIFY, List.of(bill(802))));
        // Notices 801 and 802 both belong to aptitude exam APT-1, so auditing them in one call is
        // refused. The message lists the exam and both notice numbers, B801 and B802.
        OperationResult refused = run(NOTIFY, "audit", 801L, 802L);
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().startsWith("存在同一资质审查单号对应的多行数据，请重新勾选数据。资质审查单：APT-1->送样通知单B801、B802"));
        // None of the batch is applied: exam 811 still has notifyno_id 0.
        assertEquals(0, Host.find("srm_sampleexam", 811L).getLong("notifyno_id"));
    }
}
