/*
 * Handles the audit of sample-exam bills in stages. Before the transaction, it cancels the batch
 * when two or more valid bills refer to aptitude records with the same name. When the transaction
 * begins, it sets each bill's aptitude node or aptitude status and moves the supplier master
 * record to APTITUDE unless it is already SUCCESS. It marks the bill audited and, under the new
 * access flow, runs pushbill for finished bills. At the end, for the audit key only, it records
 * audit info, updates the approval node, and writes sample test results into linked
 * supplier-approval entries.
 */
package kd.scm.srm.opplugin.audit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillEditUtil;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;
import kd.scm.srm.opplugin.util.FlowNodeServiceUtil;
import kd.scm.srm.opplugin.validator.SrmAptitudeNoValidator;
import kd.scm.srm.service.AbstractSrmIsNodeCompleted;
import kd.scm.srm.service.SrmSampleIsNodeCompleted;

import org.apache.commons.collections.CollectionUtils;

/**
 * 
 * 供应商送样表审核执行后，生成审批单
 */
public class SrmSampleExamAuditOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		List<String> fieldKeys = args.getFieldKeys();
		// The first five keys are added only when absent, and the last four are added
		// unconditionally.
		if (!fieldKeys.contains("biztype"))
			args.getFieldKeys().add("biztype");
		if(!fieldKeys.contains("auditstatus"))
			args.getFieldKeys().add("auditstatus");
		if (!fieldKeys.contains("auditopinion"))
			args.getFieldKeys().add("auditopinion");
		if (!fieldKeys.contains("supplier"))
			args.getFieldKeys().add("supplier");
		if (!fieldKeys.contains("aptitudeno"))
			args.getFieldKeys().add("aptitudeno");
		args.getFieldKeys().add("org");
		args.getFieldKeys().add("entryentity.category");
		args.getFieldKeys().add("entryentity.testresult");
		args.getFieldKeys().add("entryentity.categorystatus");
	}
	
	/**
	 * 审核前进行校验，资质审查单编号不能重复
	 * @param args
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		super.beforeExecuteOperationTransaction(args);
		List<ExtendedDataEntity> validExtDataEntities = args.getValidExtDataEntities();
		int size = args.getValidExtDataEntities().size();
		// A single bill has nothing to be compared with, so the duplicate check runs only for two
		// or more bills.
		if (size > 1) {
			String aptitudeEntityName = EntityMetadataCache.getDataEntityType("srm_aptitudeexam").getDisplayName().getLocaleValue();
			String entityName = billEntityType.getDisplayName().getLocaleValue();
			// 单号分隔符
			char rowMark = '、';
			// 冒号
			char colonMark = '：';
			Map<String, StringBuilder> aptitudeOfNumber = new HashMap<>(size);
			List<String> uniqueAptitude = new ArrayList<>(size);
			Set<String> errorAptitude = new HashSet<>(size);
			for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
				String billNo = extendedDataEntity.getBillNo();
				DynamicObject aptitudeDynamicObject = extendedDataEntity.getDataEntity().getDynamicObject("aptitudeno");
				if (Objects.isNull(aptitudeDynamicObject)) {
					continue;
				}
				String aptitudeName = aptitudeDynamicObject.getString("name");
				// Duplicates are keyed by the aptitude record's name. For example, bills S1, S2
				// and S3 that all name N build the text S1、S2、S3, and N enters errorAptitude once.
				if (uniqueAptitude.contains(aptitudeName)) {
					aptitudeOfNumber.get(aptitudeName).append(rowMark).append(billNo);
					errorAptitude.add(aptitudeName);
					continue;
				}
				uniqueAptitude.add(aptitudeName);
				aptitudeOfNumber.put(aptitudeName, new StringBuilder().append(billNo));
			}
			// A found duplicate both fills errorAptitude and shortens uniqueAptitude. Bills
			// without an aptitude record also shorten uniqueAptitude, so the size test alone is
			// not enough.
			if (uniqueAptitude.size() < size && !errorAptitude.isEmpty()) {
				StringBuilder message = new StringBuilder(
						ResManager.loadResFormat(
								ResManager.loadKDString("存在同一资质审查单号对应的多行数据，请重新勾选数据。", "SrmSampleExamAuditOp_1",
										"scm-srm-opplugin", new Object[0]),
								"SrmSampleExamAuditOp_0", "scm-srm-opplugin", new Object[0]));
				for (String aptitudeName : errorAptitude) {
					// Each part reads: aptitude entity name, full-width colon, aptitude name,
					// "->", this entity's name and the joined bill numbers, ending with a
					// full-width semicolon.
					message.append(aptitudeEntityName).append(colonMark)
							.append(aptitudeName).append("->")
							.append(entityName).append(aptitudeOfNumber.get(aptitudeName)).append('；');
				}
				// Cancelling stops the operation for all selected bills, not only the duplicated
				// ones.
				args.setCancel(true);
				args.setCancelMessage(message.toString());
			}
		}
	}
	
	/**
	 * 审核时，更新关联单据的资质送样结果
	 * @param e
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e){
		super.beginOperationTransaction(e);
		List<Long> idList = new ArrayList<>(e.getDataEntities().length);
		boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
		for (DynamicObject obj : e.getDataEntities()) {
			// A bill with no aptitude record skips the node and supplier updates and is only
			// marked audited.
			if (Objects.isNull(obj.getDynamicObject("aptitudeno"))) {
				obj.set("auditstatus",SrmSupplierStatusEnum.AUDIT.getValue());
				continue;
			}
			String bizType = obj.getString("biztype");
			Long aptitudeId = obj.getDynamicObject("aptitudeno").getLong("number");
			DynamicObject org = obj.getDynamicObject("org");
			AbstractSrmIsNodeCompleted isNodeCompleted =new SrmSampleIsNodeCompleted();
			Boolean finished;
			// When the org uses category config, completion is checked by the aptitude value and
			// bill number. Otherwise it is checked by entity name and this bill's primary key.
			if(SrmCategoryConfigUtil.isCategory(org)){
				String billNo = obj.getString("billno");
				finished = isNodeCompleted.isStepCompleted(aptitudeId, new String[] { billNo });
			}else{
				long billId = Long.parseLong(obj.getPkValue().toString());
				finished = isNodeCompleted.isStepCompletedWhenUnUseCategoryParam("srm_sampleexam", billId);
			}
			Map<String,Object> resultMap;
			if (enableNewAccessFlow) {
				resultMap =FlowNodeServiceUtil.setAptitudeNodeStatus(obj,finished);
				// Only finished bills under the new access flow are collected for the single
				// pushbill run after the loop.
				if (finished) {
					idList.add(obj.getLong("id"));
				}
			} else {
				resultMap = SrmBillEditUtil.setAptitudeStatus(bizType,obj,finished);
			}
			// A null map, a missing succed flag or a false flag aborts the transaction. The map's
			// message is shown, or an empty one when the map is null.
			if(resultMap==null || resultMap.get("succed")==null || !(Boolean)resultMap.get("succed")){
				String message = resultMap==null?"":(String)resultMap.get("message");
				throw new KDBizException(ResManager.loadResFormat(
						ResManager.loadKDString("审核操作失败，错误原因：%1", "SrmSampleExamAuditOp_0", "scm-srm-opplugin", new Object[0]),
						"SrmSampleExamAuditOp_0", "scm-srm-opplugin", new Object[]{message}));
			}
			// 修改供应商主数据的审核状态
			long supplierId = SrmCommonUtil.getPkValue(obj.getDynamicObject("supplier"));
			DynamicObject supplierObj = QueryRecordUtil.queryRecordSet("srm_supplier", "auditstatus", "id", supplierId, null, null, null, null, null, null, null, "loadBill",null);

			// 供应商非审核通过状态时 保存为 准入中
			if(supplierObj != null && !supplierObj.getString("auditstatus").equals(SrmSupplierStatusEnum.SUCCESS.getValue())){
				supplierObj.set("auditstatus",SrmSupplierStatusEnum.APTITUDE.getValue());
				SaveServiceHelper.save(new DynamicObject[]{supplierObj});
			}

			obj.set("auditstatus",SrmSupplierStatusEnum.AUDIT.getValue());
		}
		if (!idList.isEmpty()) {
			OperateOption option = OperateOption.create();
			option.setVariableValue("isStrict", "false");
			option.setVariableValue("ishasright", String.valueOf(true));
			// Runs pushbill once for all collected ids, passing isStrict false and ishasright true
			// as option variables.
			OperationServiceHelper.executeOperate("pushbill", "srm_sampleexam", idList.toArray(), option);
		}
	}
	
	
	
	/**
	 * 审核成功后记录审核信息，并更新供应商审批单
	 * @param e
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e){
		super.endOperationTransaction(e);
		for (DynamicObject obj : e.getDataEntities()) {
			if (Objects.isNull(obj.getDynamicObject("aptitudeno"))) {
				continue;
			}
			
			Long aptitudeId = obj.getDynamicObject("aptitudeno").getLong("number");
		}
		
		// 审核成功更新供应商审批表资质审查情况
		String operationKey = e.getOperationKey();
		// The audit-info, node and approval updates below run only for the audit key, even though
		// this event fires for every operation the plugin is bound to.
		if (StringUtils.equals(operationKey, "audit")) {
			DynamicObject[] dataEntities = e.getDataEntities();
			for (DynamicObject obj : dataEntities) {
				if (Objects.nonNull(obj.getDynamicObject("aptitudeno"))) {
					SrmCommonUtil.recordAuditInfo(obj);
				}
			}
			if (SrmCommonUtil.enableNewAccessFlow()) {
				FlowNodeServiceUtil.setSupapproveNodeStatus(e.getDataEntities(),true);
			}
			updateAptitudeExam(e.getDataEntities(),"srm_supapprove");
		}
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new SrmAptitudeNoValidator());
	}
	
	/**
	 * 审核后更新供应商审批单分录的送样结果
	 * 
	 * @param objects
	 * @param billType
	 */
	private void updateAptitudeExam(final DynamicObject[] objects, final String billType) {
		// Builds a map of aptitude id to (entry category id to entry row) for each bill that has
		// an aptitude record. A later bill with the same aptitude id replaces the earlier bill's
		// map.
		List<Long> aptitudeIds = new ArrayList<>(objects.length);
		Map<Long, Map<Long, DynamicObject>> mapAptitudeOfCategoryEntry =
				new HashMap<>((int)(objects.length/0.75));
		for (final DynamicObject object : objects) {
			final DynamicObject dynamicObject = object.getDynamicObject("aptitudeno");
			if (!Objects.isNull(dynamicObject)) {
				final Long aptitudeId = dynamicObject.getLong("id");
				aptitudeIds.add(aptitudeId);
				final DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
				// 存储单据分录物料分类信息
				final Map<Long, DynamicObject> mapAptitudeOfCategory =
						new HashMap<>();
				for (DynamicObject row : entryentity) {
					final Long category = row.getLong("category_id");
					// If several entry rows share a category, only the last row is kept.
					mapAptitudeOfCategory.put(category, row);
				}
				mapAptitudeOfCategoryEntry.put(aptitudeId, mapAptitudeOfCategory);
			}
		}
		
		// 没有关联资质审查单的单据无需更新
		if (CollectionUtils.isEmpty(aptitudeIds)) {
			// Returns before any query or save when no bill has an aptitude record.
			return;
		}
		
		QFilter qFilter = new QFilter("aptitudeno", "in", aptitudeIds);

		try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
				"srm_aptitudeexam", "id,isapprove,hasapprove",
				new QFilter[] {new QFilter("id", "in", aptitudeIds)}, "id")) {
			// Removes the ids of aptitude exams that need no sample (isapprove false) or already
			// have one (hasapprove true).
			dataSet.forEach(row -> {
				// 资质审查状态
				boolean hasSample = row.getBoolean("hasapprove");
				// 送样需求
				boolean isSample = row.getBoolean("isapprove");
				// 如果无需送样、已送样的资质审查单无需更新
				if (!isSample || hasSample) {
					aptitudeIds.remove(row.getLong("id"));
				}
			});
		}
		
		List<Long> approvePkIds = new ArrayList<>();
		// Collects the ids of billType bills whose aptitudeno is in the list and whose billstatus
		// is A.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), billType,
				"id", new QFilter[] {qFilter.and(new QFilter("billstatus", "=", "A"))},
				"id")) {
			dataSet.forEach(row -> {
				approvePkIds.add(row.getLong("id"));
			});
		}

		// 更新供应商审批单资质审查情况
		final DynamicObject[] supplierapprove = BusinessDataServiceHelper.load(approvePkIds.toArray(),
				EntityMetadataCache.getDataEntityType(billType));
		for (DynamicObject bill : supplierapprove) {
			Long aptitudeId = bill.getDynamicObject("aptitudeno").getLong("id");
			// For each approval bill, queries the audited sample-exam entries whose
			// aptitudeno.number equals that bill's aptitude id and whose auditstatus is AUDIT.
			// This runs one query per approval bill.
			DynamicObjectCollection sampleObjs = QueryServiceHelper.query("srm_sampleexam",
							"id,entryentity.category.id,entryentity.material.id,entryentity.testresult",
							new QFilter[] {new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal())
									.and(new QFilter("aptitudeno.number", "=", aptitudeId))
									.and(new QFilter("auditstatus", "=", SrmSupplierStatusEnum.AUDIT.getValue()))});
			final DynamicObjectCollection approveentryentity = bill.getDynamicObjectCollection("entryentity");
			final Map<Long, DynamicObject> mapAptitudeOfCategory = mapAptitudeOfCategoryEntry.get(aptitudeId);
			for (DynamicObject row : approveentryentity) {
				DynamicObject rowCategory = row.getDynamicObject("category");
				if(rowCategory == null){
					continue;
				}
				long categoryId = rowCategory.getLong("id");
				long materialId = 0;
				if(row.getDynamicObject("material") != null){
					materialId = row.getDynamicObject("material").getLong("id");
				}
				String categoryType = row.getString("categorytype");
				DynamicObject sampleObj = null;
				// This default stays when no sample entry matches the row's category or material.
				String sampleObjTestresult = "3";
				for (DynamicObject tmpObj: sampleObjs) {
					// Category type B matches sample entries by category id. Any other type
					// matches by material id, and a row without a material uses 0.
					if(categoryType.equals("B")){
						long curcategoryId = tmpObj.getLong("entryentity.category.id");
						if(curcategoryId != categoryId){
							continue;
						}
						// The first match sets the result to 2, and the scan goes on until an
						// entry with testresult 1 sets it to 1 and stops. For example, results 2
						// then 1 for one category end at 1, with the second entry's id.
						if(sampleObj == null){
							sampleObj = tmpObj;
							sampleObjTestresult = "2"; //不合格
						}
						String testresult = tmpObj.getString("entryentity.testresult");
						if(!testresult.equals("1")) { //非合格的跳过
							continue;
						}
						//合格的返回
						sampleObj = tmpObj;
						sampleObjTestresult = "1"; //合格
						break;
					}else{
						long curmaterialId = tmpObj.getLong("entryentity.material.id");
						if (curmaterialId != materialId) {
							continue;
						}
						if (sampleObj == null) {
							sampleObj = tmpObj;
							sampleObjTestresult = "2"; //不合格
						}
						String testresult = tmpObj.getString("entryentity.testresult");
						if(!testresult.equals("1")) { //非合格的跳过
							continue;
						}
						//合格的返回
						sampleObj = tmpObj;
						sampleObjTestresult = "1"; //合格
						break;
					}
				}
				Long category = row.getLong("category_id");
				// The test result is written only when an audited bill had an entry in this
				// category. The sample number is set whenever any sample entry matched.
				DynamicObject data = mapAptitudeOfCategory.get(category);
				
				if (data != null) {
					row.set("testresult",sampleObjTestresult);
				}
				if (sampleObj != null) {
					row.set("sampleno_id",sampleObj.getString("id"));
				}
				
			}
		}
		// Saves all loaded approval bills together, including any whose rows did not change.
		SaveServiceHelper.save(supplierapprove);
	}
	
}
