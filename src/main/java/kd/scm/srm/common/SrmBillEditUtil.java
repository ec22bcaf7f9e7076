/*
 * Maps an old-flow bill's business type to a step flag on its linked aptitude exam bill and
 * records whether that step finished. The exam is closed when the final supplier approval step
 * finishes.
 */
package kd.scm.srm.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 旧准入流程的单据回写（新准入流程见 FlowNodeServiceUtil.setAptitudeNodeStatus，结果同为 succed/message）
 */
public class SrmBillEditUtil {
    /** 业务类型 → 资质审查单上该步骤已完成的标识 */
    private static final Map<String, String> STEP_FLAGS = new HashMap<>(4);

    static {
        // Types 3 to 6 are the only ones with a flag, and any other type fails the call.
        STEP_FLAGS.put("3", "hasscene");
        STEP_FLAGS.put("4", "hassample");
        STEP_FLAGS.put("5", "hasmaterial");
        STEP_FLAGS.put("6", "hasapprove");
    }

    /**
     * 在单据关联的资质审查单上记下该业务类型的步骤是否完成；供应商审批完成时资质审查单结束（E）
     */
    public static Map<String, Object> setAptitudeStatus(String bizType, DynamicObject bill, boolean finished) {
        String flag = STEP_FLAGS.get(bizType);
        DynamicObject aptitudeNo = bill.getDynamicObject("aptitudeno");
        if (flag == null || aptitudeNo == null) {
            return SrmApproveUtil.result(ResManager.loadKDString("单据的业务类型不是准入步骤或没有关联资质审查单。",
                    "SrmBillEditUtil_0", "scm-srm-common"));
        }
        DynamicObject aptitude = BusinessDataServiceHelper.loadSingle(aptitudeNo.getLong("id"), "srm_aptitudeexam");
        aptitude.set(flag, finished);
        // Only a finished type 6 sets status E. Clearing the flag later does not reopen the exam.
        if (finished && "6".equals(bizType)) {
            aptitude.set("auditstatus", "E");
        }
        SaveServiceHelper.save(new DynamicObject[]{aptitude});
        return SrmApproveUtil.result(null);
    }
}
