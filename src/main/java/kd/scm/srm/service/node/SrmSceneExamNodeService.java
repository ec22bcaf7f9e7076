package kd.scm.srm.service.node;

import kd.bos.dataentity.entity.DynamicObject;

/** Access node of the scene exam: it concerns every approval row, passed with scene result "1". */
public class SrmSceneExamNodeService extends AbstractSrmAccessNodeService {
    @Override
    protected String nodeStatus(DynamicObject bill, DynamicObject approveRow) {
        return "1".equals(bill.getString("sceneresult")) ? "1" : "2";
    }
}
