/*
 * Checks the supplier quit bill. Submitting and auditing a whole quit by the supplier's creating
 * org disables its category rows in that org and in every org below it. It also disables the
 * supplier and its master data and sends one ERP record with the affected org numbers. setUp loads
 * an org tree 100 → 200 → 300 in view "02", turns on the EAS sync, and creates supplier 603 made
 * by org 200 with category rows in orgs 200 and 300. It also loads quit bills 51 (scope "1") and
 * 52 (scope "2", whose only entry has isquit false).
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;
import kd.bos.servicehelper.erp.ErpSyncServiceHelper;

public class SrmSupQuitTest {
    @Before
    public void setUp() {
        Host.reset();
        // Recorded ERP calls are cleared so that index 0 below is this test's call.
        ErpSyncServiceHelper.getRecords().clear();
        Host.loadRecords(Map.of(
                "bos_org_viewschema", List.of(Map.of("id", 2, "number", "02")),
                "bos_org", List.of(Map.of("id", 100, "number", "O100"), Map.of("id", 200, "number", "O200", "name", "East"), Map.of("id", 300, "number", "O300")),
                "bos_org_structure", List.of(Map.of("id", 1, "org", 100, "parent", 0, "level", 1, "view", 2),
                        Map.of("id", 2, "org", 200, "parent", 100, "level", 2, "view", 2), Map.of("id", 3, "org", 300, "parent", 200, "level", 3, "view", 2)),
                "pur_updateparamconfig", List.of(Map.of("id", 1, "paramkey", "isuseeas", "paramvalue", "Y")),
                "pur_apiconfig", List.of(Map.of("id", 1, "number", "EAS")),
                "bd_supplier", List.of(Map.of("id", 503, "number", "S001")),
                "srm_supplier", List.of(Map.of("id", 603, "number", "S3", "name", "Quit Co", "supplier", 503, "createorg", 200, "status", "C")),
                "srm_supcategory", List.of(Map.of("id", 41, "supplier", 603, "org", 200, "auditstatus", "1"),
                        Map.of("id", 42, "supplier", 603, "org", 300, "auditstatus", "1")),
                "srm_supquit", List.of(Map.of("id", 51, "billno", "QT-1", "supplier", 603, "org", 200, "scope", "1"),
                        Map.of("id", 52, "billno", "QT-2", "supplier", 603, "org", 200, "scope", "2",
                                "entryentity", List.of(Map.of("isquit", false, "quitorg", 300))))));
    }

    private static OperationResult run(String opKey, Object id) {
        return OperationServiceHelper.executeOperate(opKey, "srm_supquit", new Object[] {id}, null);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aWholeQuitOfTheCreatingOrgDisablesTheSupplier() {
        assertTrue(run("submit", 51L).isSuccess());
        assertTrue(run("audit", 51L).isSuccess());
        assertEquals("C", Host.find("srm_supquit", 51L).getString("auditstatus"));
        // Row 42 belongs to org 300, a child of org 200, so the quit by org 200 disables it as
        // well.
        assertEquals("0", Host.find("srm_supcategory", 41L).getString("auditstatus"));
        assertEquals("0", Host.find("srm_supcategory", 42L).getString("auditstatus"));
        // Org 200 created the supplier, so a whole quit by it disables both the supplier and its
        // bd_supplier master data.
        assertEquals("0", Host.find("srm_supplier", 603L).getString("enable"));
        assertEquals("0", Host.find("bd_supplier", 503L).getString("enable"));
        List<Map<String, Object>> sent = (List<Map<String, Object>>) ErpSyncServiceHelper.getRecords().get(0).get("suppliers");
        Map<String, Object> eas = sent.get(0);
        assertEquals("S001", eas.get("number"));
        // The record sent to ERP lists the numbers of the quitting org and its sub-org as a set,
        // with quit flag "0".
        assertEquals(Set.of("O200", "O300"), eas.get("org"));
        assertEquals("0", eas.get("quit"));

        // The same org cannot quit the supplier twice.
        Host.loadRecords(Map.of("srm_supquit", List.of(Map.of("id", 53, "supplier", 603, "org", 200, "scope", "1"))));
        // Bill 53 is a second whole quit by org 200. Audit refuses it and names the supplier and
        // the org's name "East".
        assertEquals("供应商(Quit Co)，采购组织(East)已经被整体退出，不允许再次审核。", run("audit", 53L).getMessage());
    }

    @Test
    public void aPartialQuitNeedsAQuitOrg() {
        // Bill 52's only entry has isquit false, so no valid quit org is given and submit is
        // refused.
        assertEquals("部分退出时，请录入有效退出组织 。", run("submit", 52L).getMessage());
        // The refused bill keeps audit status "A".
        assertEquals("A", Host.find("srm_supquit", 52L).getString("auditstatus"));
    }
}
