/*
 * Pushes each audited srm_supquestion bill to srm_questioncomp through the conversion service,
 * which creates and saves the new bills in one call. The new bills are then reloaded, their
 * suppliers are fetched in one batch query, and each bill's bizpartner is filled from its supplier
 * before a second save. If the push fails, the fail messages of all source bills are joined,
 * logged and thrown.
 */
package kd.scm.srm.opplugin.audit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 审核，自动下推供应商调查表
 */
public class SrmQuestionAudit extends AbstractOperationServicePlugIn {

	protected Log log = LogFactory.getLog(this.getClass());

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads these fields onto the data entities passed to the later events of this operation.
		e.getFieldKeys().add("sunsupquestion");
		e.getFieldKeys().add("entryentity");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {

	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		DynamicObject[] dataEntities = e.getDataEntities();
		PushArgs pushArgs = new PushArgs();// 供应商调查单
		pushArgs.setSourceEntityNumber("srm_supquestion");
		pushArgs.setTargetEntityNumber("srm_questioncomp");
		// The conversion builds a report for each source bill, and the failure branch reads these
		// reports for its message.
		pushArgs.setBuildConvReport(true);

		List<ListSelectedRow> selectedRowList = new ArrayList<>(12);
		for (DynamicObject dataEntity : dataEntities) {
			ListSelectedRow listSelectedRow = new ListSelectedRow();
			listSelectedRow.setPrimaryKeyValue(dataEntity.getPkValue());
			selectedRowList.add(listSelectedRow);
		}
		pushArgs.setSelectedRows(selectedRowList);
		// pushAndSave both converts and saves, so the target bills already exist when their ids
		// are read below.
		ConvertOperationResult result = ConvertServiceHelper.pushAndSave(pushArgs);
		if (result.isSuccess()) {
			Set<Object> targetBillIds = result.getTargetBillIds();
			DynamicObject[] targetBills =
					BusinessDataServiceHelper.load("srm_questioncomp", "supplier,bizpartner",
							new QFilter[] {new QFilter("id", "in", targetBillIds)});
			// An empty id set loads no bills, so both the supplier query and the second save are
			// skipped.
			if (targetBills.length > 0) {
				// Bills that share a supplier repeat its id here, but the in filter still returns
				// one row per supplier.
				List<Long> supplierIds =
						Arrays.stream(targetBills).map(x -> x.getLong("supplier.id")).collect(Collectors.toList());
				DynamicObjectCollection suppliers = QueryServiceHelper.query("srm_supplier", "id,bizpartner",
						new QFilter[] {new QFilter("id", "in", supplierIds)});
				Long bizpartner;
				for (DynamicObject targetBill : targetBills) {
					long supId = targetBill.getLong("supplier.id");
					// Each generated bill takes bizpartner from the supplier row with the same id.
					// When no row matches, or the supplier has no partner, the field keeps its pushed value.
					for (DynamicObject supplier : suppliers) {
						if (supId == supplier.getLong("id")) {
							bizpartner = supplier.getLong("bizpartner");
							if (bizpartner != 0L) {
								targetBill.set("bizpartner", bizpartner);
							}
						}
					}
				}
				// Saves the bizpartner changes to bills that the push had already saved once.
				SaveServiceHelper.save(targetBills);
			}
			log.info(targetBillIds.toString());
		} else {
			List<SourceBillReport> billReports = result.getBillReports();
			StringBuilder message = new StringBuilder();
			for (SourceBillReport row : billReports) {
				message.append(row.getFailMessage());
			}
			log.info(message.toString());
			// Throwing makes the operation fail, with the joined fail messages as its text.
			throw new KDBizException(message.toString());
		}

	}

}
