/*
 * Test fixture for the admission tests. It resets Host, clears the message outbox and loads one
 * shared set of records, with the new access flow switched on or off. It also builds node bill
 * maps tied to that data and runs a named operation on records by id.
 */
package kd.scm.srm.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.message.MessageCenterServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

/** Records the admission tests share: supplier 501 (ACME, admin user 701) of org 100, aptitude exam 401 (APT-1, category 901). */
final class AdmissionData {
    private AdmissionData() {
    }

    /**
     * newAccessFlow decides the "enableNewAccessFlow" parameter: true gives "Y" and false gives
     * "N".
     */
    static void load(boolean newAccessFlow) {
        // Resetting first means each test starts with only these records and no messages left over
        // from an earlier test.
        Host.reset();
        MessageCenterServiceHelper.getOutbox().clear();
        Host.loadRecords(Map.of(
                "bos_org", List.of(Map.of("id", 100, "name", "Org A", "number", "O1")),
                "bos_user", List.of(Map.of("id", 701, "name", "Admin", "enable", "1")),
                "bd_supplier", List.of(Map.of("id", 551, "name", "ACME")),
                "bd_bizpartner", List.of(Map.of("id", 601, "name", "ACME old")),
                "bd_materialgroup", List.of(Map.of("id", 901, "name", "Steel")),
                "bd_material", List.of(Map.of("id", 902, "name", "Bolt")),
                "srm_supplier", List.of(Map.of("id", 501, "name", "ACME", "societycreditcode", "91X", "status", "C",
                        "enable", "1", "bizpartner", 601, "supplier", 551)),
                "pur_supuser", List.of(Map.of("user", 701, "bizpartner", 601, "enable", "1", "isadmin", true)),
                "pur_updateparamconfig", List.of(Map.of("paramkey", "enableNewAccessFlow", "paramvalue", newAccessFlow ? "Y" : "N")),
                "srm_aptitudeexam", List.of(Map.of("id", 401, "billno", "APT-1", "auditstatus", "C", "supplier", 501,
                        "org", 100, "issample", true, "ismaterial", true, "isapprove", true,
                        "entryentity", List.of(Map.of("category", 901, "categorytype", "B"))))));
    }

    /** A node bill of supplier 501, org 100 and exam 401 with the given fields. */
    static Map<String, Object> bill(long id, Object... fields) {
        // The map is copied into a HashMap because Map.of is immutable and the loop below puts
        // into it.
        Map<String, Object> bill = new HashMap<>(Map.of("id", id, "billno", "B" + id, "supplier", 501, "org", 100, "aptitudeno", 401));
        // The fields are read as name/value pairs, and a pair can override a default. For example,
        // bill(402, "supplier", 502, "auditstatus", "C") replaces supplier 501 with 502 and adds
        // an audit status of "C". An odd count makes the last fields[i + 1] read fail.
        for (int i = 0; i < fields.length; i += 2) {
            bill.put((String) fields[i], fields[i + 1]);
        }
        return bill;
    }

    /**
     * The ids are passed as they are to executeOperate, with no options.
     */
    static OperationResult run(String entity, String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, entity, ids, null);
    }
}
