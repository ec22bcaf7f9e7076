/*
 * Pushes supplier registrations to aptitude exams through the conversion service and checks what
 * each exam takes from the registration's certification application, and what it falls back to
 * when there is none. setUp resets Host and then loads one record set that both tests share: two
 * parameter switches set to "Y", an org, a category, a business type with two nodes, an
 * application using that type, one registration linked to the application and two supplier records
 * without one. push builds the PushArgs for the ids it is given and returns the targets. The
 * second test reads those targets by position, expecting them in the order the ids were passed.
 */
package kd.scm.srm.opplugin.botp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.standin.Host;

public class SrmRegSupplierAptitudeOpTest {
    @Before
    public void setUp() {
        // Reset comes before loadRecords, so records left by an earlier test cannot mix into this
        // one.
        Host.reset();
        Host.loadRecords(Map.of("pur_updateparamconfig", List.of(Map.of("paramkey", "enableNewAccessFlow", "paramvalue", "Y"),
                Map.of("paramkey", "iscategory", "paramvalue", "Y")),
                "bos_org", List.of(Map.of("id", 100)), "bd_materialgroup", List.of(Map.of("id", 701)),
                "srm_categoryconfig", List.of(Map.of("id", 801, "org", 100)),
                // The business type lists the exam's own node (AN01), as a saved one must (SrmBizTypeNodeValidator).
                "srm_biztype", List.of(Map.of("id", 901, "isscene", true, "entryentity", List.of(Map.of("accessnode", 9300001),
                        Map.of("accessnode", 9300002)))),
                "srm_certificationapply", List.of(Map.of("id", 951, "biztype", 901,
                        "categoryentity", List.of(Map.of("category", 701, "categorytype", "A")))),
                "srm_supplierreg", List.of(Map.of("id", 1001, "name", "Acme", "org", 100, "certifiapply", 951)),
                // Supplier records (the registrations' own records) without a certification application.
                "srm_supplier", List.of(Map.of("id", 1002, "name", "Beta", "org", 100, "regtype", "0"),
                        Map.of("id", 1003, "name", "Gamma", "org", 100, "regtype", "1"))));
    }

    /**
     * Each id becomes one selected row, in the order given, so a caller can match exams to ids by
     * index.
     */
    private static List<DynamicObject> push(long... ids) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("srm_supplierreg");
        args.setTargetEntityNumber("srm_aptitudeexam");
        List<ListSelectedRow> rows = new ArrayList<>();
        for (long id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        args.setSelectedRows(rows);
        return ConvertServiceHelper.push(args).getTargets();
    }

    @Test
    public void theExamTakesNodesFlagsAndCategoriesFromTheCertificationApplication() {
        // Registration 1001 names application 951, whose business type 901 and category row 701
        // feed every assertion below.
        DynamicObject exam = push(1001).get(0);
        assertEquals("0", exam.getString("type"));
        // The exam's type id is the application's business type, 901, not anything stored on the
        // registration itself.
        assertEquals(901L, exam.getLong("entertype_id"));
        // isscene is copied from business type 901, where it is true.
        assertTrue(exam.getBoolean("isscene"));
        // The business type's scene node (AN02), then the mandatory nodes; never the exam's own (AN01).
        List<Long> nodes = new ArrayList<>();
        exam.getDynamicObjectCollection("entry_node").forEach(row -> nodes.add(row.getLong("accessnode_id")));
        // 9300006 is in no loaded record, so the push adds it. List equality also fixes the order:
        // the business type's node must come first.
        assertEquals(List.of(9300002L, 9300006L), nodes);
        DynamicObject category = exam.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(701L, category.getLong("category_id"));
        // The application row supplies only category 701 and categorytype "A". The values "1" and
        // "9" checked here are therefore set by the push.
        assertEquals("1", category.getString("isenter"));
        assertEquals("9", category.getString("categorystatus"));
    }

    @Test
    public void withoutAnApplicationOnlyASupplierRegisteredAsType0GivesType0() {
        // Ids 1002 and 1003 are loaded only as srm_supplier records and carry no certifiapply. The
        // exam type is then read from regtype, so "0" gives "0" and "1" gives "1".
        List<DynamicObject> exams = push(1002, 1003);
        assertEquals("0", exams.get(0).getString("type"));
        assertEquals("1", exams.get(1).getString("type"));
    }
}
