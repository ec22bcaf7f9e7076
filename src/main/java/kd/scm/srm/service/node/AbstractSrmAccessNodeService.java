/*
 * Implements the node extension point for node bills. Pushing delegates to the aptitude botp
 * helper. Verification and exam status updates use the exam's node entry row whose node business
 * object matches the object number, and approval updates walk every supplier approval of the
 * affected exams. Records are found by an id query, then loaded in full and saved whole.
 * Subclasses may override nodeStatus; by default, a row passes whenever the bill has a matching
 * entry row.
 */
package kd.scm.srm.service.node;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.srm.common.constant.SrmConstant;
import kd.scm.srm.service.SrmAptitudeAuditBotpUtil;
import kd.sdk.scm.srm.extpoint.ISrmAccessNodeService;

/**
 * Access node service of a node bill (srm_accessnode.serviceclass): pushes the bill from the aptitude exam and keeps
 * the node's status on the exam (entry_node) and on the supplier approvals (entryentity.subentryentity). A node
 * bill sets the status of the approval rows it concerns through {@link #nodeStatus}.
 */
public abstract class AbstractSrmAccessNodeService implements ISrmAccessNodeService {
    private static final String PROJECT = "scm-srm-service";

    @Override
    public void pushBill(String objectNumber, List<DynamicObject> aptitudeExams) {
        // Skips exams that already have a bill of this type and throws on the first failed push.
        SrmAptitudeAuditBotpUtil.pushBill(objectNumber, aptitudeExams);
    }

    @Override
    public String verifyAptitudeNo(String objectNumber, Long aptitudeId) {
        // Checks run in this order: node present, exam audited, node not yet finished. The first
        // failing check returns its message, and null means the bill may proceed. A missing exam
        // also gives the no-node message, because nodeRow returns null for it.
        DynamicObject exam = loadExam(aptitudeId);
        DynamicObject node = nodeRow(exam, objectNumber);
        if (node == null) {
            return ResManager.loadResFormat(ResManager.loadKDString("资质审查单的准入节点中没有此单据(%1)。",
                    "AbstractSrmAccessNodeService_0", PROJECT), "AbstractSrmAccessNodeService_0", PROJECT, objectNumber);
        }
        if (!SrmSupplierStatusEnum.AUDIT.getValue().equals(exam.getString("auditstatus"))) {
            return ResManager.loadResFormat(ResManager.loadKDString("资质审查单(%1)未审核或准入已完成。",
                    "AbstractSrmAccessNodeService_1", PROJECT), "AbstractSrmAccessNodeService_1", PROJECT, exam.getString("billno"));
        }
        // Status 1 means finished; any other value, including blank, passes this check.
        if ("1".equals(node.getString("nodestatus"))) {
            return ResManager.loadResFormat(ResManager.loadKDString("资质审查单(%1)的此准入节点已完成。",
                    "AbstractSrmAccessNodeService_2", PROJECT), "AbstractSrmAccessNodeService_2", PROJECT, exam.getString("billno"));
        }
        return null;
    }

    /** The exam's node row: status "1" when finished, " " otherwise, with the node bill's date. */
    @Override
    public String setAptitudeNodeStatus(String objectNumber, Long aptitudeId, boolean finished, Date billDate) {
        DynamicObject exam = loadExam(aptitudeId);
        DynamicObject node = nodeRow(exam, objectNumber);
        if (node == null) {
            return ResManager.loadResFormat(ResManager.loadKDString("资质审查单的准入节点中没有此单据(%1)。",
                    "AbstractSrmAccessNodeService_0", PROJECT), "AbstractSrmAccessNodeService_0", PROJECT, objectNumber);
        }
        // An unfinished node is stored as a single space, not as null or 0.
        node.set("nodestatus", finished ? "1" : " ");
        node.set("nodebilldate", billDate);
        // The whole exam is saved to store the one changed node row.
        SaveServiceHelper.save(new DynamicObject[] {exam});
        return null;
    }

    /**
     * On audit the approval node rows that a bill concerns take its number and status; otherwise the rows holding
     * its number are reset (number " ", status "0").
     */
    @Override
    public String setSupapproveNodeStatus(String objectNumber, DynamicObject[] nodeBills, boolean isAudit) {
        // Groups node bills by exam id. Bills without an exam are ignored, and if no bill has one,
        // nothing is loaded or saved.
        Map<Long, List<DynamicObject>> examBills = new HashMap<>();
        for (DynamicObject bill : nodeBills) {
            DynamicObject exam = bill.getDynamicObject("aptitudeno");
            if (exam != null) {
                examBills.computeIfAbsent(exam.getLong("id"), k -> new ArrayList<>()).add(bill);
            }
        }
        if (examBills.isEmpty()) {
            return null;
        }
        DynamicObject[] approves = load("srm_supapprove", new QFilter("aptitudeno", "in", examBills.keySet()));
        for (DynamicObject approve : approves) {
            // Each approval here was loaded by an exam id taken from the map, so bills is found.
            List<DynamicObject> bills = examBills.get(approve.getLong("aptitudeno_id"));
            for (DynamicObject row : approve.getDynamicObjectCollection("entryentity")) {
                for (DynamicObject node : row.getDynamicObjectCollection("subentryentity")) {
                    DynamicObject accessnode = node.getDynamicObject(SrmConstant.ACCESS_NODE);
                    // Only node rows for this bill object are changed; rows with no node are
                    // skipped.
                    if (accessnode == null || !objectNumber.equals(accessnode.getString("bizobject_id"))) {
                        continue;
                    }
                    // When several bills belong to one exam, each matching bill writes in turn, so
                    // the last bill that concerns the row wins.
                    for (DynamicObject bill : bills) {
                        // On unaudit nodeStatus is not called, so the row is reset only when it
                        // holds this bill's number.
                        String status = isAudit ? nodeStatus(bill, row) : null;
                        if (status != null) {
                            node.set("nodebillno", bill.getString("billno"));
                            node.set("nodestatus", status);
                        } else if (!isAudit && node.getString("nodebillno").equals(bill.getString("billno"))) {
                            node.set("nodebillno", " ");
                            node.set("nodestatus", "0");
                        }
                    }
                }
            }
        }
        // All approvals of the affected exams are saved, whether or not they changed.
        SaveServiceHelper.save(approves);
        return null;
    }

    /** Status ("1" passed, "2" not passed) an audited bill gives an approval row, null when it does not concern it. */
    protected String nodeStatus(DynamicObject bill, DynamicObject approveRow) {
        // By default the row passes when the bill has at least one entry row for the approval
        // row's category or material.
        return matchRows(bill, approveRow).isEmpty() ? null : "1";
    }

    /** The bill's entry rows for the approval row's category (category type "B") or material. */
    protected static List<DynamicObject> matchRows(DynamicObject bill, DynamicObject approveRow) {
        // Category type B compares category ids, and any other type, including null, compares
        // material ids; for example, a type A row with material 100 matches bill rows whose
        // material_id is 100.
        String key = "B".equals(approveRow.getString("categorytype")) ? "category_id" : "material_id";
        long id = approveRow.getLong(key);
        return bill.getDynamicObjectCollection("entryentity").stream().filter(r -> r.getLong(key) == id)
                .collect(Collectors.toList());
    }

    /** Full records of the entity matching the filter. */
    protected static DynamicObject[] load(String entity, QFilter filter) {
        // Ids are queried first and then loaded in full by primary key; no match gives an empty
        // array.
        Object[] ids = QueryServiceHelper.query(entity, "id", filter.toArray()).stream().map(r -> r.get("id")).toArray();
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
    }

    private static DynamicObject loadExam(Long aptitudeId) {
        DynamicObject[] exams = load("srm_aptitudeexam", new QFilter("id", "=", aptitudeId));
        // Null when no exam has this id.
        return exams.length == 0 ? null : exams[0];
    }

    private static DynamicObject nodeRow(DynamicObject exam, String objectNumber) {
        if (exam != null) {
            for (DynamicObject row : exam.getDynamicObjectCollection(SrmConstant.ENTRY_NODE)) {
                DynamicObject accessnode = row.getDynamicObject(SrmConstant.ACCESS_NODE);
                // The first entry row whose node business object equals the object number is used.
                if (accessnode != null && objectNumber.equals(accessnode.getString("bizobject_id"))) {
                    return row;
                }
            }
        }
        return null;
    }
}
