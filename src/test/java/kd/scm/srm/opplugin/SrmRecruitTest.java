/*
 * Drives a recruit notice through save, submit, audit and unaudit, and checks the save-time
 * validation of the phone and the dates. Notice 96 has a landline number and a closing date nine
 * days after its bill date. Notice 97 has the phone "12ab" and a closing date equal to its bill
 * date. Unaudit succeeds until an srm_supplier record carries the notice's bill number in
 * recruitno.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

public class SrmRecruitTest {
    @Before
    public void setUp() {
        Host.reset();
        Host.loadRecords(Map.of("srm_recruit", List.of(
                Map.of("id", 96, "billno", "RC-1", "phone", "0571-88886666", "billdate", "2024-01-01 00:00:00", "enddate", "2024-01-10 00:00:00"),
                Map.of("id", 97, "billno", "RC-2", "phone", "12ab", "billdate", "2024-01-01 00:00:00", "enddate", "2024-01-01 00:00:00"))));
    }

    /**
     * run executes one operation on a single srm_recruit id with no operate option.
     */
    private static OperationResult run(String opKey, Object id) {
        return OperationServiceHelper.executeOperate(opKey, "srm_recruit", new Object[] {id}, null);
    }

    @Test
    public void aNoticeRecruitsUntilASupplierSignsUp() {
        assertTrue(run("save", 96L).isSuccess());
        assertTrue(run("submit", 96L).isSuccess());
        assertTrue(run("audit", 96L).isSuccess());
        assertEquals("B", Host.find("srm_recruit", 96L).getString("bizstatus"));
        assertTrue(run("unaudit", 96L).isSuccess());
        assertEquals("A", Host.find("srm_recruit", 96L).getString("bizstatus"));

        assertTrue(run("audit", 96L).isSuccess());
        // Loading a supplier whose recruitno equals "RC-1" is what makes the next unaudit fail.
        // The refused unaudit leaves billstatus at "C".
        Host.loadRecords(Map.of("srm_supplier", List.of(Map.of("id", 621, "recruitno", "RC-1"))));
        assertEquals("该招募单(RC-1) 已有供应商报名注册，不允许反审核。", run("unaudit", 96L).getMessage());
        assertEquals("C", Host.find("srm_recruit", 96L).getString("billstatus"));
    }

    @Test
    public void saveChecksThePhoneAndTheClosingDate() {
        // One save reports both failures, joined by a newline: the phone "12ab" fails the format
        // check, and a closing date equal to the publish date is not later than it.
        assertEquals("填写的联系电话格式有误，请正确填写您的手机号码或固定电话。\n报名截止时间须大于发布时间。", run("save", 97L).getMessage());
    }
}
