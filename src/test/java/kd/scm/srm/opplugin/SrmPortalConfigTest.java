/*
 * Tests save and enable on the supplier portal config (srm_compconfig) and its components
 * (srm_portal_compconfig). setUp resets the store, sets the request user to 1, and loads portal 1
 * with components 11 and 12. Saving the portal needs a perm_userperm row for that user. Components
 * are trimmed on save, and only one may be enabled at a time.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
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

public class SrmPortalConfigTest {
    private static final String COMP = "srm_portal_compconfig";

    @Before
    public void setUp() {
        Host.reset();
        // User 1 matches the user in the perm_userperm row loaded in the first test.
        RequestContext.get().setUserId(1L);
        Host.loadRecords(Map.of(
                "srm_compconfig", List.of(Map.of("id", 1, "number", "P1", "enable", "1")),
                COMP, List.of(Map.of("id", 11, "name", "  Banner ", "pluginname", "  kd.x.Banner  "), Map.of("id", 12, "name", "News"))));
    }

    private static OperationResult run(String entity, String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, entity, ids, null);
    }

    @Test
    public void onlyAUserWithTheModifyRightSavesThePortal() {
        assertEquals("无供应商门户配置“修改”权限。", run("srm_compconfig", "save", 1L).getMessage());
        // Granting user 1 a permission row for srm_compconfig in org 100 lets the same save pass.
        Host.loadRecords(Map.of("perm_userperm", List.of(Map.of("id", 1, "user", 1, "org", 100, "entity", "srm_compconfig",
                "permitem", "4715a0df000000ac"))));
        assertTrue(run("srm_compconfig", "save", 1L).isSuccess());
    }

    @Test
    public void componentsAreSavedTrimmedAndEnabledOneAtATime() {
        assertTrue(run(COMP, "save", 11L).isSuccess());
        DynamicObject saved = Host.find(COMP, 11L);
        assertEquals("Banner", saved.getString("name"));
        assertEquals("kd.x.Banner", saved.getString("pluginname"));

        // Enabling two components in one call is refused.
        assertEquals("只能启用一条数据。", run(COMP, "enable", 11L, 12L).getMessage());
        assertTrue(run(COMP, "enable", 11L).isSuccess());
        assertEquals("1", Host.find(COMP, 11L).getString("enable"));
        // Once 11 is enabled, enabling 12 is refused and 12 keeps enable 0.
        assertEquals("存在启用的门户配置，请先禁用其它启用的门户配置。", run(COMP, "enable", 12L).getMessage());
        assertEquals("0", Host.find(COMP, 12L).getString("enable"));
    }
}
