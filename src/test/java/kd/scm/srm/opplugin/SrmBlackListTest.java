/*
 * Tests the blacklist bills. Auditing an enterprise blacklist disables its linked SRM supplier and
 * that supplier's bd_supplier, and blacklists the related companies and persons too. A release
 * bill, made once per blacklist, lifts the block when audited. Other cases: a refusal from EAS
 * undoes the audit, a related company number is required, and an ID number can be blacklisted only
 * once.
 */
package kd.scm.srm.opplugin;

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

public class SrmBlackListTest {
    private static final String BE = "srm_blackenterprise";

    @Before
    public void setUp() {
        Host.reset();
        // Blacklist 1 links srm_supplier 601, which in turn links bd_supplier 501. The blacklist
        // has one related company row and one related person row.
        Host.loadRecords(Map.of(
                "bd_supplier", List.of(Map.of("id", 501, "number", "B1", "name", "Bad Co")),
                "srm_supplier", List.of(Map.of("id", 601, "number", "S1", "name", "Bad Co", "supplier", 501)),
                BE, List.of(Map.of("id", 1, "number", "91BAD", "name", "Bad Co", "blacktype", "1", "supplier", 601,
                        "entryentity_e", List.of(Map.of("enumber", "91SUB", "ename", "Sub Co")),
                        "entryentity_p", List.of(Map.of("pnumber", "110101199001011234", "pname", "Zhang"))))));
    }

    private static OperationResult run(String entity, String opKey, Object id) {
        return OperationServiceHelper.executeOperate(opKey, entity, new Object[] {id}, null);
    }

    @Test
    public void blacklistingDisablesTheSupplierAndAReleaseBillLiftsIt() {
        // Submit sets "B" and audit sets "C". Audit then sets enable "0" on both the SRM supplier
        // and the linked bd_supplier.
        assertTrue(run(BE, "submit", 1L).isSuccess());
        assertEquals("B", Host.find(BE, 1L).getString("auditstatus"));
        assertTrue(run(BE, "audit", 1L).isSuccess());
        assertEquals("C", Host.find(BE, 1L).getString("auditstatus"));
        assertEquals("0", Host.find("srm_supplier", 601L).getString("enable"));
        assertEquals("0", Host.find("bd_supplier", 501L).getString("enable"));
        // The related company and person are blacklisted and audited too.
        DynamicObject sub = QueryServiceHelper.queryOne(BE, "name,auditstatus", new QFilter[] {new QFilter("sourceid", "=", 1L)});
        // The related company becomes its own blacklist bill, found through sourceid 1, and is
        // audited along with it. The related person becomes an audited srm_blackperson record
        // found by its ID number.
        assertEquals("Sub Co", sub.getString("name"));
        assertEquals("C", sub.getString("auditstatus"));
        assertEquals("C", QueryServiceHelper.queryOne("srm_blackperson", "auditstatus",
                new QFilter[] {new QFilter("number", "=", "110101199001011234")}).getString("auditstatus"));

        assertTrue(run(BE, "release", 1L).isSuccess());
        // The release bill is found by sourceblackbillid, which holds the source id as the string
        // "1".
        DynamicObject release = QueryServiceHelper.queryOne(BE, "id", new QFilter[] {new QFilter("sourceblackbillid", "=", "1")});
        // A second release of the same blacklist is refused because a release bill already exists.
        OperationResult again = run(BE, "release", 1L);
        assertFalse(again.isSuccess());
        assertEquals("当前黑名单已生成对应的解除单，无法再次生成。", again.getMessage());

        OperationResult submitted = run(BE, "submit", release.getLong("id"));
        // The operation message is passed as the assert message, so a failed submit shows its
        // reason.
        assertTrue(submitted.getMessage(), submitted.isSuccess());
        assertTrue(run(BE, "audit", release.getLong("id")).isSuccess());
        // Auditing the release sets both the release bill and the original blacklist to "E".
        assertEquals("E", Host.find(BE, 1L).getString("auditstatus"));
        assertEquals("E", Host.find(BE, release.getLong("id")).getString("auditstatus"));
    }

    @Test
    public void anEasRefusalUndoesTheBlacklisting() {
        // The "isuseeas" parameter "Y" plus an EAS API config make the audit call EAS, which
        // rejects supplier B1, the bd_supplier number.
        Host.loadRecords(Map.of("pur_updateparamconfig", List.of(Map.of("id", 1, "paramkey", "isuseeas", "paramvalue", "Y")),
                "pur_apiconfig", List.of(Map.of("id", 1, "number", "EAS"))));
        assertTrue(run(BE, "submit", 1L).isSuccess());
        assertEquals("审核处理失败，错误原因：Supplier B1 is unknown to EAS", run(BE, "audit", 1L).getMessage());
        // After the refusal the audit is undone. The bill stays at "B", no related company bill or
        // person is created, and supplier 601 keeps enable "1".
        assertEquals("B", Host.find(BE, 1L).getString("auditstatus"));
        assertEquals(1, Host.all(BE).size());
        assertTrue(Host.all("srm_blackperson").isEmpty());
        assertEquals("1", Host.find("srm_supplier", 601L).getString("enable"));
    }

    @Test
    public void submitNeedsTheRelatedCompanyNumber() {
        DynamicObject bill = Host.find(BE, 1L);
        // The company number is blanked and stored, so the submit that follows loads the edited
        // bill.
        bill.getDynamicObjectCollection("entryentity_e").get(0).set("enumber", "");
        Host.store(bill);
        OperationResult refused = run(BE, "submit", 1L);
        assertEquals("请按要求填写：\"统一信用代码\"。", refused.getMessage());
        assertEquals("", Host.find(BE, 1L).getString("auditstatus"));
    }

    @Test
    public void aPersonIsBlacklistedOnceOnly() {
        // Records 2 and 3 carry the same ID number. Once 2 is audited, submitting 3 is refused
        // with a message that names the number.
        Host.loadRecords(Map.of("srm_blackperson", List.of(Map.of("id", 2, "number", "11010519491231002X", "name", "张三"),
                Map.of("id", 3, "number", "11010519491231002X", "name", "张三"))));
        assertTrue(run("srm_blackperson", "submit", 2L).isSuccess());
        assertTrue(run("srm_blackperson", "audit", 2L).isSuccess());
        assertEquals("C", Host.find("srm_blackperson", 2L).getString("auditstatus"));
        OperationResult refused = run("srm_blackperson", "submit", 3L);
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("身份证号码“11010519491231002X”已被拉黑。"));
    }
}
