package kd.scm.srm.service.node;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Access node of the sample notice: an audited notice marks the approval rows of its categories "1". */
public class SrmSampleNotifyNodeService extends AbstractSrmAccessNodeService {
    /** The notice comes with the sample exam that its audit fills, as in the old flow. */
    @Override
    public void pushBill(String objectNumber, List<DynamicObject> aptitudeExams) {
        super.pushBill(objectNumber, aptitudeExams);
        super.pushBill("srm_sampleexam", aptitudeExams);
    }
}
