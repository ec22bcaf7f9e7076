/*
 * Checks that auditing questionnaire 71 creates one srm_questioncomp rectification for each
 * supplier in its entries. Unaudit deletes those rectifications and returns the bill to A, but is
 * refused once a supplier has answered. Suppliers 611 and 612 carry business partners 711 and 712,
 * which the created bills must copy.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

public class SrmQuestionAuditTest {
    @Before
    public void setUp() {
        Host.reset();
        Host.loadRecords(Map.of(
                "srm_supplier", List.of(Map.of("id", 611, "bizpartner", 711), Map.of("id", 612, "bizpartner", 712)),
                "srm_supquestion", List.of(Map.of("id", 71, "billno", "Q-1", "billstatus", "B",
                        "entryentity", List.of(Map.of("supplier", 611), Map.of("supplier", 612))))));
    }

    @Test
    public void auditIssuesOneRectificationPerSupplierAndUnauditTakesThemBack() {
        assertTrue(OperationServiceHelper.executeOperate("audit", "srm_supquestion", new Object[] {71L}, null).isSuccess());
        List<DynamicObject> comps = Host.all("srm_questioncomp");
        assertEquals(2, comps.size());
        for (DynamicObject comp : comps) {
            // srcsupquestionid holds the source questionnaire id as a string.
            assertEquals("71", comp.getString("srcsupquestionid"));
            // Each created bill takes its supplier's business partner, 611 to 711 and 612 to 712,
            // hence the +100.
            assertEquals(comp.getLong("supplier_id") + 100L, comp.getLong("bizpartner_id"));
        }

        assertTrue(OperationServiceHelper.executeOperate("unaudit", "srm_supquestion", new Object[] {71L}, null).isSuccess());
        assertEquals("A", Host.find("srm_supquestion", 71L).getString("billstatus"));
        assertTrue(Host.all("srm_questioncomp").isEmpty());
    }

    @Test
    public void noUnauditOnceASupplierHasAnswered() {
        assertTrue(OperationServiceHelper.executeOperate("audit", "srm_supquestion", new Object[] {71L}, null).isSuccess());
        DynamicObject question = Host.find("srm_supquestion", 71L);
        // Setting supdealstatus B on the second entry and storing the bill marks that supplier as
        // having answered.
        question.getDynamicObjectCollection("entryentity").get(1).set("supdealstatus", "B");
        Host.store(question);
        assertEquals("只有问卷状态为已审核且所有供应商都未提交时才可反审核该问卷。",
                OperationServiceHelper.executeOperate("unaudit", "srm_supquestion", new Object[] {71L}, null).getMessage());
        // The refused unaudit leaves both rectifications in place.
        assertEquals(2, Host.all("srm_questioncomp").size());
    }
}
