/*
 * Deletes one supplier registration record at a time, along with data linked to it. Before the
 * transaction starts, it cancels when more than one record is selected or when the record is still
 * in a workflow. Inside the transaction, it deletes srm_user rows tied to records with status A or
 * B. It then runs the delete operation on the adm_supplierreg rows that have the same primary
 * keys. onAddValidators adds the delete validator and puts one value into this operation's option.
 */
package kd.scm.srm.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.srm.opplugin.validator.SrmSupplierRegDeleteValidator;

/**
 * 注册资料删除
 */
public class SrmSupplierRegDeleteOp extends AbstractOperationServicePlugIn {

	private Log log = LogFactory.getLog(this.getClass().getName());

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These fields are loaded with each record. Of them, status is read later, in
		// beginOperationTransaction, to choose which linked users are removed.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("name");
		fieldKeys.add("status");
		fieldKeys.add("auditstatus");
		fieldKeys.add("societycreditcode");
		fieldKeys.add("executeresult");
		fieldKeys.add("billno");
		fieldKeys.add("enable");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		// Only records that passed validation are counted. Selecting three records, for example,
		// cancels the whole operation with the single-record message, so nothing is deleted.
		if (validExtDataEntities.size() > 1) {
			e.setCancelMessage(ResManager.loadKDString("只能删除一条数据。", "SrmSupplierRegDeleteOp_0", "scm-srm-opplugin"));
			e.cancel = true;
			return;
		}
		for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
			DynamicObject supplierregObj = extendedDataEntity.getDataEntity();
			if (WorkflowServiceHelper.inProcess(supplierregObj.getString("id"))) {
				// 流程中的数据不允许删除
				e.setCancelMessage(
						ResManager.loadKDString("流程中的数据不允许删除。", "SrmSupplierRegDeleteOp_1", "scm-srm-opplugin"));
				e.cancel = true;
				return;
			}
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		List<Object> pkList = new ArrayList<>(10);
		List<String> supplierregidList = new ArrayList<>(10);
		for (DynamicObject supplierregObj : e.getDataEntities()) {
			Object status = supplierregObj.get("status");
			// Only status A or B adds the id for user removal, but every record's key goes to
			// pkList. A record with status C therefore keeps its srm_user rows, while the delete
			// is still run on its adm_supplierreg row.
			if (status.toString().equals("A") || status.toString().equals("B")) {
				String supplierregid = supplierregObj.getString("id");
				supplierregidList.add(supplierregid);
			}
			Object pkValue = supplierregObj.getPkValue();
			pkList.add(pkValue);
		}
		log.info("注册资料删除连带删除注册用户集合supplierregidList：" + supplierregidList);
		// The filter matches users by the string ids gathered above, and it runs before the
		// adm_supplierreg delete.
		DeleteServiceHelper.delete("srm_user", new QFilter[] { new QFilter("supplierregid", "in", supplierregidList) });

		deleteAdmSupplierReg(pkList);
	}

	/**
	 * @description 删除对应的注册资料
	 * @param pkList
	 */
	private void deleteAdmSupplierReg(List<Object> pkList) {
		if (pkList == null || pkList.isEmpty()) {
			return;
		}

		OperateOption option = OperateOption.create();
		// All three flags are set to true on the option, and a copy of the option is given to the
		// nested delete operation.
		option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
		option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
		option.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));

		DynamicObject[] adm_supplierregs = BusinessDataServiceHelper.load("adm_supplierreg",
				"id,billno,status,enable", new QFilter[] { new QFilter("id", "in", pkList) });
		OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "adm_supplierreg",
				adm_supplierregs, option.copy());

		// A failed nested delete is only logged. It neither cancels nor throws, so deleting the
		// registration record still goes ahead.
		if (!operationResult.isSuccess()) {
			log.info("调用填写注册资料的删除失败" + operationResult.getAllErrorOrValidateInfo() + operationResult.getMessage());
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SrmSupplierRegDeleteValidator());
		// Stores pds_sup_aptitude under the ignorerefentityids key in this operation's own option.
		this.getOption().setVariableValue("ignorerefentityids", "pds_sup_aptitude");
	}
}
