/*
 * Tests the score report operations: direct approve, direct reject, confirm review and reject
 * review. Each runs on srm_scorerpt through OperationServiceHelper, with an optional
 * OperateOption. Report 50 has scheme 20, whose synsupgrade is set, and audit grade 91; report 51
 * has neither. Both reports sit on plan 40 of group plan 80 for supplier 30. Approval writes the
 * grade into the supplier's entry_grade and sets cansumcalculate on the group plan; confirming a
 * review sends a message to the supplier.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.message.MessageCenterServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

/** E09 score report: direct approve / reject (grade sync, group plan write-back), review confirm / reject with notice. */
public class SrmScoreRptOpTest {
    @Before
    public void setUp() {
        Host.reset();
        Host.loadRecords(Map.of(
                "bos_org", List.of(Map.of("id", 100, "number", "O1", "name", "Org A")),
                "bos_user", List.of(Map.of("id", 8, "number", "sup-admin")),
                "bd_bizpartner", List.of(Map.of("id", 35, "number", "P1")),
                "pur_supuser", List.of(Map.of("id", 36, "user", 8, "bizpartner", 35, "isadmin", true)),
                "bd_supplier", List.of(Map.of("id", 30, "number", "V1", "bizpartner", 35)),
                "srm_scheme", List.of(Map.of("id", 20, "number", "S1", "synsupgrade", true)),
                "srm_evagrade", List.of(Map.of("id", 91, "number", "A")),
                "srm_groupevaplan", List.of(Map.of("id", 80, "billno", "GP1")),
                "srm_evaplan", List.of(Map.of("id", 40, "groupevaplanno", 80, "bizstatus", "C")),
                "srm_scorerpt", List.of(
                        Map.of("id", 50, "billno", "R1", "org", 100, "taskbillid", 40, "supplier", 30, "scheme", 20, "auditgrade", 91, "bizstatus", "D"),
                        Map.of("id", 51, "billno", "R2", "org", 100, "taskbillid", 40, "supplier", 30, "bizstatus", "D"))));
    }

    /**
     * run takes a possibly null option and any number of report ids, run as one batch.
     */
    private static OperationResult run(String opKey, OperateOption option, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, "srm_scorerpt", ids, option);
    }

    private static String report(long id, String field) {
        return Host.find("srm_scorerpt", id).getString(field);
    }

    @Test
    public void directApprovalApprovesSyncsTheGradeAndFreesTheGroupSum() {
        OperateOption option = OperateOption.create();
        // The cfmOption variable carries the approver's suggestion, which ends up in each report's
        // suggestion field, as report 51 shows.
        option.setVariableValue("cfmOption", "Fine");
        assertTrue(run("directapprove_exec", option, 50L, 51L).isSuccess());
        assertEquals("G", report(50, "bizstatus"));
        assertEquals("Fine", report(51, "suggestion"));
        // Report 50 brings scheme 20 with synsupgrade, so supplier 30's first entry_grade row
        // receives grade 91.
        assertEquals(91L, Host.find("bd_supplier", 30L).getDynamicObjectCollection("entry_grade").get(0).getLong("evagrade"));
        assertTrue(Host.find("srm_groupevaplan", 80L).getBoolean("cansumcalculate"));
    }

    @Test
    public void directRejectionSyncsNothing() {
        // Report 52 has the same scheme and grade as report 50, so the rejection alone is what
        // keeps entry_grade empty and cansumcalculate false.
        Host.loadRecords(Map.of("srm_scorerpt", List.of(Map.of("id", 52, "taskbillid", 40, "supplier", 30, "scheme", 20, "auditgrade", 91))));
        assertTrue(run("directreject_exec", null, 52L).isSuccess());
        assertEquals("H", report(52, "bizstatus"));
        assertTrue(Host.find("bd_supplier", 30L).getDynamicObjectCollection("entry_grade").isEmpty());
        assertFalse(Host.find("srm_groupevaplan", 80L).getBoolean("cansumcalculate"));
    }

    @Test
    public void reviewConfirmationNotifiesTheSupplier() {
        assertTrue(run("confirmreview", null, 50L).isSuccess());
        // Confirm writes a fixed suggestion and sends one message. The message contains the org
        // name and the report status after the first review.
        assertEquals("同意", report(50, "suggestion"));
        assertEquals("Org A 有新发布的评估报告，报告状态为“初审通过”，请您查阅。", MessageCenterServiceHelper.getOutbox().get(0).get("content"));
        assertTrue(run("rejectreview", null, 51L).isSuccess());
        assertEquals("驳回", report(51, "suggestion"));
        // Reject review writes its own fixed suggestion but sends no message, so the outbox still
        // holds only one.
        assertEquals(1, MessageCenterServiceHelper.getOutbox().size());
    }
}
