/*
 * Starts a mobile inspection for each selected on-site exam. In the transaction step, each
 * srm_sceneexam bill is marked with auditstatus "E" and pushed on its own through BOTP to
 * srm_mobileinspect. The generated records are then loaded with reference data and saved. A failed
 * push or save throws KDException, so later bills in the selection are not processed.
 * SrmSceneMobileInspectValidator is registered to run before this step.
 */
package kd.scm.srm.opplugin;

import java.util.ArrayList;
import java.util.List;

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
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.srm.opplugin.validator.SrmSceneMobileInspectValidator;

public class SrmSceneMobileInspectOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();

		for (DynamicObject data : dataEntities) {
			// Changes only the in-memory exam entity; this method does not save it.
			data.set("auditstatus", "E");
			PushArgs pushArgs = new PushArgs();
			pushArgs.setSourceEntityNumber("srm_sceneexam");
			pushArgs.setTargetEntityNumber("srm_mobileinspect");
			pushArgs.setBuildConvReport(true);

			// Each push carries a single row, so a conversion failure is reported for exactly one
			// exam.
			List<ListSelectedRow> selectedRowList = new ArrayList<>();
			ListSelectedRow row = new ListSelectedRow();
			row.setPrimaryKeyValue(data.getPkValue());
			selectedRowList.add(row);
			pushArgs.setSelectedRows(selectedRowList);

			ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
			if (!result.isSuccess()) {
				StringBuilder message = new StringBuilder();
				// Joins the report messages; if all are empty, the generic localized "botp"
				// message is used instead.
				result.getBillReports().forEach(report -> message.append(report.getFailMessage()));
				if (message.length() == 0) {
					message.append(ResManager.loadKDString("botp出现异常。", "SrmSceneMobileInspectOp_0", "scm-srm-opplugin"));
				}
				throw new KDException(message.toString());
			} else {
				MainEntityType mainType = EntityMetadataCache.getDataEntityType("srm_mobileinspect");
				// Fills referenced base data on the generated mobile inspection objects as they
				// are loaded.
				IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
					@Override
					public void fillReferenceData(Object[] datas, IDataEntityType entityType) {
						BusinessDataServiceHelper.loadRefence(datas, entityType);
					}
				};
				List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
				DynamicObject[] tarData = targetData.toArray(new DynamicObject[targetData.size()]);
				// Saves the generated records with no operate option. Any failure message is
				// rethrown as a KDException.
				OperationResult operationResult = SaveServiceHelper.saveOperate("srm_mobileinspect", tarData, null);
				if (!operationResult.isSuccess()) {
					throw new KDException(operationResult.getMessage());
				}
			}
		}
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SrmSceneMobileInspectValidator());
	}
}
