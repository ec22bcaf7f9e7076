/*
 * Runs the srm_categorychg operations submit, unsubmit and audit through OperationServiceHelper
 * and checks the stored bills, the srm_supcategory library rows and the CQ inbox in
 * PurchasingSystems. setUp calls Host.reset and PurchasingSystems.clear before seeding, so records
 * and inbox messages from one test never carry into the next. Bills 21 and 22 share org 100,
 * supplier 604 and a row for category 302, which the blocking and duplicate-entry tests depend on.
 * Bill 23 has that same row but a different initiator value.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;
import outside.PurchasingSystems;

public class SrmCategoryChgTest {
    /**
     * Entity key used by every run call and every Host.find lookup of a change bill.
     */
    private static final String CHG = "srm_categorychg";

    @Before
    public void setUp() {
        // Reset must come before loadRecords, otherwise the seed would be merged into whatever the
        // previous test left behind.
        Host.reset();
        PurchasingSystems.clear();
        // Bill 21 has two rows: one changes library row 44 (category 301) from status "1" to "0",
        // and one adds category 302 with status "1" and no library row. The audit test relies on
        // this pair.
        Host.loadRecords(Map.of(
                "pur_apiconfig", List.of(Map.of("id", 1, "number", "CQSCM")),
                "bd_materialgroup", List.of(Map.of("id", 301, "name", "Steel"), Map.of("id", 302, "name", "Copper")),
                "srm_supplier", List.of(Map.of("id", 604, "number", "S4", "status", "C")),
                "srm_supcategory", List.of(Map.of("id", 44, "supplier", 604, "org", 100, "category", 301, "auditstatus", "1",
                        "issourcelist", true)),
                CHG, List.of(bill(21, "CC-1", "0", Map.of("category", 301, "categorytype", "B", "categorystatus_old", "1",
                        "categorystatus", "0", "supcategory", 44), Map.of("category", 302, "categorytype", "B", "categorystatus", "1")),
                        bill(22, "CC-2", "0", Map.of("category", 302, "categorytype", "B", "categorystatus", "1")),
                        bill(23, "CC-3", "1", Map.of("category", 302, "categorytype", "B", "categorystatus", "1")))));
    }

    /**
     * Every bill gets org 100 and supplier 604, and the rows become entryentity in the order
     * passed. Map.of rejects null values and repeated keys, so each field given here must be
     * non-null.
     */
    private static Map<String, Object> bill(long id, String billno, String initiator, Object... rows) {
        return Map.of("id", id, "billno", billno, "org", 100, "supplier", 604, "initiator", initiator, "entryentity", List.of(rows));
    }

    /**
     * The ids travel as the Object[] primary-key array, and null is passed for the operate
     * options.
     */
    private static OperationResult run(String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, CHG, ids, null);
    }

    @Test
    public void auditWritesTheLibraryAndTellsTheSourceList() {
        // Submit moves auditstatus to "B" and audit moves it to "C". The library assertions that
        // follow only hold after the audit.
        assertTrue(run("submit", 21L).isSuccess());
        assertEquals("B", Host.find(CHG, 21L).getString("auditstatus"));
        assertTrue(run("audit", 21L).isSuccess());
        assertEquals("C", Host.find(CHG, 21L).getString("auditstatus"));
        // The modified row keeps id 44 and takes the new status "0". The added row is a new
        // record, so it is found by category 302 rather than by id.
        assertEquals("0", Host.find("srm_supcategory", 44L).getString("auditstatus"));
        assertEquals("1", QueryServiceHelper.queryOne("srm_supcategory", "auditstatus",
                new QFilter[] {new QFilter("category", "=", 302L)}).getString("auditstatus"));
        // Only the source-list row goes to CQ: a modification, with no source-list entry to disable.
        assertEquals(1, PurchasingSystems.inbox("CQ").size());
        // The first element of the queued message array holds the kind of change.
        assertEquals("update", PurchasingSystems.inbox("CQ").get(0)[0]);
    }

    @Test
    public void aPendingChangeBlocksTheSameCategory() {
        assertTrue(run("submit", 21L).isSuccess());
        // Bill 22 is refused because submitted bill 21 already holds a row for category 302, which
        // the message names as Copper.
        OperationResult refused = run("submit", 22L);
        assertEquals("已存在未处理（提交审批）品类[ Copper ]，请等待处理后（审批通过/审批驳回）或者撤销该单据后再申请变更。", refused.getMessage());
        // Unsubmitting returns bill 21 to "A", and that status frees category 302 for bill 22.
        assertTrue(run("unsubmit", 21L).isSuccess());
        assertEquals("A", Host.find(CHG, 21L).getString("auditstatus"));
        assertTrue(run("submit", 22L).isSuccess());
    }

    @Test
    public void auditRefusesTwoBillsWithTheSameEntry() {
        // Both bills go in one audit call. Their identical category-302 rows make the whole
        // operation report failure, with a message naming both bill numbers.
        OperationResult result = run("audit", 21L, 22L);
        assertFalse(result.isSuccess());
        assertEquals("单据CC-1和CC-2存在相同组织，相同供应商,相同类型,相同品类,相同物料的分录，请检查。", result.getMessage());
        // Bill 22 still ends up "C", while bill 21 keeps the empty auditstatus it was seeded with.
        assertEquals("C", Host.find(CHG, 22L).getString("auditstatus"));
        assertEquals("", Host.find(CHG, 21L).getString("auditstatus"));
    }

    @Test
    public void aSupplierInitiatedChangeIsNotWithdrawn() {
        assertTrue(run("submit", 23L).isSuccess());
        // Bill 23 has initiator "1". Unsubmit is refused for it, and the bill stays submitted at
        // "B".
        assertEquals("不允许撤销发起方为“供应商”的数据。", run("unsubmit", 23L).getMessage());
        assertEquals("B", Host.find(CHG, 23L).getString("auditstatus"));
    }
}
