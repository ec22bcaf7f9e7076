/*
 * Rejects supplier registrations and checks both the plain case and the undo of an approved
 * registration. Not yet approved, 1001 becomes auditstatus "D" and status "C" and gets an
 * audit-info row with "D". Already approved, 1002 also loses what approval created: base-data
 * supplier 621, business partner 611 and admin link 631 are deleted, user 602 is disabled, and the
 * registration's supplier status returns to SUPSTATUS_REGISTER. If an aptitude exam refers to
 * 1002, the reject is refused and nothing changes.
 */
package kd.scm.srm.opplugin.unaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;
import kd.scm.common.constant.SupplierLifeCycleConstant;

public class SrmSupplierRegRejectOpTest {
    @Before
    public void setUp() {
        Host.reset();
        // 1002 was approved: its base-data supplier 621, business partner 611 and admin user 602 exist.
        Host.loadRecords(Map.of("srm_supplierreg", List.of(Map.of("id", 1001, "name", "Acme", "auditstatus", "B", "status", "B"),
                Map.of("id", 1002, "name", "Beta", "auditstatus", "C", "status", "C", "executeresult", "4", "supplier", 621, "bizpartner", 611)),
                "bd_supplier", List.of(Map.of("id", 621, "name", "Beta", "bizpartner", 611)), "bd_bizpartner", List.of(Map.of("id", 611)),
                "bos_user", List.of(Map.of("id", 602, "phone", "13800000002")),
                "pur_supuser", List.of(Map.of("id", 631, "user", 602, "bizpartner", 611, "enable", "1", "isadmin", true))));
    }

    /**
     * The result is returned rather than asserted, so the refusal test can inspect the failure and
     * its message.
     */
    private static OperationResult reject(long id) {
        return OperationServiceHelper.executeOperate("reject", "srm_supplierreg", new Object[] {id}, null);
    }

    @Test
    public void aRegistrationNotYetApprovedIsMarkedRejected() {
        assertTrue(reject(1001).isSuccess());
        DynamicObject reg = Host.find("srm_supplierreg", 1001L);
        assertEquals("D", reg.getString("auditstatus"));
        assertEquals("C", reg.getString("status"));
        assertTrue(QueryServiceHelper.exists("srm_auditinfo", new QFilter[] {new QFilter("billid", "=", 1001L).and("auditstatus", "=", "D")}));
    }

    @Test
    public void theRejectTaskUndoesAnApprovedRegistration() {
        assertTrue(reject(1002).isSuccess());
        DynamicObject reg = Host.find("srm_supplierreg", 1002L);
        assertEquals("D", reg.getString("auditstatus"));
        assertEquals("C", reg.getString("status"));
        // executeresult stays "4" after the reject.
        assertEquals("4", reg.getString("executeresult"));
        // The constant is boxed. longValue selects the assertEquals(long, long) overload, matching
        // the primitive from getLong.
        assertEquals(SupplierLifeCycleConstant.SUPSTATUS_REGISTER.longValue(), reg.getLong("supplier_status_id"));
        // The registration's supplier reference is cleared, as well as the bd_supplier row being
        // deleted.
        assertNull(reg.get("supplier"));
        assertNull(Host.find("bd_supplier", 621L));
        assertNull(Host.find("bd_bizpartner", 611L));
        assertNull(Host.find("pur_supuser", 631L));
        // The platform user 602 is kept, not deleted. Only its enable flag becomes "0".
        assertEquals("0", Host.find("bos_user", 602L).getString("enable"));
    }

    @Test
    public void aRegistrationWithAnAptitudeExamIsNotRejected() {
        // loadRecords here adds to the records from setUp. Exam 3001's supplier field points at
        // registration 1002.
        Host.loadRecords(Map.of("srm_aptitudeexam", List.of(Map.of("id", 3001, "supplier", 1002))));
        OperationResult refused = reject(1002);
        assertFalse(refused.isSuccess());
        // Two separate checks each refuse the reject, and their messages are joined by a newline.
        assertEquals("该供应商已有对应的资质审查流程，不允许驳回终止，请先删除下游单据。\n该协同供应商已在资质审查单上存在引用，不允许退回修改。",
                refused.getMessage());
        assertEquals("C", Host.find("srm_supplierreg", 1002L).getString("auditstatus"));
        // With no filter, this only asserts that bd_supplier still has a row, so supplier 621
        // survived the refused operation.
        assertTrue(QueryServiceHelper.exists("bd_supplier", null));
    }
}
