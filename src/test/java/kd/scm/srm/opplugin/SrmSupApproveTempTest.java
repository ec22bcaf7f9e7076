/*
 * Tests temporary approval bills in srm_supapprovetemp for supplier 501 from the shared admission
 * data. temp sets a bill's expiry date to today plus a number of days, so the tests hold on any
 * run date. Audit sets tempstatus "B", the remaining days, and the supplier's lifecycle status
 * SUPSTATUS_TEMP. Expire sets "C", zero days and SUPSTATUS_POTENTIAL. Submit is refused for a
 * supplier already at SUPSTATUS_NORMAL, and while another temporary bill of the supplier has
 * tempstatus "B".
 */
package kd.scm.srm.opplugin;

import static kd.scm.srm.opplugin.AdmissionData.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Host;
import kd.scm.common.constant.SupplierLifeCycleConstant;

public class SrmSupApproveTempTest {
    private static final String TEMP = "srm_supapprovetemp";

    @Before
    public void setUp() {
        AdmissionData.load(false);
        Host.loadRecords(Map.of(TEMP, List.of(temp(841, 10))));
    }

    /**
     * The bill number is "T" followed by the id, and expirydate is written in the ISO form that
     * LocalDate.toString gives.
     */
    private static Map<String, Object> temp(long id, int days) {
        return Map.of("id", id, "billno", "T" + id, "supplier", 501, "expirydate", LocalDate.now().plusDays(days).toString());
    }

    /**
     * Reads supplier 501's lifecycle status id, which audit and expire change.
     */
    private static long supplierStatus() {
        return Host.find("srm_supplier", 501L).getLong("supplier_status_id");
    }

    @Test
    public void auditAdmitsTheSupplierForAWhileAndExpiryEndsIt() {
        assertTrue(run(TEMP, "submit", 841L).isSuccess());
        assertTrue(run(TEMP, "audit", 841L).isSuccess());
        // With the expiry 10 days ahead, audit stores remaindate 10.
        assertEquals(List.of("B", 10), List.of(Host.find(TEMP, 841L).getString("tempstatus"), Host.find(TEMP, 841L).getInt("remaindate")));
        assertEquals((long) SupplierLifeCycleConstant.SUPSTATUS_TEMP, supplierStatus());
        assertTrue(run(TEMP, "expire", 841L).isSuccess());
        assertEquals(List.of("C", 0), List.of(Host.find(TEMP, 841L).getString("tempstatus"), Host.find(TEMP, 841L).getInt("remaindate")));
        assertEquals((long) SupplierLifeCycleConstant.SUPSTATUS_POTENTIAL, supplierStatus());
        // Once 841 has expired, a new bill 842 for the same supplier can be submitted.
        Host.loadRecords(Map.of(TEMP, List.of(temp(842, 5))));
        assertTrue(run(TEMP, "submit", 842L).isSuccess());
    }

    @Test
    public void anExpiryOfTodayIsRefused() {
        // With 0 days, the expiry date equals today. Audit refuses it because the date must be
        // later than the bill's current date, and tempstatus stays "".
        Host.loadRecords(Map.of(TEMP, List.of(temp(841, 0))));
        OperationResult refused = run(TEMP, "audit", 841L);
        assertEquals("失效日期需要大于单据当前日期。", refused.getMessage());
        assertEquals("", Host.find(TEMP, 841L).getString("tempstatus"));
    }

    @Test
    public void submitIsRefusedForAFormalSupplierOrWhileATemporaryApprovalIsInForce() {
        // bd_supplier 551, named ACME, is reloaded at SUPSTATUS_NORMAL, so submitting 841 is
        // refused as unneeded for a formal supplier.
        Host.loadRecords(Map.of("bd_supplier", List.of(Map.of("id", 551, "name", "ACME", "supplier_status",
                SupplierLifeCycleConstant.SUPSTATUS_NORMAL))));
        assertEquals("正式供应商无需进行临时生效流程。", run(TEMP, "submit", 841L).getMessage());
        // 841 is audited without a submit; a second bill, 842, is then refused with a message
        // naming ACME's temporary bill in force.
        run(TEMP, "audit", 841L);
        Host.loadRecords(Map.of(TEMP, List.of(temp(842, 5))));
        OperationResult refused = run(TEMP, "submit", 842L);
        assertFalse(refused.isSuccess());
        assertEquals("供应商“ACME”存在已生效的临时生效单，无需提交。", refused.getMessage());
    }

    @Test
    public void twoTemporaryApprovalsInForceGiveOneRefusal() {
        // Two bills in force for the same supplier still give a single refusal message.
        Host.loadRecords(Map.of(TEMP, List.of(Map.of("id", 842, "supplier", 501, "tempstatus", "B"),
                Map.of("id", 843, "supplier", 501, "tempstatus", "B"))));
        assertEquals("供应商“ACME”存在已生效的临时生效单，无需提交。", run(TEMP, "submit", 841L).getMessage());
    }
}
