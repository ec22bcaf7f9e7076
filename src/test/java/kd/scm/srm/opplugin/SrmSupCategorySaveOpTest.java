/*
 * Checks that saving supplier category rows sends them to one outside purchasing system, as an
 * ordered run of add, update and disable messages; the system is picked by the number of the
 * pur_apiconfig record. setUp empties Host and the PurchasingSystems inboxes, then loads one
 * source list with a single entry 9001, a category, a supplier and three category rows, so every
 * test starts from the same data. Each test loads its own api config and then saves. The helper
 * sent reads one message from an inbox, asserts its action and returns its rows.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;
import outside.PurchasingSystems;

public class SrmSupCategorySaveOpTest {
    @Before
    public void setUp() {
        Host.reset();
        PurchasingSystems.clear();
        Host.loadRecords(Map.of(
                "pm_sourcelist", List.of(Map.of("id", 1, "entryentity", List.of(Map.of("id", 9001)))),
                "bd_materialgroup", List.of(Map.of("id", 301, "number", "C01")),
                "srm_supplier", List.of(Map.of("id", 604, "number", "S4")),
                "srm_supcategory", List.of(
                        Map.of("id", 44, "supplier", 604, "category", 301, "auditstatus", "1", "issourcelist", true),
                        Map.of("id", 45, "supplier", 604, "auditstatus", "0", "issourcelist", true, "sourcelistentryid", "9001"),
                        Map.of("id", 46, "supplier", 604, "auditstatus", "0", "issourcelist", true, "sourcelistentryid", "9002"))));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> sent(String system, int i, String action) {
        // Each inbox message is a two-slot array: the action name at index 0 and the list of row
        // maps at index 1.
        Object[] message = PurchasingSystems.inbox(system).get(i);
        assertEquals(action, message[0]);
        return (List<Map<String, Object>>) message[1];
    }

    @Test
    public void savedRowsGoToTheSourceListByStatus() {
        // The api config number CQSCM makes the save send its messages to the "CQ" inbox.
        Host.loadRecords(Map.of("pur_apiconfig", List.of(Map.of("id", 1, "number", "CQSCM"))));
        assertTrue(OperationServiceHelper.executeOperate("save", "srm_supcategory", new Object[] {44L, 45L, 46L}, null).isSuccess());
        // Three messages in order: add, update, disable.
        assertEquals(3, PurchasingSystems.inbox("CQ").size());
        // Row 44 is the only row with audit status "1" and a category, and it is the first row in
        // the add message.
        assertEquals(44L, sent("CQ", 0, "add").get(0).get("id"));
        assertEquals(2, sent("CQ", 1, "update").size());
        // A source-list entry that no longer exists is not disabled.
        List<Map<String, Object>> disabled = sent("CQ", 2, "disable");
        assertEquals(1, disabled.size());
        // Rows 45 and 46 both carry a source-list entry id, but only 9001 exists in pm_sourcelist,
        // so only row 45 is disabled.
        assertEquals("9001", disabled.get(0).get("sourcelistentryid"));
    }

    @Test
    public void withoutCqTheRowsGoToXk() {
        // With XKSCM and no CQ config, the messages go to the "XK" inbox instead.
        Host.loadRecords(Map.of("pur_apiconfig", List.of(Map.of("id", 1, "number", "XKSCM"))));
        assertTrue(OperationServiceHelper.executeOperate("save", "srm_supcategory", new Object[] {44L, 45L}, null).isSuccess());
        // The added row carries the number of category 301 ("C01") under the key materialsort.
        assertEquals("C01", sent("XK", 0, "add").get(0).get("materialsort"));
        // Of the two saved rows, only row 45 names a source-list entry, so the disable message
        // holds one row.
        assertEquals(1, sent("XK", 1, "disable").size());
    }
}
