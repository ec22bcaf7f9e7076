/*
 * Checks the duplicate checks run by saving a supplier registration. One refusal joins a line per
 * repeated phone, name and credit code, checked against other registrations and against
 * bd_supplier master data. When supplier life-cycle management is on, a supplier may register
 * again only in an org where its srm_supplier record has quit. A successful save stamps
 * createtime; a refused one does not.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

public class SrmSupplierRegSaveOpTest {
    @Before
    public void setUp() {
        Host.reset();
        Host.loadRecords(Map.of("bos_org", List.of(Map.of("id", 100, "name", "Org 1"), Map.of("id", 200, "name", "Org 2")),
                "srm_supplierreg", List.of(reg(1001, 100))));
    }

    /**
     * Every registration built here has the same name, credit code and phone, so two of them
     * always collide.
     */
    private static Map<String, Object> reg(long id, long org) {
        return Map.of("id", id, "name", "Acme", "societycreditcode", "C1", "phone", "13800000001", "org", org);
    }

    private static OperationResult save(long id) {
        return OperationServiceHelper.executeOperate("save", "srm_supplierreg", new Object[] {id}, null);
    }

    @Test
    public void aRegistrationRepeatingAnotherOnesPhoneNameAndCodeIsRefused() {
        assertTrue(save(1001).isSuccess());
        // The first save of 1001 succeeds because no other registration exists yet.
        assertNotNull(Host.find("srm_supplierreg", 1001L).getDate("createtime"));
        Host.loadRecords(Map.of("srm_supplierreg", List.of(reg(1002, 100))));
        OperationResult refused = save(1002);
        assertFalse(refused.isSuccess());
        // The three refused fields are joined with "\n" in the order phone, name, credit code.
        assertEquals("账号13800000001已于协同注册资料中存在。\n供应商Acme已于协同注册资料中存在。\n企业信用代码C1已于协同注册资料中存在。",
                refused.getMessage());
        assertNull(Host.find("srm_supplierreg", 1002L).getDate("createtime"));
    }

    @Test
    public void aNameOrCodeAlreadyInMasterDataIsRefused() {
        Host.loadRecords(Map.of("bd_supplier", List.of(Map.of("id", 3001, "name", "Acme", "societycreditcode", "C1"))));
        // Only name and credit code are checked against bd_supplier; a phone is not part of that
        // message.
        assertEquals("供应商Acme已于主数据供应商中存在。\n企业信用代码C1已于主数据供应商中存在。", save(1001).getMessage());
    }

    @Test
    public void withLifeCycleManagementASupplierMayRegisterAgainOnlyInAnOrgItQuit() {
        // The enterprise's supplier record in Org 2 has quit (a status that is neither registered, potential, normal nor temporary).
        Host.loadRecords(Map.of("pur_updateparamconfig", List.of(Map.of("paramkey", "enablesupplierlifecycle", "paramvalue", "Y")),
                "srm_supplier", List.of(Map.of("id", 2001, "name", "Acme", "societycreditcode", "C1", "org", 200, "supplier_status", 5))));
        OperationResult refused = save(1001);
        // The registration is in Org 1, where the supplier has not quit, so it is refused and the
        // message names Org 1.
        assertEquals("供应商未退出审核组织“Org 1”，不能在该组织重新注册。", refused.getMessage());
        // Moving registration 1001 to Org 2, where the supplier quit, lets the same save pass.
        Host.loadRecords(Map.of("srm_supplierreg", List.of(reg(1001, 200))));
        assertTrue(save(1001).isSuccess());
    }
}
