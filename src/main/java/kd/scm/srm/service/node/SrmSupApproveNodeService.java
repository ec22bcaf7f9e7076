/*
 * Pushes supplier approval bills for a list of aptitude exams, then prepares each approval and
 * brings it up to date. For each exam, it builds a map of the exam's other access nodes. It adds
 * one sub-row per node under every approval row that has no sub-rows yet, and saves the approvals.
 * Only after the save does it call the service of each node that already has audited bills for the
 * exam, so that service can apply those bills to the approvals.
 */
package kd.scm.srm.service.node;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.srm.common.constant.SrmConstant;
import kd.scm.srm.common.util.AccessNodeUtil;
import kd.sdk.scm.srm.extpoint.ISrmAccessNodeService;

/**
 * Access node of the supplier approval. The pushed approval gets, under each of its rows, a row per other node of
 * the exam; node bills audited before the approval existed are then applied by their own node services.
 */
public class SrmSupApproveNodeService extends AbstractSrmAccessNodeService {
    @Override
    public void pushBill(String objectNumber, List<DynamicObject> aptitudeExams) {
        // The base push creates the approval bills; the loop below reloads them from storage by
        // exam id.
        super.pushBill(objectNumber, aptitudeExams);
        for (DynamicObject exam : aptitudeExams) {
            Map<String, DynamicObject> nodes = AccessNodeUtil.getExistNumberMap(exam.getDynamicObjectCollection(SrmConstant.ENTRY_NODE));
            // The exam itself and the approval's own node are dropped. With the test nodes AN02
            // and AN06, only the scene exam node is left.
            nodes.remove("srm_aptitudeexam");
            nodes.remove(objectNumber);
            DynamicObject[] approves = load(objectNumber, new QFilter("aptitudeno", "=", exam.getPkValue()));
            for (DynamicObject approve : approves) {
                for (DynamicObject row : approve.getDynamicObjectCollection("entryentity")) {
                    DynamicObjectCollection nodeRows = row.getDynamicObjectCollection("subentryentity");
                    // Rows that already have node rows are left as they are, so a repeated push
                    // does not add a second set.
                    if (nodeRows.isEmpty()) {
                        for (DynamicObject node : nodes.values()) {
                            DynamicObject nodeRow = nodeRows.addNew();
                            nodeRow.set(SrmConstant.ACCESS_NODE, node);
                            // Each new node row starts with a one-space bill number and status
                            // "0", until a node bill sets them.
                            nodeRow.set("nodebillno", " ");
                            nodeRow.set("nodestatus", "0");
                        }
                    }
                }
            }
            SaveServiceHelper.save(approves);
            for (DynamicObject node : nodes.values()) {
                String number = node.getString("bizobject_id");
                // Only audited bills of the node's business object that belong to this exam are
                // applied.
                DynamicObject[] bills = load(number, new QFilter("aptitudeno", "=", exam.getPkValue())
                        .and("auditstatus", "=", SrmSupplierStatusEnum.AUDIT.getValue()));
                // A node with no audited bill, or with a blank service class, is skipped.
                if (bills.length > 0 && StringUtils.isNotBlank(node.getString("serviceclass"))) {
                    ISrmAccessNodeService service = TypesContainer.createInstance(node.getString("serviceclass"));
                    service.setSupapproveNodeStatus(number, bills, true);
                }
            }
        }
    }
}
