/*
 * Runs returnmodify on supplier registrations, which sends them back to the registrant as
 * auditstatus and status "A". A submitted registration returns directly unless its executeresult
 * is "3". In that case it is refused with the task-failed message and stays "B". An approved
 * registration is also undone: base-data supplier 621 and admin link 631 are deleted and user 602
 * is disabled, as in reject, but the registration ends at "A" rather than "D".
 */
package kd.scm.srm.opplugin.unaudit;

import static org.junit.Assert.assertEquals;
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

public class SrmSupplierRegReturnModifyOpTest {
    @Before
    public void setUp() {
        Host.reset();
        // 1002 was approved: its base-data supplier 621, business partner 611 and admin user 602 exist.
        Host.loadRecords(Map.of("srm_supplierreg", List.of(Map.of("id", 1001, "name", "Acme", "auditstatus", "B", "status", "B"),
                Map.of("id", 1002, "name", "Beta", "auditstatus", "C", "status", "C", "executeresult", "4", "supplier", 621, "bizpartner", 611),
                Map.of("id", 1003, "name", "Gamma", "auditstatus", "B", "status", "B", "executeresult", "3")),
                "bd_supplier", List.of(Map.of("id", 621, "name", "Beta", "bizpartner", 611)), "bd_bizpartner", List.of(Map.of("id", 611)),
                "bos_user", List.of(Map.of("id", 602, "phone", "13800000002")),
                "pur_supuser", List.of(Map.of("id", 631, "user", 602, "bizpartner", 611, "enable", "1", "isadmin", true))));
    }

    /**
     * The varargs array is passed on as the id array, so one call can return several
     * registrations.
     */
    private static OperationResult returnModify(Object... ids) {
        return OperationServiceHelper.executeOperate("returnmodify", "srm_supplierreg", ids, null);
    }

    @Test
    public void aRegistrationNotYetApprovedGoesBackToTheRegistrantUnlessItsTaskFailed() {
        // 1001 and 1003 share one call, so 1003's refusal must leave 1001's return in place.
        OperationResult result = returnModify(1001L, 1003L);
        assertEquals(List.of(1001L), result.getSuccessPkIds());
        // This is 1003's refusal, caused by its executeresult "3". 1001 adds no message.
        assertEquals("任务执行失败，请点击列表执行结果重试当前任务。", result.getMessage());
        DynamicObject reg = Host.find("srm_supplierreg", 1001L);
        assertEquals("A", reg.getString("auditstatus"));
        assertEquals("A", reg.getString("status"));
        // 1003 keeps its submitted "B".
        assertEquals("B", Host.find("srm_supplierreg", 1003L).getString("auditstatus"));
    }

    @Test
    public void theReturnTaskUndoesAnApprovedRegistration() {
        // 1002 starts approved ("C" with executeresult "4"), so returning it also removes what the
        // approval created.
        assertTrue(returnModify(1002L).isSuccess());
        DynamicObject reg = Host.find("srm_supplierreg", 1002L);
        assertEquals("A", reg.getString("auditstatus"));
        assertEquals("A", reg.getString("status"));
        // executeresult stays "4" after the return.
        assertEquals("4", reg.getString("executeresult"));
        assertNull(Host.find("bd_supplier", 621L));
        assertNull(Host.find("pur_supuser", 631L));
        // User 602 remains but is disabled with "0".
        assertEquals("0", Host.find("bos_user", 602L).getString("enable"));
    }
}
