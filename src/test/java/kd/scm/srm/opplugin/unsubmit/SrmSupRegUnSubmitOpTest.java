/*
 * With the enablesupplierlifecycle switch set to "Y", unsubmits three registrations in one call
 * and checks which may be withdrawn. 1001, submitted with executeresult "1", goes back to
 * auditstatus and status "A". 1002 is also submitted, but its executeresult "4" refuses it with
 * the task-finished message. 1003, already at "C", is refused as approved. Refused bills keep
 * their status, and their messages are joined by newlines.
 */
package kd.scm.srm.opplugin.unsubmit;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

public class SrmSupRegUnSubmitOpTest {
    @Before
    public void setUp() {
        Host.reset();
        Host.loadRecords(Map.of("pur_updateparamconfig", List.of(Map.of("paramkey", "enablesupplierlifecycle", "paramvalue", "Y")),
                "srm_supplierreg", List.of(
                        Map.of("id", 1001, "name", "Acme", "auditstatus", "B", "status", "B", "executeresult", "1"),
                        Map.of("id", 1002, "name", "Beta", "auditstatus", "B", "status", "B", "executeresult", "4"),
                        Map.of("id", 1003, "name", "Gamma", "auditstatus", "C", "status", "C"))));
    }

    @Test
    public void onlyARegistrationWhoseTaskHasNotRunNorBeenApprovedIsWithdrawn() {
        // All three ids share one operation, so the refusals must not stop 1001.
        OperationResult result = OperationServiceHelper.executeOperate("unsubmit", "srm_supplierreg", new Object[] {1001L, 1002L, 1003L}, null);
        assertEquals(List.of(1001L), result.getSuccessPkIds());
        // The messages follow the id order: 1002's task message first, then 1003's approved
        // message.
        assertEquals("任务已完成，不允许撤销，请关注执行结果。\n注册资料已审批通过，无法执行此操作。", result.getMessage());
        DynamicObject withdrawn = Host.find("srm_supplierreg", 1001L);
        assertEquals("A", withdrawn.getString("auditstatus"));
        assertEquals("A", withdrawn.getString("status"));
        // 1002 stays at "B" and 1003 stays at "C".
        assertEquals("B", Host.find("srm_supplierreg", 1002L).getString("auditstatus"));
        assertEquals("C", Host.find("srm_supplierreg", 1003L).getString("auditstatus"));
    }
}
