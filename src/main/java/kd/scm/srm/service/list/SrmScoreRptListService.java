/*
 * Loads the given evaluation reports, sets one status on all of them from the answer, copies a
 * non-blank opinion into the suggestion field, and saves them together. The two public methods
 * differ only in the status pair they pass.
 */
package kd.scm.srm.service.list;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Applies a review or approval answer ("result" agree/reject, opinion "cfmOption") to evaluation reports:
 * review agreed "E", rejected "F"; approval agreed "G", rejected "H".
 */
public class SrmScoreRptListService {

    public void dealReviewReurnData(Map<String, Object> returnData, Object[] pks, boolean direct) {
        setStatus(returnData, pks, "E", "F");
    }

    public void dealApproveReurnData(Map<String, Object> returnData, Object[] pks, boolean direct) {
        setStatus(returnData, pks, "G", "H");
    }

    private void setStatus(Map<String, Object> returnData, Object[] pks, String agreed, String rejected) {
        // Any result other than exactly agree counts as rejection, including null; for example, a
        // review result of Agree gives F.
        String status = "agree".equals(returnData.get("result")) ? agreed : rejected;
        Object opinion = returnData.get("cfmOption");
        DynamicObject[] reports = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("srm_scorerpt"));
        for (DynamicObject report : reports) {
            report.set("bizstatus", status);
            // A null or blank opinion leaves the existing suggestion unchanged.
            if (opinion != null && StringUtils.isNotBlank(opinion.toString())) {
                report.set("suggestion", opinion);
            }
        }
        SaveServiceHelper.save(reports);
    }
}
