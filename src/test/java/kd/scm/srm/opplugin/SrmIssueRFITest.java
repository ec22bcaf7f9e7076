/*
 * Covers the RFI bill from its creation by an audited certification application through save,
 * submit, audit and unaudit, along with the checks on save and submit. setUp resets the store and
 * empties the message outbox. It then loads an org, three RFI content rows, two applications that
 * differ only in whether a member is leader, and RFI 81 with no application. Auditing application
 * 85 creates an RFI linked through certifiapply. Auditing that RFI registers the supplier in
 * adm_supplierreg and mails the contact, and unaudit sets haveconfirm back to N.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.message.MessageCenterServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

public class SrmIssueRFITest {
    private static final String RFI = "srm_issuerfi";

    @Before
    public void setUp() {
        Host.reset();
        MessageCenterServiceHelper.getOutbox().clear();
        Host.loadRecords(Map.of(
                "bos_org", List.of(Map.of("id", 100, "name", "Group")),
                "pbd_rficontent", List.of(Map.of("id", 901, "seqnumber", "2", "status", "C"), Map.of("id", 902, "seqnumber", "10", "status", "C"),
                        Map.of("id", 903, "seqnumber", "1", "status", "C", "enable", "0")),
                "srm_certificationapply", List.of(Map.of("id", 85, "org", 100, "memberentity", List.of(Map.of("isleader", true))),
                        Map.of("id", 86, "org", 100, "memberentity", List.of(Map.of("isleader", false)))),
                RFI, List.of(Map.of("id", 81, "suppliername", "NoApply"))));
    }

    /**
     * Acts on one stored id. The save of the edited RFI passes the DynamicObject itself instead.
     */
    private static OperationResult run(String entity, String opKey, Object id) {
        return OperationServiceHelper.executeOperate(opKey, entity, new Object[] {id}, null);
    }

    @Test
    public void anAuditedApplicationIssuesAnRfiThatInvitesTheSupplier() {
        // Application 86 has no member marked leader, so submit is refused.
        assertEquals("需设置一位组长。", run("srm_certificationapply", "submit", 86L).getMessage());
        assertTrue(run("srm_certificationapply", "submit", 85L).isSuccess());
        assertTrue(run("srm_certificationapply", "audit", 85L).isSuccess());
        DynamicObject rfi = Host.find(RFI, QueryServiceHelper.queryOne(RFI, "id", new QFilter[] {new QFilter("certifiapply", "=", 85L)}).getLong("id"));
        DynamicObjectCollection rows = rfi.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        // The order 901 then 902 matches numeric seqnumber order (2 before 10), not string order,
        // where "10" sorts first.
        assertEquals(901L, rows.get(0).getLong("rficontent_id"));
        assertEquals(902L, rows.get(1).getLong("rficontent_id"));

        // Submit needs at least one content row marked required. startsWith allows further
        // messages after this one.
        assertTrue(run(RFI, "submit", rfi.getPkValue()).getMessage().startsWith("至少勾选一个RFI配置。"));
        // These edits go on the loaded object and reach the store only through the save below.
        rows.get(0).set("required", true);
        rfi.set("suppliername", "NewCo");
        rfi.set("linkman", "Li Lei");
        rfi.set("email", "li@newco.test");
        rfi.set("phone", "13800000009");
        assertTrue(OperationServiceHelper.executeOperate("save", RFI, new Object[] {rfi}, null).isSuccess());
        assertTrue(run(RFI, "submit", rfi.getPkValue()).isSuccess());
        assertTrue(run(RFI, "audit", rfi.getPkValue()).isSuccess());
        // The mail validity must lie more than six days ahead, that is, 6 × 86400000 ms past the
        // current time.
        assertTrue(Host.find(RFI, rfi.getPkValue()).getDate("mailvalidity").after(new Date(System.currentTimeMillis() + 6 * 86400000L)));
        DynamicObject reg = QueryServiceHelper.queryOne("adm_supplierreg", "id,phone", new QFilter[] {new QFilter("name", "=", "NewCo")});
        assertEquals("13800000009", reg.getString("phone"));
        Map<String, Object> mail = MessageCenterServiceHelper.getOutbox().get(0);
        assertEquals(List.of("li@newco.test"), mail.get("receivers"));
        // The mail body contains the id of the newly created registration.
        assertTrue(mail.get("content").toString().contains(reg.getString("id")));

        assertTrue(run(RFI, "unaudit", rfi.getPkValue()).isSuccess());
        assertEquals("N", Host.find(RFI, rfi.getPkValue()).getString("haveconfirm"));
    }

    @Test
    public void storedUsersWithoutAnEmailOrAPhoneAreStillReported() {
        // HashMap is used because Map.of rejects null values, and these users need an explicit
        // null email or phone.
        Map<String, Object> byPhone = new HashMap<>(Map.of("id", 611, "name", "Han", "phone", "13800000009"));
        byPhone.put("email", null);
        Map<String, Object> byEmail = new HashMap<>(Map.of("id", 612, "name", "Mei", "email", "li@newco.test"));
        byEmail.put("phone", null);
        Host.loadRecords(Map.of("bos_user", List.of(byPhone, byEmail),
                RFI, List.of(Map.of("id", 82, "suppliername", "NewCo", "email", "li@newco.test", "phone", "13800000009"))));
        // The RFI's phone and email each match a stored user. So submit reports both users, each
        // with the matching value and the user's name.
        String message = run(RFI, "submit", 82L).getMessage();
        assertTrue(message, message.contains("“13800000009”的数据“Han”") && message.contains("“li@newco.test”的数据“Mei”"));
    }

    @Test
    public void anRfiIsSavedOnlyWithItsApplication() {
        // RFI 81 has no certifiapply, so save refuses it as an invalid field.
        OperationResult refused = run(RFI, "save", 81L);
        assertFalse(refused.isSuccess());
        assertEquals("“供应商认证申请”字段无效。", refused.getMessage());
    }
}
