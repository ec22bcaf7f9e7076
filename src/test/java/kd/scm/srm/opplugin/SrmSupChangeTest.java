/*
 * Walks a supplier change bill through its life and checks how approval writes the change back. A
 * "supchange" operation on srm_supplier turns an edited supplier into a change bill whose entries
 * list the changed fields, and leaves the stored supplier as it was. The bill then moves through
 * submit, agree or unagree by its cfmstatus. Agree copies the entries to the srm_supplier record,
 * its bd_supplier master data and the business partner. Agreeing several bills in one call keeps
 * each bill's rows on its own supplier and replaces attachments as srm_supchgconfig maps them. A
 * failing ERP sync makes the whole agree fail. setUp resets Host, sets user 1 and loads one
 * supplier chain (701 → 502 → 602) plus bills 31 and 32.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

public class SrmSupChangeTest {
    private static final String CHG = "srm_supchange";

    @Before
    public void setUp() {
        Host.reset();
        // User 1 is the one recorded as the confirmer in cfm_id once a bill is agreed.
        RequestContext.get().setUserId(1L);
        // Bill 31 has one entry that changes "name"; bill 32 has no entries and is used for the
        // empty-bill refusal.
        Host.loadRecords(Map.of(
                "bd_bizpartner", List.of(Map.of("id", 701, "name", "Old Co")),
                "bd_supplier", List.of(Map.of("id", 502, "number", "B2", "name", "Old Co", "status", "C", "bizpartner", 701,
                        "entry_bank", List.of(Map.of("bankaccount", "111", "isdefault_bank", true)))),
                "srm_supplier", List.of(Map.of("id", 602, "number", "S2", "name", "Old Co", "supplier", 502, "bizpartner", 701,
                        "societycreditcode", "91310000MA1K000001", "linkman", "Li", "phone", "13800000001", "email", "li@old.test",
                        "entry_bank", List.of(Map.of("id", 6021, "account", "111", "isdefault", true)))),
                CHG, List.of(Map.of("id", 31, "billno", "CH-1", "supplier", 602, "origin", "1",
                        "entryentity", List.of(Map.of("fieldname", "name", "entryname", "", "srcentryid", "", "infotype", "S"))),
                        Map.of("id", 32, "billno", "CH-2", "supplier", 602))));
    }

    /**
     * Runs one operation on a single change bill; option carries the opinion for agree and
     * unagree.
     */
    private static OperationResult run(String opKey, Object id, OperateOption option) {
        return OperationServiceHelper.executeOperate(opKey, CHG, new Object[] {id}, option);
    }

    @Test
    public void anAgreedChangeReachesTheSupplierAndItsMasterData() {
        // The loaded supplier is edited in memory and passed as an object, so the operation works
        // on unsaved values.
        DynamicObject edited = Host.find("srm_supplier", 602L);
        edited.set("name", "New Co");
        DynamicObjectCollection banks = edited.getDynamicObjectCollection("entry_bank");
        banks.get(0).set("account", "222");
        // One existing bank row is edited and one new row is added. Together with the name change
        // this gives the three entries checked below.
        banks.addNew().set("account", "333");
        assertTrue(OperationServiceHelper.executeOperate("supchange", "srm_supplier", new Object[] {edited}, null).isSuccess());
        // The stored supplier still has the old name: supchange only records the change on a bill.
        assertEquals("Old Co", Host.find("srm_supplier", 602L).getString("name"));
        // The new bill is found by origin "2", which tells it apart from bill 31 (origin "1").
        long changeId = QueryServiceHelper.queryOne(CHG, "id", new QFilter[] {new QFilter("origin", "=", "2")}).getLong("id");
        assertEquals(3, Host.find(CHG, changeId).getDynamicObjectCollection("entryentity").size());

        assertTrue(run("submit", changeId, null).isSuccess());
        // Submit sets cfmstatus "A"; agree sets "B" and unagree sets "C".
        assertEquals("A", Host.find(CHG, changeId).getString("cfmstatus"));
        OperateOption option = OperateOption.create();
        // The operation variable "opinion" is stored on the bill as cfmopinion.
        option.setVariableValue("opinion", "ok");
        assertTrue(run("agree", changeId, option).isSuccess());

        DynamicObject change = Host.find(CHG, changeId);
        assertEquals("B", change.getString("cfmstatus"));
        assertEquals("ok", change.getString("cfmopinion"));
        assertEquals(1L, change.getLong("cfm_id"));
        DynamicObject supplier = Host.find("srm_supplier", 602L);
        assertEquals("New Co", supplier.getString("name"));
        // Bank rows keep their order: the edited row stays first and the new one is appended.
        assertEquals("222", supplier.getDynamicObjectCollection("entry_bank").get(0).getString("account"));
        assertEquals("333", supplier.getDynamicObjectCollection("entry_bank").get(1).getString("account"));
        DynamicObject bd = Host.find("bd_supplier", 502L);
        assertEquals("New Co", bd.getString("name"));
        // Agree changes the master data's fields but leaves its status "C" as it was.
        assertEquals("C", bd.getString("status"));
        DynamicObjectCollection bdBanks = bd.getDynamicObjectCollection("entry_bank");
        // The srm_supplier field account is written to the master data's field bankaccount, one
        // row per bank row.
        assertEquals(2, bdBanks.size());
        assertEquals("222", bdBanks.get(0).getString("bankaccount"));
        assertEquals("333", bdBanks.get(1).getString("bankaccount"));
        // The business partner behind both supplier records is renamed as well.
        assertEquals("New Co", Host.find("bd_bizpartner", 701L).getString("name"));
    }

    @Test
    public void anUnchangedSupplierGivesNoChangeBill() {
        // The supplier is passed by id only, so nothing differs from the stored record. The
        // operation refuses with a "no change" message.
        OperationResult result = OperationServiceHelper.executeOperate("supchange", "srm_supplier", new Object[] {602L}, null);
        assertEquals("供应商信息没有变化，无需变更。", result.getMessage());
        // No bill is created: only bills 31 and 32 from setUp remain.
        assertEquals(2, Host.all(CHG).size());
    }

    @Test
    public void submitWithdrawAndNotAgree() {
        // Bill 32 has no entries, so submit refuses it with a message that the entries or the
        // changed attachments cannot be empty.
        assertEquals("变更单的分录不能为空或变更后的附件内容不能为空。", run("submit", 32L, null).getMessage());
        assertTrue(run("submit", 31L, null).isSuccess());
        // A change the supplier started is not withdrawn by the buyer.
        assertFalse(run("unsubmit", 31L, null).isSuccess());
        OperateOption option = OperateOption.create();
        option.setVariableValue("opinion", "incomplete");
        // Unagree needs no prior failure; it records the opinion and cfmstatus "C".
        assertTrue(run("unagree", 31L, option).isSuccess());
        DynamicObject change = Host.find(CHG, 31L);
        assertEquals("C", change.getString("cfmstatus"));
        assertEquals("incomplete", change.getString("cfmopinion"));
        // A refused change does not touch the supplier.
        assertEquals("Old Co", Host.find("srm_supplier", 602L).getString("name"));
    }

    @Test
    public void agreeingTwoBillsAddsEachRowToItsOwnSupplierAndTakesTheNewAttachments() {
        // Supplier 603 starts with no bank rows. The config row maps the bill's attachment panel
        // attachmentpanel1 to the supplier's attachmentpanel. old.pdf sits on supplier 602 and
        // new.pdf on bill 33.
        Host.loadRecords(Map.of(
                "bd_bizpartner", List.of(Map.of("id", 702, "name", "Two Co")),
                "bd_supplier", List.of(Map.of("id", 503, "number", "B3", "name", "Two Co", "status", "C", "bizpartner", 702)),
                "srm_supplier", List.of(Map.of("id", 603, "number", "S3", "name", "Two Co", "supplier", 503)),
                "srm_supchgconfig", List.of(Map.of("id", 1, "chgfield", "attachmentpanel1", "supfield", "attachmentpanel",
                        "isattach", true, "iseffect", true)),
                "bos_attachment", List.of(
                        Map.of("id", 1, "name", "old.pdf", "entitynum", "srm_supplier", "billpkid", "602", "attachkey", "attachmentpanel"),
                        Map.of("id", 2, "name", "new.pdf", "entitynum", CHG, "billpkid", "33", "attachkey", "attachmentpanel1")),
                CHG, List.of(newBankRow(33, 602, "333"), newBankRow(34, 603, "555"))));
        // Both bills are agreed in one call, each for a different supplier.
        assertTrue(OperationServiceHelper.executeOperate("agree", CHG, new Object[] {33L, 34L}, null).isSuccess());
        // Bill 33's new row comes after supplier 602's existing bank row 6021, so it is at index
        // 1.
        assertEquals("333", Host.find("srm_supplier", 602L).getDynamicObjectCollection("entry_bank").get(1).getString("account"));
        DynamicObjectCollection banks = Host.find("srm_supplier", 603L).getDynamicObjectCollection("entry_bank");
        // Supplier 603 gets only bill 34's row; bill 33's row does not leak onto it.
        assertEquals(1, banks.size());
        assertEquals("555", banks.get(0).getString("account"));
        DynamicObjectCollection files = QueryServiceHelper.query("bos_attachment", "name", new QFilter[] {
                new QFilter("entitynum", "=", "srm_supplier").and("billpkid", "=", "602").and("attachkey", "=", "attachmentpanel")});
        // After agree, supplier 602's panel holds only new.pdf: the bill's attachments replace the
        // old ones rather than being added to them.
        assertEquals(1, files.size());
        assertEquals("new.pdf", files.get(0).getString("name"));
    }

    /**
     * Builds a change bill with one entry that sets account on entry_bank to the given value, with
     * srcbillentryid 0. The tests above treat this as adding a bank row.
     */
    private static Map<String, Object> newBankRow(long id, long supplier, String account) {
        return Map.of("id", id, "supplier", supplier, "entryentity", List.of(Map.of("fieldname", "account",
                "entryname", "entry_bank", "srcentryid", "2", "srcbillentryid", 0, "infotype", "S", "newvalue", account)));
    }

    @Test
    public void aFailedErpSyncFailsTheAgree() {
        // The isuseeas parameter "Y" and the EASSCM api config turn on the ERP sync. Supplier 604
        // has an empty number, which the sync rejects.
        Host.loadRecords(Map.of(
                "pur_updateparamconfig", List.of(Map.of("id", 1, "paramkey", "isuseeas", "paramvalue", "Y")),
                "pur_apiconfig", List.of(Map.of("id", 1, "number", "EASSCM")),
                "srm_supplier", List.of(Map.of("id", 604, "number", "", "name", "Old Co", "supplier", 502, "auditstatus", "Z")),
                CHG, List.of(newBankRow(35, 604, "333"))));
        OperationResult result = run("agree", 35L, null);
        assertFalse(result.isSuccess());
        // The sync error is wrapped in the change-bill approval error text, and the agree reports
        // failure.
        assertEquals("变更单审批错误：Supplier Old Co has no number。", result.getMessage());
    }
}
