/*
 * Checks that deleting a portal user also deletes the registration it is still filling in, found
 * in adm_supplierreg through the user's supplierregid. A user whose registration has been
 * submitted is refused, and so is a delete of more than one user at a time. Refused deletes leave
 * every record in place.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

public class SrmUserDeleteOpTest {
    @Before
    public void setUp() {
        Host.reset();
        // 501's registration 1001 is still being filled in; 502's registration 1002 was submitted.
        Host.loadRecords(Map.of("srm_user", List.of(
                Map.of("id", 501, "name", "Li", "number", "13800000001", "enterprise", "Acme", "supplierregid", 1001),
                Map.of("id", 502, "name", "Wang", "number", "13800000002", "enterprise", "Beta")),
                "adm_supplierreg", List.of(Map.of("id", 1001, "number", "REG-1", "name", "Acme", "phone", "13800000001")),
                "srm_supplierreg", List.of(Map.of("id", 1002, "number", "REG-2", "name", "Beta", "phone", "13800000002", "auditstatus", "B"))));
    }

    private static OperationResult delete(Object... ids) {
        return OperationServiceHelper.executeOperate("delete", "srm_user", ids, null);
    }

    @Test
    public void aUserIsDeletedWithTheRegistrationItIsFillingIn() {
        // User 501's supplierregid 1001 points at the adm_supplierreg record, which is removed
        // with the user.
        assertTrue(delete(501L).isSuccess());
        assertNull(Host.find("srm_user", 501L));
        assertNull(Host.find("adm_supplierreg", 1001L));
    }

    @Test
    public void aUserWithASubmittedRegistrationIsKeptAndOnlyOneIsDeletedAtATime() {
        // User 502 has no supplierregid. Submitted registration REG-2 shares its phone and name
        // with the user's number and enterprise, and the refusal names that user and bill number.
        assertEquals("Wang已有提交的注册资料审批流程，单号：REG-2不允许删除，请先删除下游单据。", delete(502L).getMessage());
        // The count check refuses the call even though user 501 alone could be deleted.
        assertEquals("只能删除一条数据。", delete(501L, 502L).getMessage());
        assertNotNull(Host.find("srm_user", 501L));
        assertNotNull(Host.find("srm_user", 502L));
        assertNotNull(Host.find("adm_supplierreg", 1001L));
    }
}
