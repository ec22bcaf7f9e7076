package kd.scm.srm.service.node;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Access node of the sample exam: passed when a sample row of the approval row's category has test result "1". */
public class SrmSampleExamNodeService extends AbstractSrmAccessNodeService {
    @Override
    protected String nodeStatus(DynamicObject bill, DynamicObject approveRow) {
        List<DynamicObject> rows = matchRows(bill, approveRow);
        if (rows.isEmpty()) {
            return null;
        }
        return rows.stream().anyMatch(r -> "1".equals(r.getString("testresult"))) ? "1" : "2";
    }
}
