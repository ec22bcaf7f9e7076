/*
 * Walks a complaint through srm_complaintmanage (accept, hand over, take back, audit) and
 * srm_complainthandle (submit, audit, unaudit), where both entities use the same primary key.
 * After each step, statuses reads five status fields of the complaint as one string. Bill 61 takes
 * the full path, bill 62 is refused, and bill 63 with precomments "B" is closed directly by audit.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

public class SrmComplaintTest {
    private static final String CM = "srm_complaintmanage";
    private static final String CH = "srm_complainthandle";

    @Before
    public void setUp() {
        Host.reset();
        // User 1 becomes the dealuser_id written when the handle bill is submitted.
        RequestContext.get().setUserId(1L);
        // The attachment is bound to bill 61 under backattachmentpanel. It disappears when the
        // complaint is handed over, together with the old dealback text.
        Host.loadRecords(Map.of(
                "bos_user", List.of(Map.of("id", 1, "number", "u1")),
                "bos_attachment", List.of(Map.of("id", 1, "uid", "f1", "entitynum", CM, "billpkid", "61", "attachkey", "backattachmentpanel")),
                CM, List.of(Map.of("id", 61, "billno", "CP-1", "status", "B", "dealback", "old"),
                        Map.of("id", 62, "billno", "CP-2", "status", "A"),
                        Map.of("id", 63, "billno", "CP-3", "status", "B", "precomments", "B"))));
    }

    private static OperationResult run(String entity, String opKey, Object id) {
        return OperationServiceHelper.executeOperate(opKey, entity, new Object[] {id}, null);
    }

    /**
     * The five fields are joined in a fixed order. A field that getString returns as null is
     * rendered as the text "null" by the concatenation, as in "AAAnullnull".
     */
    private static String statuses(long id) {
        DynamicObject c = Host.find(CM, id);
        return c.getString("complaintstatus") + c.getString("managecomplaintstatus") + c.getString("billstatus")
                + c.getString("handlecomplaintstatus") + c.getString("handlestatus");
    }

    @Test
    public void aComplaintIsAcceptedHandedOverHandledAndReopened() {
        assertTrue(run(CM, "submit", 61L).isSuccess());
        // After submit only three letters show, so both handle fields are empty strings at this
        // point.
        assertEquals("BBB", statuses(61L));
        // Taking back a complaint that was never handed over is refused.
        assertEquals("只有单据状态为已指派，业务状态为处理中的投诉支持撤销下达。", run(CM, "unpushhandle", 61L).getMessage());
        assertTrue(run(CM, "pushhandle", 61L).isSuccess());
        assertEquals("BBDAA", statuses(61L));
        assertNull(Host.find(CM, 61L).getString("dealback"));
        assertTrue(Host.all("bos_attachment").isEmpty());
        assertTrue(run(CM, "unpushhandle", 61L).isSuccess());
        // Unpushhandle resets the first three fields to "A" and leaves both handle fields null,
        // which is different from the empty strings seen after submit.
        assertEquals("AAAnullnull", statuses(61L));
        assertTrue(run(CM, "pushhandle", 61L).isSuccess());

        assertTrue(run(CH, "submit", 61L).isSuccess());
        assertEquals(1L, Host.find(CH, 61L).getLong("dealuser_id"));
        assertEquals("BBDBB", statuses(61L));
        assertTrue(run(CH, "audit", 61L).isSuccess());
        // Auditing the handle bill moves the complaint to "CDDCC", and unaudit returns it to the
        // pre-audit "BBDAA". The manage bill status remains "C" throughout.
        assertEquals("CDDCC", statuses(61L));
        assertTrue(run(CH, "unaudit", 61L).isSuccess());
        assertEquals("BBDAA", statuses(61L));
        assertEquals("C", Host.find(CM, 61L).getString("managebillstatus"));
    }

    @Test
    public void aWithdrawnComplaintIsNotAccepted() {
        // Bill 62 starts at status "A". Both submit and pushhandle refuse it with the same "may
        // have been withdrawn" message, and complaintstatus stays empty.
        assertEquals("投诉可能已被撤回，请在列表中刷新数据后重试。", run(CM, "submit", 62L).getMessage());
        assertEquals("投诉可能已被撤回，请在列表中刷新数据后重试。", run(CM, "pushhandle", 62L).getMessage());
        assertEquals("", Host.find(CM, 62L).getString("complaintstatus"));
    }

    @Test
    public void aComplaintClosedWithoutHandlingIsExecuted() {
        // Bill 63 is closed by audit without any handle bill. Unaudit returns it to "AAA".
        assertTrue(run(CM, "audit", 63L).isSuccess());
        assertEquals("CDC", statuses(63L));
        assertTrue(run(CM, "unaudit", 63L).isSuccess());
        assertEquals("AAA", statuses(63L));
    }
}
