package kd.sdk.scm.srm.extpoint;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Service of an access node (srm_accessnode.serviceclass). The String methods return an error message, blank when fine.
 */
public interface ISrmAccessNodeService {
    void pushBill(String objectNumber, List<DynamicObject> aptitudeExams);

    String verifyAptitudeNo(String objectNumber, Long aptitudeId);

    String setAptitudeNodeStatus(String objectNumber, Long aptitudeId, boolean finished, Date billDate);

    String setSupapproveNodeStatus(String objectNumber, DynamicObject[] nodeBills, boolean isAudit);
}
