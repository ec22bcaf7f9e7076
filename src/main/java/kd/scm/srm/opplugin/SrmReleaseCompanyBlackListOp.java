/*
 * Releases enterprises from the blacklist. After SrmReleaseCompanyBlackListValidator passes, the
 * transaction step pushes the selected srm_blackenterprise records through a BOTP conversion whose
 * source and target are both srm_blackenterprise. It then loads the generated records with their
 * reference data and runs the "savedata" operation on them with validation and permission checks
 * turned off. A failed conversion throws and stops the operation; a failed save is only logged.
 */
package kd.scm.srm.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.srm.opplugin.validator.SrmReleaseCompanyBlackListValidator;

/**
 * 企业问题处理-解除-企业问题处理表头
 * 
 *
 */
public class SrmReleaseCompanyBlackListOp extends AbstractOperationServicePlugIn {
	private Log log = LogFactory.getLog(getClass());

	/**
	 * Declares the header fields loaded into the data entities that the validator and the
	 * transaction step receive.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("name");
		e.getFieldKeys().add("description");
		e.getFieldKeys().add("remark");
		e.getFieldKeys().add("isblacklist");
		e.getFieldKeys().add("auditopinion");
		e.getFieldKeys().add("blacklistdeadline");
		e.getFieldKeys().add("status");
		e.getFieldKeys().add("blacktype");
		e.getFieldKeys().add("auditstatus");
		e.getFieldKeys().add("bdsupplier");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();

		PushArgs pushArgs = new PushArgs();
		// Source and target are the same entity, so the conversion rule builds new
		// srm_blackenterprise data from the selected records.
		pushArgs.setSourceEntityNumber("srm_blackenterprise");
		pushArgs.setTargetEntityNumber("srm_blackenterprise");
		// Requests a conversion report, so a failed push carries per-bill messages that are joined
		// below.
		pushArgs.setBuildConvReport(true);

		// One selected row per bill, identified only by its primary key.
		List<ListSelectedRow> selectedRowList = new ArrayList<>(10);
		for (DynamicObject data : dataEntities) {
			ListSelectedRow row = new ListSelectedRow();
			row.setPrimaryKeyValue(data.getPkValue());
			selectedRowList.add(row);
		}

		pushArgs.setSelectedRows(selectedRowList);
		ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
		MainEntityType mainType = EntityMetadataCache.getDataEntityType("srm_blackenterprise");
		// Used when loading the target objects, so their referenced base data is filled through
		// BusinessDataServiceHelper.loadRefence.
		IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
			@Override
			public void fillReferenceData(Object[] datas, IDataEntityType entityType) {
				BusinessDataServiceHelper.loadRefence(datas, entityType);
			}
		};

		// Joins the fail message of every bill report. If they are all empty, a generic localized
		// message is used instead, so the KDBizException never has a blank message.
		if (!result.isSuccess()) {
			StringBuilder message = new StringBuilder();
			result.getBillReports().forEach(row -> message.append(row.getFailMessage()));
			if (message.length() == 0) {
				message.append(ResManager.loadKDString("botp出现异常。", "SrmReleaseCompanyBlackListOp_0", "scm-srm-opplugin"));
			}
			throw new KDBizException(message.toString());
		}
		// Target objects are loaded before release is called, using the same provider and entity
		// type.
		List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
		result.release(refDataProvider, mainType);
		OperateOption option = OperateOption.create();
		// These variables let savedata skip validation, the right check and the data-permission
		// check on the generated records.
		option.setVariableValue("ignoreValidation",String.valueOf(Boolean.TRUE));
		option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
		option.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));

		OperationResult operationResult = OperationServiceHelper.executeOperate("savedata", "srm_blackenterprise",targetData.toArray(new DynamicObject[targetData.size()]), option);
		// On failure, only the ids that did save are logged. Nothing is thrown, so the release
		// operation still completes.
		if(!operationResult.isSuccess()){
			log.info("部分解除黑名单成功："+operationResult.getSuccessPkIds());
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new SrmReleaseCompanyBlackListValidator());
	}

	private DynamicObject newDynamicObject(String pushtype) {
		return BusinessDataServiceHelper.newDynamicObject(pushtype);
	}
}
