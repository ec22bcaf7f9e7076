/*
 * Checks the audit of a supplier registration through its task record in pbd_schandleresult. A
 * full run marks the registration audited with execute result "4" and makes it a potential
 * supplier. It also creates a bos_user and an admin pur_supuser, opens an aptitude exam and mails
 * the registration's e-mail. setUp resets Host, clears the message outbox and loads org 100 with
 * control strategy "2" for bd_supplier. audit(more) loads registration 1001 with any overrides and
 * audits it; task() reads its task row.
 */
package kd.scm.srm.opplugin.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.message.MessageCenterServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;
import kd.scm.common.constant.SupplierLifeCycleConstant;

public class SrmSupplierRegAuditSplitOpTest {
    @Before
    public void setUp() {
        Host.reset();
        MessageCenterServiceHelper.getOutbox().clear();
        // This strategy is the value copied to the registration's ctrlstrategy.
        Host.loadRecords(Map.of("bos_org", List.of(Map.of("id", 100, "name", "Org 1")),
                "bd_ctrlstrategy", List.of(Map.of("entity", "bd_supplier", "org", 100, "ctrlstrategy", "2"))));
    }

    private static OperationResult audit(Map<String, Object> more) {
        // Map.of takes at most ten key-value pairs, so the two status fields are added with
        // putAll.
        Map<String, Object> reg = new HashMap<>(Map.of("id", 1001, "number", "REG-1", "name", "Acme", "societycreditcode", "C1",
                "phone", "13800000001", "email", "a@acme.test", "linkman", "Li", "org", 100, "createorg", 100, "origin", "1"));
        reg.putAll(Map.of("auditstatus", "B", "status", "B"));
        // Keys in more replace the defaults, so a test can change origin or add a supplier.
        reg.putAll(more);
        Host.loadRecords(Map.of("srm_supplierreg", List.of(reg)));
        return audit();
    }

    private static OperationResult audit() {
        return OperationServiceHelper.executeOperate("audit", "srm_supplierreg", new Object[] {1001L}, null);
    }

    private static DynamicObject task() {
        // The task row is found by sourcebillid, which is held as the string "1001".
        return QueryServiceHelper.queryOne("pbd_schandleresult", "context,status", new QFilter[] {new QFilter("sourcebillid", "=", "1001")});
    }

    @Test
    public void theAuditTaskMakesTheRegistrationASupplierWithAnAdminUserAndAnAptitudeExam() {
        assertTrue(audit(Map.of()).isSuccess());
        DynamicObject reg = Host.find("srm_supplierreg", 1001L);
        assertEquals("C", reg.getString("auditstatus"));
        assertEquals("C", reg.getString("status"));
        // Execute result "4" marks a finished task; a failed step leaves "3".
        assertEquals("4", reg.getString("executeresult"));
        assertEquals("2", reg.getString("ctrlstrategy"));
        assertEquals(SupplierLifeCycleConstant.SUPSTATUS_POTENTIAL.longValue(), reg.getLong("supplier_status_id"));
        assertEquals("Acme", reg.getString("supplier.name"));
        assertEquals("srmsupregaudit", task().getString("context"));
        // The new bos_user is found by the registration's phone.
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[] {new QFilter("phone", "=", "13800000001")});
        // The user is linked as admin to the business partner that the audit set on the
        // registration.
        assertTrue(QueryServiceHelper.exists("pur_supuser", new QFilter[] {new QFilter("user", "=", user.getLong("id"))
                .and("bizpartner", "=", reg.getLong("bizpartner_id")).and("isadmin", "=", true)}));
        assertTrue(QueryServiceHelper.exists("srm_aptitudeexam", new QFilter[] {new QFilter("supplier", "=", 1001L)}));
        // The first outgoing message goes to the registration's e-mail.
        assertEquals(List.of("a@acme.test"), MessageCenterServiceHelper.getOutbox().get(0).get("receivers"));
    }

    @Test
    public void aPublicRegistrationIsAuditedWithoutTheBuyerEnteredTaskConfig() {
        // Without this pbd_srmdatasetting record the audit still finishes with execute result "4".
        Host.remove("pbd_srmdatasetting", 9200002L);
        assertTrue(audit(Map.of()).isSuccess());
        assertEquals("4", Host.find("srm_supplierreg", 1001L).getString("executeresult"));
    }

    @Test
    public void underTheNewAccessFlowAPublicRegistrationGetsItsDraftExam() {
        // The enableNewAccessFlow parameter "Y" turns on the new access flow; the exam is still
        // created.
        Host.loadRecords(Map.of("pur_updateparamconfig", List.of(Map.of("paramkey", "enableNewAccessFlow", "paramvalue", "Y"))));
        assertTrue(audit(Map.of()).isSuccess());
        assertEquals("4", Host.find("srm_supplierreg", 1001L).getString("executeresult"));
        assertTrue(QueryServiceHelper.exists("srm_aptitudeexam", new QFilter[] {new QFilter("supplier", "=", 1001L)}));
    }

    @Test
    public void aUserThatAReturnDisabledIsEnabledAgain() {
        // An existing disabled user with the registration's phone is reused rather than a new one
        // being created.
        Host.loadRecords(Map.of("bos_user", List.of(Map.of("id", 602, "phone", "13800000001", "enable", "0"))));
        assertTrue(audit(Map.of()).isSuccess());
        // The audit sets enable to "1" and links this same user id 602 as the supplier user.
        assertEquals("1", Host.find("bos_user", 602L).getString("enable"));
        assertTrue(QueryServiceHelper.exists("pur_supuser", new QFilter[] {new QFilter("user", "=", 602L)}));
    }

    @Test
    public void aFailingStepLeavesTheRegistrationUnapprovedAndItIsNotAuditedAgain() {
        // A registration entered by the buyer (origin 2) that already names a supplier but has no business partner:
        // the supplier step passes, the user step fails.
        Host.loadRecords(Map.of("bd_supplier", List.of(Map.of("id", 621, "name", "Acme"))));
        // The operation itself reports success even though a step inside the task fails.
        assertTrue(audit(Map.of("origin", "2", "supplier", 621)).isSuccess());
        DynamicObject reg = Host.find("srm_supplierreg", 1001L);
        // Execute result "3" and audit status "B" show the task stopped before approval.
        assertEquals("3", reg.getString("executeresult"));
        assertEquals("B", reg.getString("auditstatus"));
        // A null filter checks the whole table: no exam was opened at all.
        assertFalse(QueryServiceHelper.exists("srm_aptitudeexam", null));
        OperationResult again = audit();
        // A registration whose task has failed is refused by a second audit, which asks for a
        // retry from the list's execute result.
        assertFalse(again.isSuccess());
        assertEquals("任务执行失败，请点击列表执行结果重试当前任务。", again.getMessage());
    }
}
