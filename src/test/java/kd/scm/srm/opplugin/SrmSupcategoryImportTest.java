/*
 * Runs the SrmSupcategoryImport job on srm_supcategory rows and checks the rows it accepts, the
 * log messages of those it refuses, and the srm_supplier record it makes from the master supplier.
 * setUp turns on the ispurorg and iscategory parameters. It builds orgs A, B and C, where B sits
 * under A and C is outside the tree. It loads categories C01 (created by org A) and C02 (created
 * by org C), material M01 grouped under C02, and master supplier "Sup A" in org A. The row helper
 * builds one import row; Jobs.runImport returns one log per refused row.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.standin.Host;
import kd.bos.standin.Jobs;

public class SrmSupcategoryImportTest {
    @Before
    public void setUp() {
        Host.reset();
        RequestContext.get().setUserId(1L);
        Host.loadRecords(Map.ofEntries(
            Map.entry("pur_updateparamconfig", List.of(Map.of("id", 1, "paramkey", "ispurorg", "paramvalue", "Y"),
                Map.of("id", 2, "paramkey", "iscategory", "paramvalue", "Y"))),
            Map.entry("bos_org", List.of(Map.of("id", 100, "name", "Org A"), Map.of("id", 200, "name", "Org B"),
                Map.of("id", 300, "name", "Org C"))),
            Map.entry("bos_org_viewschema", List.of(Map.of("id", 1, "number", "02"))),
            Map.entry("bos_org_structure", List.of(Map.of("id", 1, "org", 100, "view", 1), Map.of("id", 2, "org", 200, "parent", 100, "view", 1))),
            // User 1 sees every org's category library but may import into Org A only.
            Map.entry("perm_userperm", List.of(Map.of("id", 1, "user", 1, "entity", "srm_supcategory", "permitem", "view"),
                Map.of("id", 2, "user", 1, "org", 100, "entity", "srm_supcategory", "permitem", "03LYLVS5Y7JT"))),
            Map.entry("bd_materialgroupstandard", List.of(Map.of("id", 1, "number", "JBFLBZ"))),
            Map.entry("bd_materialgroup", List.of(Map.of("id", 50, "number", "C01", "standard", 1, "createorg", 100),
                Map.of("id", 51, "number", "C02", "standard", 1, "createorg", 300))),
            Map.entry("bd_material", List.of(Map.of("id", 60, "number", "M01"))),
            Map.entry("bd_materialgroupdetail", List.of(Map.of("id", 61, "material", 60, "group", 51, "standard", 1))),
            Map.entry("bd_suppliergroup", List.of(Map.of("id", 70, "number", "G1"))),
            Map.entry("bd_bizpartner", List.of(Map.of("id", 80, "number", "P1"))),
            Map.entry("bd_supplier", List.of(Map.of("id", 1, "number", "S01", "name", "Sup A", "group", 70, "bizpartner", 80,
                "createorg", 100)))));
    }

    /**
     * Supplier and org are given by name. Type "A" sends the number as a material; any other type
     * sends it as a category.
     */
    private static Map<String, Object> row(String type, String number, String org, String from, String to) {
        Map<String, Object> row = new HashMap<>(Map.of("supplier", Map.of("name", "Sup A"), "org", Map.of("name", org),
            "categorytype", type, "issourcelist", true, "effectdate", from, "expirydate", to));
        row.put("A".equals(type) ? "material" : "category", Map.of("number", number));
        return row;
    }

    @Test
    public void rowsAreImportedForTheRegisteredSupplier() {
        // Rows 1 and 3 have the same category and org, and their periods share the day 2024-06-30.
        // Only the third row is refused with the conflict message, so two rows remain.
        List<ImportLogger.ImportLog> logs = Jobs.runImport("srm_supcategory", "SrmSupcategoryImport", List.of(
            row("B", "C01", "Org A", "2024-01-01", "2024-06-30"),
            row("A", "M01", "Org A", "2024-01-01", "2024-12-31"),
            row("B", "C01", "Org A", "2024-06-30", "2024-12-31")));
        assertEquals(1, logs.size());
        assertEquals("与供应商品类库的信息冲突，请修改有效期或者品类编码。", logs.get(0).getMessage());
        List<DynamicObject> supplier = Host.all("srm_supplier");
        // One srm_supplier is made for the master supplier Sup A and linked to it through
        // supplier.id 1.
        assertEquals(1, supplier.size());
        assertEquals("Sup A", supplier.get(0).getString("name"));
        assertEquals(1L, supplier.get(0).getLong("supplier.id"));
        List<DynamicObject> lib = Host.all("srm_supcategory");
        assertEquals(2, lib.size());
        // Every imported row takes org, creating org, group and business partner from the master
        // supplier. It also gets modifier user 1, audit status "1" and origin "2".
        for (DynamicObject rec : lib) {
            assertEquals(supplier.get(0).getPkValue(), rec.get("supplier_id"));
            assertEquals(100L, rec.getLong("org_id"));
            assertEquals(100L, rec.getLong("createorg_id"));
            assertEquals(70L, rec.getLong("group_id"));
            assertEquals(80L, rec.getLong("bizpartner_id"));
            assertEquals(1L, rec.getLong("modifier_id"));
            assertEquals("1", rec.getString("auditstatus"));
            assertEquals("2", rec.getString("origin"));
            assertTrue(rec.getBoolean("issourcelist"));
        }
        assertEquals(50L, lib.get(0).getLong("category_id"));
        // The category row has no material, so material_id reads 0.
        assertEquals(0L, lib.get(0).getLong("material_id"));
        // The material row gets category 51 by looking up M01 in bd_materialgroupdetail.
        assertEquals(51L, lib.get(1).getLong("category_id"));
        assertEquals(60L, lib.get(1).getLong("material_id"));
    }

    @Test
    public void withSourcingOrgsOffACategoryRowIsImportedWithOrgZero() {
        // ispurorg "N" turns off import by purchasing org.
        Host.loadRecords(Map.of("pur_updateparamconfig", List.of(Map.of("id", 1, "paramkey", "ispurorg", "paramvalue", "N"))));
        // The row names Org C, where user 1 has no import permission, yet it is imported with no
        // log.
        assertTrue(Jobs.runImport("srm_supcategory", "SrmSupcategoryImport", List.of(row("B", "C01", "Org C", "2024-01-01", "2024-06-30"))).isEmpty());
        DynamicObject rec = Host.all("srm_supcategory").get(0);
        // With the parameter off, the org is stored as 0.
        assertEquals(0L, rec.getLong("org_id"));
        assertEquals(50L, rec.getLong("category_id"));
    }

    @Test
    public void rowsFailingTheChecksAreNotImported() {
        Map<String, Object> noType = row("B", "C01", "Org A", "2024-01-01", "2024-06-30");
        noType.put("categorytype", "C");
        List<ImportLogger.ImportLog> logs = Jobs.runImport("srm_supcategory", "SrmSupcategoryImport", List.of(noType,
            row("B", "C01", "Org B", "2024-01-01", "2024-06-30"),
            row("B", "C02", "Org A", "2024-01-01", "2024-06-30"),
            row("B", "C01", "Org A", "2024-06-30", "2024-06-30")));
        // Logs come in row order. Type "C" is neither material nor category. Org B lacks import
        // permission. C02 was created by org C, which is not above Org A. An expiry date equal to
        // the effect date is refused because it must be later.
        assertEquals(List.of("类型不能为空，或不为\"物料\"、\"品类\"。", "Org B: 当前用户未分配该组织的引入权限。",
            "C02: 引入组织不是品类创建组织的下级组织，不能引入。", "失效日期必须大于生效日期。"), logs.stream().map(Object::toString).toList());
        assertTrue(Host.all("srm_supcategory").isEmpty());
        // The srm_supplier record is still made even though every category row fails.
        assertFalse(Host.all("srm_supplier").isEmpty());
    }
}
