/*
 * Reverses the mobile inspection for each selected on-site exam before the transaction starts. It
 * resets the exam's auditstatus to "A" and loads the srm_mobileinspect records whose sceneno
 * points to that exam. It sets their billstatus to "A" and deletes them with validation and
 * permission checks disabled, then saves the exam. A failure in the delete or the save throws
 * KDException and stops at that exam.
 */
package kd.scm.srm.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SrmSceneUnMobileInspectOp extends AbstractOperationServicePlugIn {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();

		for (DynamicObject data : dataEntities) {
			data.set("auditstatus", "A");
			OperateOption option = OperateOption.create();
			option.setVariableValue("ignoreValidation",String.valueOf(Boolean.TRUE));
			option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
			option.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
			//获取移动审核单
			DynamicObject[] mobileinspect = BusinessDataServiceHelper.load("srm_mobileinspect", "id,billstatus,billno,auditentryentity.inspectscore,auditentryentity.inspectattach,auditentryentity.inspectresult,auditentryentity.inspectnote", new QFilter[]{new QFilter("sceneno.id", "=", data.getPkValue())});
			for(DynamicObject mobileinspectData : mobileinspect){
				// The loaded inspection records are handed to the delete operation with billstatus
				// "A".
				mobileinspectData.set("billstatus", "A");
			}
			// Each call gets its own copy of the option. An exam with no linked inspections passes
			// an empty array to the delete.
			OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "srm_mobileinspect", mobileinspect, option.copy());
			if(!operationResult.isSuccess()){
				throw new KDException(operationResult.getMessage());
			}
			//保存勾选的现场审核
			OperationResult saveoperationResult = SaveServiceHelper.saveOperate("srm_sceneexam", new DynamicObject[]{data},null);
			if(!saveoperationResult.isSuccess()){
				throw new KDException(saveoperationResult.getMessage());
			}
		}
	}
}
