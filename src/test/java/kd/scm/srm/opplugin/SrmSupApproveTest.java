/*
 * Tests supplier approval 821, which has one category row, 901, passed both in sample (testresult)
 * and trial (tryresult). Audit marks aptitude exam 401 approved and moves it to "E", makes
 * srm_supplier 501 formal, sets bd_supplier 551 to status "C" and enable "1", records the supplier
 * and category in srm_supcategory, and sends a message. Submit checks each row's sample result,
 * and audit is refused when an audited blacklist entry matches the supplier's name.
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
import kd.scm.common.constant.SupplierLifeCycleConstant;

public class SrmSupApproveTest {
    private static final String APPROVE = "srm_supapprove";

    @Before
    public void setUp() {
        AdmissionData.load(false);
        Host.loadRecords(Map.of(APPROVE, List.of(bill(821, "entryentity", List.of(Map.of("category", 901,
                "categorytype", "B", "testresult", "1", "tryresult", "1"))))));
    }

    @Test
    public void auditMakesTheSupplierFormalAndClosesTheExam() {
        assertTrue(run(APPROVE, "submit", 821L).isSuccess());
        assertTrue(run(APPROVE, "audit", 821L).isSuccess());
        assertEquals("C", Host.find(APPROVE, 821L).getString("auditstatus"));
        DynamicObject exam = Host.find("srm_aptitudeexam", 401L);
        // Audit sets hasapprove on exam 401 and moves its auditstatus to "E".
        assertEquals(List.of(true, "E"), List.of(exam.getBoolean("hasapprove"), exam.getString("auditstatus")));
        DynamicObject supplier = Host.find("srm_supplier", 501L);
        assertEquals(List.of("Z", SupplierLifeCycleConstant.SUPSTATUS_NORMAL), List.of(supplier.getString("auditstatus"),
                supplier.getLong("supplier_status_id")));
        DynamicObject bdSupplier = Host.find("bd_supplier", 551L);
        // Business partner 601 ends up named "ACME", the supplier's name from AdmissionData.
        assertEquals(List.of("C", "1"), List.of(bdSupplier.getString("status"), bdSupplier.getString("enable")));
        assertEquals("ACME", Host.find("bd_bizpartner", 601L).getString("name"));
        DynamicObject lib = Host.all("srm_supcategory").get(0);
        assertEquals(List.of(501L, 901L), List.of(lib.getLong("supplier_id"), lib.getLong("category_id")));
        assertEquals("您的生效单信息，Org A的审批结果为“审批通过”，请您查阅。", MessageCenterServiceHelper.getOutbox().get(0).get("content"));
    }

    @Test
    public void aFailedSampleRowIsNotSubmitted() {
        // The reloaded row has no testresult, so submit is refused with a message that gives the
        // row number counting from 1.
        Host.loadRecords(Map.of(APPROVE, List.of(bill(821, "entryentity", List.of(Map.of("category", 901, "tryresult", "1"))))));
        OperationResult refused = run(APPROVE, "submit", 821L);
        assertFalse(refused.isSuccess());
        assertEquals("第1行：样品考察未合格。", refused.getMessage());
    }

    @Test
    public void aBlackListedSupplierDoesNotTakeEffect() {
        // An audited blacklist entry with the name ACME makes the audit fail: supplier 501 stays
        // at "A" and no message is sent.
        Host.loadRecords(Map.of("srm_blackenterprise", List.of(Map.of("name", "ACME", "blacktype", "1", "auditstatus", "C"))));
        OperationResult refused = run(APPROVE, "audit", 821L);
        assertFalse(refused.isSuccess());
        assertEquals("该供应商名称或信用代码已被纳入黑名单，不允许生效。", refused.getMessage());
        assertEquals("A", Host.find("srm_supplier", 501L).getString("auditstatus"));
        assertTrue(MessageCenterServiceHelper.getOutbox().isEmpty());
    }
}
