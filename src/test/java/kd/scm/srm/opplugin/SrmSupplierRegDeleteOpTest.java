/*
 * Checks the delete of a supplier registration. It removes the registration, the adm_supplierreg
 * record with the same id and the srm_user linked through supplierregid. Other users are left
 * alone. The delete refuses more than one id per call and refuses a registration whose task is
 * running.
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

public class SrmSupplierRegDeleteOpTest {
    @Before
    public void setUp() {
        Host.reset();
        // Registration 1003 has status "B" and executeresult "2", which the delete treats as a
        // running task.
        Host.loadRecords(Map.of("srm_supplierreg", List.of(Map.of("id", 1001, "name", "Acme"), Map.of("id", 1002, "name", "Beta"),
                Map.of("id", 1003, "name", "Gamma", "status", "B", "executeresult", "2")),
                "srm_user", List.of(Map.of("id", 501, "supplierregid", 1001), Map.of("id", 502, "supplierregid", 1002))));
    }

    private static OperationResult delete(Object... ids) {
        return OperationServiceHelper.executeOperate("delete", "srm_supplierreg", ids, null);
    }

    @Test
    public void aRegistrationIsDeletedWithItsUserAndItsFilledInData() {
        assertTrue(delete(1001L).isSuccess());
        assertNull(Host.find("srm_supplierreg", 1001L));
        // The filled-in data in adm_supplierreg shares the registration's id 1001.
        assertNull(Host.find("adm_supplierreg", 1001L));
        assertNull(Host.find("srm_user", 501L));
        // User 502 points to registration 1002, so it survives.
        assertNotNull(Host.find("srm_user", 502L));
    }

    @Test
    public void oneRegistrationAtATimeAndNotWhileItsTaskRuns() {
        // Two ids are refused with "only one record can be deleted" before anything is removed, as
        // the checks below show.
        assertEquals("只能删除一条数据。", delete(1001L, 1002L).getMessage());
        assertEquals("任务执行中，不允许删除。", delete(1003L).getMessage());
        assertNotNull(Host.find("srm_supplierreg", 1001L));
        assertNotNull(Host.find("srm_supplierreg", 1003L));
        assertNotNull(Host.find("srm_user", 501L));
    }
}
