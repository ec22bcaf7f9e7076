/*
 * Validates rejecting a supplier registration: each bill is checked for an existing aptitude-exam
 * record with the same supplier name, then for a running or failed task result. Both checks run
 * independently, so one bill can get two errors.
 */
package kd.scm.srm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商注册 -驳回操作时需要判断是否已生成对应的资质审查流程
 *
 */
public class SrmSupplierRegRejectValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject dataEntity = data.getDataEntity();
            // The match is by supplier name, not id, so any aptitude-exam record naming a supplier
            // with an equal name blocks the rejection.
            String name = dataEntity.getString("name");
            //查询资质审查流程中供应商名称与当前单据供应商名称相同的流程，是否存在
            DynamicObject aptitude = QueryServiceHelper.queryOne("srm_aptitudeexam", "id,billno",
                new QFilter[] { new QFilter("supplier.name", "=", name) });
            // queryOne fetches a single record with id and billno; only whether one exists matters
            // here.
            if (aptitude != null) {
                this.addErrorMessage(data, ResManager.loadKDString("该供应商已有对应的资质审查流程，不允许驳回终止，请先删除下游单据。",
                        "SrmSupplierRegRejectValidator_4", "scm-srm-opplugin",
                        new Object[0]));
            }
            // 判断当前单据执行结果是否可重试
            String executeresult = dataEntity.getString("executeresult");
            // Codes 2 and 3 are handled as in the other registration validators; a blank value
            // skips both branches.
            if (StringUtils.isNotBlank(executeresult) && executeresult.equals("2")) {
                this.addErrorMessage(data, ResManager.loadKDString("任务执行中，不允许重复执行。",
                        "SrmSupplierRegRejectValidator_2", "scm-srm-opplugin",
                        new Object[0]));
            } else if (StringUtils.isNotBlank(executeresult) && executeresult.equals("3")) {
                this.addErrorMessage(data, ResManager.loadKDString("任务执行失败，请点击列表执行结果重试当前任务。",
                        "SrmSupplierRegRejectValidator_3", "scm-srm-opplugin",
                        new Object[0]));
            }
        }
    }
}
