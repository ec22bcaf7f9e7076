/*
 * Deletes one registered user, but only after checking that no pending supplier registration
 * depends on that user. It cancels when more than one user is selected, or when a srm_supplierreg
 * record outside audit status A matches the user. If neither applies, it sets the user's status to
 * A and runs the delete operation on a linked adm_supplierreg row that is in audit status A.
 * dealResult turns any failure of that nested delete into the cancel message.
 */
package kd.scm.srm.opplugin;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 注册用户删除
 */
public class SrmUserDeleteOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// enterprise, name, number and supplierregid are read before the transaction to build both
		// registration queries.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("name");
		fieldKeys.add("creditno");
		fieldKeys.add("status");
		fieldKeys.add("number");
		fieldKeys.add("enterprise");
		fieldKeys.add("supplierregid");
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		if (validExtDataEntities.size() > 1) {
			e.setCancelMessage(ResManager.loadKDString("只能删除一条数据。","SrmUserDeleteOp_0", "scm-srm-opplugin"));
			e.cancel = true;
			return;
		}
		for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
			DynamicObject userObj = extendedDataEntity.getDataEntity();
			String enterprise = userObj.getString("enterprise");
			String name =  userObj.getString("name");
			String number = userObj.getString("number");
			long supplierRegId = userObj.getLong("supplierregid");
			// The user's number is compared with the registration's phone field. Audit status must
			// not be A, and either phone and enterprise name match or the registration id equals
			// supplierregid.
			DynamicObject regsupObj = QueryServiceHelper.queryOne("srm_supplierreg", "id,number,auditstatus",
					new QFilter[]{new QFilter("auditstatus", "!=", "A")
					.and(new QFilter("phone", "=", number).and(new QFilter("name", "=", enterprise))
					.or("id", "=", Long.valueOf(supplierRegId)))});
			// Any match stops the delete, and the message shows the user's name and the
			// registration's number.
			if(regsupObj != null){
				e.setCancelMessage(ResManager.loadResFormat(
                        ResManager.loadKDString("%1已有提交的注册资料审批流程，单号：%2不允许删除，请先删除下游单据。", "SrmUserDeleteOp_4","scm-srm-opplugin"),
                        "SrmUserDeleteOp_1","scm-srm-opplugin",
                        new Object[] { name, regsupObj.get("number").toString() }));
				e.cancel =true;
				return;
			}
			// Status is set only after the dependency check has passed and before the linked
			// registration is deleted.
			userObj.set("status", "A");
			// 删除关联的审核状态为A的注册资料
			long supplierregid = userObj.getLong("supplierregid");
			DynamicObject admSupplierReg = QueryServiceHelper.queryOne("adm_supplierreg", "id,number",
					new QFilter[]{new QFilter("auditstatus", "=", "A").and(new QFilter("id", "=", Long.valueOf(supplierregid)))});
			if(Objects.nonNull(admSupplierReg)) {
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("ishasright", String.valueOf(true));
				operateOption.setVariableValue("isStrict",String.valueOf(false));
				// Unlike the registration delete plugin, this call passes the bare id and sets
				// only the rights and strictness flags.
				OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "adm_supplierreg", new Object[]{admSupplierReg.get("id")}, operateOption);
				// Only a non-null, unsuccessful result cancels. After a successful nested delete,
				// the user delete goes on.
				if (Objects.nonNull(operationResult) && !operationResult.isSuccess()) {
					this.dealResult(e,operationResult);
				}
			}
		}
	}

	/*
	 * 处理错误信息
	 * @param e 操作事务参数
	 * @param operationResult 验证结果
	 */
	private void dealResult(BeforeOperationArgs e,OperationResult operationResult){
		List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
		//添加到错误信息列表
		StringBuilder message = new StringBuilder(12);
		// The builder starts empty. With no error entries, the operation is still cancelled, but
		// with an empty message.
		if(!CollectionUtils.isEmpty(allErrorOrValidateInfo)){
			// 遍历所有操作错误信息
			for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
				//获取错误信息
				String failMessage = iOperateInfo.getMessage();
				if (!StringUtils.isEmpty(failMessage)) {
					// If an error contains the localized editing-lock text, that error is replaced
					// by the message saying the supplier is filling in the registration. Any other
					// error is appended as is, followed by a space.
					if (failMessage.contains(ResManager.loadResFormat(ResManager.loadKDString("guest正在PC端编辑该记录","SrmUserDeleteOp_3","scm-srm-opplugin"),"SrmUserDeleteOp_3","scm-srm-opplugin"))) {
						message.append(
								ResManager.loadResFormat(ResManager.loadKDString("供应商正在填写注册资料，不允许删除。","SrmUserDeleteOp_2","scm-srm-opplugin"),"SrmUserDeleteOp_2","scm-srm-opplugin"));
					} else {
						//拼接错误信息
						message.append(failMessage).append(" ");
					}
				}
			}
		}
		e.setCancelMessage(message.toString());
		e.cancel = true;
	}
}
