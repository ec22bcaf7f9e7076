/*
 * Blocks unaudit of a questionnaire while any row of entryentity has supdealstatus "B". It adds
 * one message per entity however many such rows exist, and an empty entry passes.
 */
package kd.scm.srm.opplugin.validator;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @description SRM 问卷反审核验证
 */
public class SrmQuestionUnAuditValidator extends AbstractValidator {
	public void validate() {
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObjectCollection entryentity = rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
			// The matching rows are collected only to test whether any exist; their count is not
			// used.
			List<DynamicObject> submittedRows = entryentity.stream().filter(x -> "B".equals(x.getString("supdealstatus"))).collect(Collectors.toList());
			if(!CollectionUtils.isEmpty(submittedRows)){
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("只有问卷状态为已审核且所有供应商都未提交时才可反审核该问卷。",
						"SrmQuestionUnAuditValidator_0", "scm-srm-opplugin", new Object[0]));
			}
		}
	}
}
