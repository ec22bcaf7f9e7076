/*
 * Submits two supplier registrations in one operation and checks that validation is applied to
 * each bill separately. The complete registration 1001 moves to auditstatus and status "B" and
 * gets an srm_auditinfo row with status "B". Registration 1002 has no credit code and an email
 * without "@". It is refused with both problems in one message, keeps auditstatus "A" and gets no
 * audit-info row.
 */
package kd.scm.srm.opplugin.submit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

public class SrmSupplierRegSubmitOpTest {
    @Before
    public void setUp() {
        Host.reset();
        Host.loadRecords(Map.of("srm_supplierreg", List.of(
                Map.of("id", 1001, "name", "Acme", "societycreditcode", "C1", "phone", "13800000001", "email", "a@acme.test"),
                Map.of("id", 1002, "name", "Beta", "email", "beta.test"))));
    }

    @Test
    public void aSubmittedRegistrationIsRecordedAndAnIncompleteOneRefused() {
        // Both ids go in one call, so the check also covers a partial success: 1002's refusal must
        // not undo 1001.
        OperationResult result = OperationServiceHelper.executeOperate("submit", "srm_supplierreg", new Object[] {1001L, 1002L}, null);
        assertEquals(List.of(1001L), result.getSuccessPkIds());
        // Both errors for 1002 arrive as a single validate info, credit code first and email
        // second, joined by a newline.
        assertEquals("请填写统一社会信用代码。\n邮箱beta.test格式不正确。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        DynamicObject submitted = Host.find("srm_supplierreg", 1001L);
        assertEquals("B", submitted.getString("auditstatus"));
        assertEquals("B", submitted.getString("status"));
        // 1002 was loaded without an auditstatus and reads "A" after the refusal, so the failed
        // submit wrote no status.
        assertEquals("A", Host.find("srm_supplierreg", 1002L).getString("auditstatus"));
        // The audit-info row is matched by bill id together with the new status "B".
        assertTrue(QueryServiceHelper.exists("srm_auditinfo", new QFilter[] {new QFilter("billid", "=", 1001L).and("auditstatus", "=", "B")}));
        assertFalse(QueryServiceHelper.exists("srm_auditinfo", new QFilter[] {new QFilter("billid", "=", 1002L)}));
    }
}
