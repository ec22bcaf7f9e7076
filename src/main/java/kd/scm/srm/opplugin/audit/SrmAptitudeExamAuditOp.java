/*
 * Handles the audit operation on aptitude exam bills. It asks the platform to load the fields the
 * later events read, then marks each valid bill as audited before the transaction runs. After the
 * audit transaction it records audit info for each bill and pushes downstream bills. With the new
 * access flow enabled, only bills whose examresult is "0" are pushed: either through
 * FlowNodeServiceUtil or by a "pushbill" operation, depending on isautopush. Otherwise every bill
 * is pushed one at a time through SrmAptitudeAuditBotpUtil.
 */
package kd.scm.srm.opplugin.audit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmAptitudeOpTemplate;
import kd.scm.srm.opplugin.util.FlowNodeServiceUtil;
import kd.scm.srm.service.SrmAptitudeAuditBotpUtil;

public class SrmAptitudeExamAuditOp extends AbstractOperationServicePlugIn implements SrmAptitudeOpTemplate {

	private static Log log = LogFactory.getLog(SrmAptitudeExamAuditOp.class);

	/**
	 * Requests the fields the later events read, because only prepared properties are loaded on
	 * the data entities. The first five are added only when absent; the rest are appended without
	 * a check.
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		if (!(fieldKeys.contains("biztype"))) {
			e.getFieldKeys().add("biztype");
		}
		if (!(fieldKeys.contains("auditstatus"))) {
			e.getFieldKeys().add("auditstatus");
		}
		if (!(fieldKeys.contains("auditopinion"))) {
			e.getFieldKeys().add("auditopinion");
		}
		if (!(fieldKeys.contains("supplier"))) {
			e.getFieldKeys().add("supplier");
		}
		if (!(fieldKeys.contains("group"))) {
			e.getFieldKeys().add("group");
		}
		e.getFieldKeys().add("isscene");
		e.getFieldKeys().add("issample");
		e.getFieldKeys().add("ismaterial");
		e.getFieldKeys().add("isapprove");
		e.getFieldKeys().add("examresult");
		e.getFieldKeys().add("isautopush");
		// Access-flow node entry fields, needed when the new access flow is enabled.
		fieldKeys.add("entry_node");
		fieldKeys.add("nodestatus");
		fieldKeys.add("nodebilldate");
		fieldKeys.add("nodebilldate");
		fieldKeys.add("accessnode");
	}

	/**
	 * Sets auditstatus to the AUDIT value on each valid bill before the transaction saves it.
	 * resultMap is cleared after each bill so no result carries over to the next one.
	 */
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		Map<String, Object> resultMap = new HashMap<String, Object>(1024);
		for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
			DynamicObject obj = extendedDataEntity.getDataEntity();
			resultMap.put("succed", Boolean.TRUE);
			if (((Boolean) resultMap.get("succed")).booleanValue())
				obj.set("auditstatus", SrmSupplierStatusEnum.AUDIT.getValue());
			else {
				e.setCancelMessage(ResManager.loadResFormat(
						ResManager.loadKDString("审核处理失败，错误原因：%1", "SrmAptitudeExamAuditOp_0", "scm-srm-opplugin",
								new Object[0]),
						"SrmAptitudeExamAuditOp_0", "scm-srm-opplugin",
						new Object[] { resultMap.get("message") }));
				e.cancel = true;
			}
			resultMap.clear();
		}
	}

	/**
	 * Acts only for the "audit" operation key and runs after the transaction has finished.
	 */
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String operationKey = e.getOperationKey();
		if (StringUtils.equals(operationKey, "audit")) {
			// The flag is read once and applies to every bill in this batch.
			boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
			DynamicObject[] dataEntities = e.getDataEntities();
			//新准入流程中自动推单的单据
			Set<Long> autoPushBillIds = new HashSet<>(dataEntities.length);
			//新准入流程中通过推单操作处理的单据
			Set<Long> pushOpBillIds = new HashSet<>(dataEntities.length);
			for (DynamicObject obj : dataEntities) {
				// 处理审核记录
				SrmCommonUtil.recordAuditInfo(obj);
				Object pkValue = obj.getPkValue();
				if (enableNewAccessFlow) {
					String examresult = obj.getString("examresult");
					boolean isautopush = obj.getBoolean("isautopush");
					// In the new flow only examresult "0" bills are pushed; the other bills get
					// only the audit record written above.
					if ("0".equals(examresult))
					{
						 // The cast requires the primary key to be a Long.
						 Long id = (Long)pkValue;
						if(isautopush)
							autoPushBillIds.add(id);
						else
							pushOpBillIds.add(id);
					}
				} else {
					SrmAptitudeAuditBotpUtil srmAptitudeAuditBotpUtil = new SrmAptitudeAuditBotpUtil();
					srmAptitudeAuditBotpUtil.aptitudePushBill(new Object[] { pkValue });
				}
			}
			// Each push runs once for the whole collected set rather than once per bill.
			if (!autoPushBillIds.isEmpty()) {
				FlowNodeServiceUtil.pushBill(autoPushBillIds);
			}
			if(!pushOpBillIds.isEmpty())
			{
				// isStrict "false" and ishasright "true" are passed as string variables to the
				// pushbill operation on srm_aptitudeexam.
				OperateOption option = OperateOption.create();
				option.setVariableValue("isStrict", "false");
				option.setVariableValue("ishasright", String.valueOf(true));
				OperationServiceHelper.executeOperate("pushbill", "srm_aptitudeexam", pushOpBillIds.toArray(),option);
			}
		}
	}

}
