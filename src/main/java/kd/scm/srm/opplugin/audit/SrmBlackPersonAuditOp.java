/*
 * Audits person blacklist bills before the transaction. Each valid bill is added to the blacklist,
 * and any srm_blackenterprise and srm_blackperson bills whose sourceid equals it are auto-audited.
 * The bill is then either set to the audited status or removed from both blacklists, and the
 * operation is cancelled. Only id and auditstatus are requested beyond the default fields.
 */
package kd.scm.srm.opplugin.audit;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBlackListUtil;

public class SrmBlackPersonAuditOp extends AbstractOperationServicePlugIn {
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		if (!(fieldKeys.contains("id"))) {
			e.getFieldKeys().add("id");
		}
		if (!(fieldKeys.contains("auditstatus"))) {
			e.getFieldKeys().add("auditstatus");
		}
	}

	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();

		for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
			DynamicObject obj = extendedDataEntity.getDataEntity();
			long billId = SrmCommonUtil.getPkValue(obj);
			// The blacklist result decides whether the generated bills are audited. After those
			// audits, resultMap holds the last auto-audit result, if any ran.
			Map<String, Object> resultMap = SrmBlackListUtil.addToBlackList("srm_blackperson",
					SrmCommonUtil.getPkValue(obj));
			if (((Boolean) resultMap.get("succed")).booleanValue()) {
				// Generated bills are matched by sourceid equal to this bill's id, in the
				// enterprise list first and then the person list.
				QFilter[] filters = { new QFilter("sourceid", "=", Long.valueOf(billId)) };
				DynamicObject[] rows = BusinessDataServiceHelper.load("srm_blackenterprise", "id", filters);
				if ((rows != null) && (rows.length > 0)) {
					for (DynamicObject row : rows) {
						resultMap = SrmCommonUtil.autoAuditOp("srm_blackenterprise", row.getLong("id"));
					}
				}
				rows = BusinessDataServiceHelper.load("srm_blackperson", "id", filters);
				if ((rows != null) && (rows.length > 0)) {
					for (DynamicObject row : rows) {
						resultMap = SrmCommonUtil.autoAuditOp("srm_blackperson", row.getLong("id"));
					}
				}
			}

			// A failure undoes the blacklist add for both entity types, keyed by this bill's id,
			// and cancels with the failure message. Bills already audited earlier in the loop keep
			// their status.
			if (((Boolean) resultMap.get("succed")).booleanValue()) {
				obj.set("auditstatus", SrmSupplierStatusEnum.AUDIT.getValue());
			} else {
				SrmBlackListUtil.deleteFromBlackList("srm_blackenterprise", billId);
				SrmBlackListUtil.deleteFromBlackList("srm_blackperson", billId);
				e.setCancelMessage(ResManager.loadResFormat(
						ResManager.loadKDString("审核处理失败，错误原因：%1", "SrmBlackPersonAuditOp_0", "scm-srm-opplugin",
								new Object[0]),
						"SrmBlackPersonAuditOp_0", "scm-srm-opplugin",
						new Object[] { resultMap.get("message") }));
				e.cancel = true;
			}
		}
	}
}
