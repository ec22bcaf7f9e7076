/*
 * Pushes registrations to base-data suppliers and checks how each supplier's control strategy is
 * chosen. A registration whose creating org has a bd_ctrlstrategy row for bd_supplier takes that
 * row's strategy. Otherwise the supplier gets "5".
 */
package kd.scm.srm.opplugin.botp;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.standin.Host;

public class SrmSupplierRegPushBdSupplierOpTest {
    @Before
    public void setUp() {
        Host.reset();
        // 1001 has createorg 100, which matches the single strategy row, "2". 1002 has no
        // createorg at all.
        Host.loadRecords(Map.of("bos_org", List.of(Map.of("id", 100)), "bd_ctrlstrategy", List.of(Map.of("entity", "bd_supplier", "org", 100, "ctrlstrategy", "2")),
                "srm_supplierreg", List.of(Map.of("id", 1001, "name", "Acme", "createorg", 100), Map.of("id", 1002, "name", "Beta"))));
    }

    @Test
    public void theSupplierTakesTheCreatingOrgsControlStrategyElse5() {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("srm_supplierreg");
        args.setTargetEntityNumber("bd_supplier");
        // Both rows go in one push, and the assertions index the targets in this same order.
        args.setSelectedRows(List.of(new ListSelectedRow(1001L), new ListSelectedRow(1002L)));
        List<DynamicObject> suppliers = ConvertServiceHelper.push(args).getTargets();
        assertEquals("Acme", suppliers.get(0).getString("name"));
        assertEquals("2", suppliers.get(0).getString("ctrlstrategy"));
        // No strategy row can match 1002's missing creating org, so the push falls back to "5".
        assertEquals("5", suppliers.get(1).getString("ctrlstrategy"));
    }
}
