package kd.scm.srm.service.node;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Access node of the aptitude exam itself. */
public class SrmAptitudeExamNodeService extends AbstractSrmAccessNodeService {
    /** The exam is the source of the node bills, so it pushes no bill of its own. */
    @Override
    public void pushBill(String objectNumber, List<DynamicObject> aptitudeExams) {
    }
}
