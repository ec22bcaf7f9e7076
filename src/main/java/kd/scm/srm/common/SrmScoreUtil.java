/*
 * Moves the given evaluation plans back to the to-be-scored status, running the same query, update
 * and save once for each of the two plan entities.
 */
package kd.scm.srm.common;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;

/**
 * 评估评分
 */
public class SrmScoreUtil {
    /**
     * 重新生成评分任务后，未终止（Z）的评估计划（srm_evaplan / srm_evaplan_batch）回到待评分
     */
    public static void setEvaplanStatus(Set<Long> evaPlanIds) {
        for (String entity : new String[]{"srm_evaplan", "srm_evaplan_batch"}) {
            // Ids that match no record of this entity, and plans with status Z, are filtered out,
            // so save receives only the plans that change.
            DynamicObject[] plans = BusinessDataServiceHelper.load(entity, "id,bizstatus",
                    new QFilter[]{new QFilter("id", "in", evaPlanIds).and("bizstatus", "!=", "Z")});
            for (DynamicObject plan : plans) {
                plan.set("bizstatus", SrmEvaPlanStatusEnum.TOBESCORE);
            }
            SaveServiceHelper.save(plans);
        }
    }
}
