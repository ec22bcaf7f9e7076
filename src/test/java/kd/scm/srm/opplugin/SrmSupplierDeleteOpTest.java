/*
 * Checks that deleting a supplier also deletes the portal user whose number equals the supplier's
 * phone, and that a supplier with no such user is still deleted. Each test runs the delete
 * operation on a single id.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

public class SrmSupplierDeleteOpTest {
    @Before
    public void setUp() {
        Host.reset();
        // Supplier 2001's phone matches user 501's number; supplier 2002's phone matches no user.
        Host.loadRecords(Map.of("srm_supplier", List.of(Map.of("id", 2001, "phone", "13800000001"), Map.of("id", 2002, "phone", "13800000002")),
                "srm_user", List.of(Map.of("id", 501, "number", "13800000001"))));
    }

    private static OperationResult delete(long id) {
        return OperationServiceHelper.executeOperate("delete", "srm_supplier", new Object[] {id}, null);
    }

    @Test
    public void aSupplierIsDeletedWithItsPortalUser() {
        assertTrue(delete(2001).isSuccess());
        assertNull(Host.find("srm_supplier", 2001L));
        assertNull(Host.find("srm_user", 501L));
    }

    @Test
    public void aSupplierWithoutAPortalUserIsDeletedToo() {
        assertTrue(delete(2002).isSuccess());
        assertNull(Host.find("srm_supplier", 2002L));
    }
}
