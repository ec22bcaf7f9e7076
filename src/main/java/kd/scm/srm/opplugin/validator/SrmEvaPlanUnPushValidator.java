/*
 * Blocks undoing the release of evaluation plans, adding at most one error per entity instead of
 * throwing. A plan must be audited and have business status TOBESCORE; otherwise that is its only
 * message and no further check runs. Next, a query looks for srm_score records linked through
 * taskbillid whose status is E, F, G or H. A plan whose group plan type is "2" or "4" is also
 * rejected, but the score check takes precedence.
 */
package kd.scm.srm.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;

/**
 * 评估计划撤销下达校验器
 */
public class SrmEvaPlanUnPushValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity rowDataEntity : dataEntities) {
            DynamicObject dataEntity = rowDataEntity.getDataEntity();
            long id = dataEntity.getLong("id");
            String billstatus = dataEntity.getString("billstatus");
            String bizstatus = dataEntity.getString("bizstatus");
            if (!BillStatusEnum.AUDIT.getVal().equals(billstatus) || !SrmEvaPlanStatusEnum.TOBESCORE.toString().equals(bizstatus)) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString(
                        "单据状态为已审核且计划状态为待评分的评估计划才允许撤销下达。", "SrmEvaPlanUnPushValidator_2", "scm-srm-opplugin"));
                continue;
            }
            // Type of the linked group plan; it matters only when no score record blocks the plan.
            String type = dataEntity.getString("groupevaplanno.type");
            Set<String> statusSet = new HashSet<>(8);
            statusSet.add("E");
            statusSet.add("F");
            statusSet.add("G");
            statusSet.add("H");
            QFilter idfilter = new QFilter("taskbillid", "=", id);
            QFilter statusfilter = new QFilter("bizstatus", "in", statusSet);
            // Only existence matters here, so no rows are loaded.
            boolean exists = QueryServiceHelper.exists("srm_score", new QFilter[] { idfilter.and(statusfilter) });
            if (exists) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("存在已初审或已核准的评估报告，无法撤销下达。",
                        "SrmEvaPlanUnPushValidator_0", "scm-srm-opplugin"));
            } else if ("2".equals(type) || "4".equals(type)) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("集团统一下达的评估计划，无法撤销下达。",
                        "SrmEvaPlanUnPushValidator_1", "scm-srm-opplugin"));
            }

        }
    }

}
