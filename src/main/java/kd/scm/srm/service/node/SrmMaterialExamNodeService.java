package kd.scm.srm.service.node;

import kd.bos.dataentity.entity.DynamicObject;

/** Access node of the material exam: the approval rows of its categories are passed with try result "1". */
public class SrmMaterialExamNodeService extends AbstractSrmAccessNodeService {
    @Override
    protected String nodeStatus(DynamicObject bill, DynamicObject approveRow) {
        if (matchRows(bill, approveRow).isEmpty()) {
            return null;
        }
        return "1".equals(bill.getString("tryresult")) ? "1" : "2";
    }
}
