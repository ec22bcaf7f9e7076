/*
 * Checks temporary-admission applications on submit against two conditions for each base supplier.
 * The supplier must not already have a temporary bill with tempstatus "B", and its status must not
 * equal NORMAL_ID. The batch's suppliers go into one map of base supplier records and one map back
 * to the bill, both keyed by supplier id. Each query covers only suppliers still in supplierMap,
 * and the first query removes those it reports, so a supplier gets at most one of the two
 * messages.
 */
package kd.scm.srm.opplugin.validator;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 准入临时生效申请单提交校验类
 */
public class SrmSupApproveTempValidator extends AbstractValidator {
	private static final Long NORMAL_ID = 880835462149703680L;// 正式供应商

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Both maps are keyed by supplier id, so when two bills name the same supplier, the later
		// bill replaces the earlier one and messages go to the later bill.
		Map<Long, DynamicObject> supplierMap = new HashMap<>(dataEntities.length);
		Map<Long, ExtendedDataEntity> rowDataMap = new HashMap<>(dataEntities.length);
		for (final ExtendedDataEntity rowData : dataEntities) {
			final DynamicObject dyo = rowData.getDataEntity();
			DynamicObject srmsupplier = dyo.getDynamicObject("supplier");
			DynamicObject bdsupplier = null;
			// Bills with no SRM supplier, or with no linked base supplier, take part in neither
			// check.
			if (srmsupplier != null) {
				bdsupplier = srmsupplier.getDynamicObject("supplier");
				if (bdsupplier != null) {
					// The cast requires the base supplier's primary key to be a Long.
					Long supId = (Long) (bdsupplier.getPkValue());
					supplierMap.put(supId, bdsupplier);
					rowDataMap.put(supId, rowData);
				}
			}
		}
		if (!supplierMap.isEmpty()) {
			// 校验供应商是否有生效的临时准入申请单（在有效期内的供应商临时生效单无需提交，点击提交时进行校验，做嵌套拦截）
			QFilter qFilter = new QFilter("supplier.supplier", "in", supplierMap.keySet());
			qFilter.and("tempstatus", "=", "B");
			// The alias bdsupplierid lets each result row be matched back to the maps by base
			// supplier id.
			DynamicObjectCollection tempList = QueryServiceHelper.query("srm_supapprovetemp",
					"id,billno,supplier.supplier bdsupplierid", qFilter.toArray());
			if (tempList != null && !tempList.isEmpty()) {
				for (DynamicObject temp : tempList) {
					Long supId = temp.getLong("bdsupplierid");
					DynamicObject supTemp = supplierMap.remove(supId);
					// A second bill in force for the same supplier was already reported.
					if (supTemp == null) {
						continue;
					}
					addErrorMessage(rowDataMap.get(supId), MessageFormat.format(
							ResManager.loadKDString("供应商“{0}”存在已生效的临时生效单，无需提交。",
									"SrmSupApproveTempValidator_0", "scm-srm-opplugin", new Object[0]),
							supTemp.get("name")));
				}
			}
		}

		// 正式供应商无需进行临时生效流程
		if (!supplierMap.isEmpty()) {
			QFilter qFilter = new QFilter("id", "in", supplierMap.keySet());
			DynamicObjectCollection spList = QueryServiceHelper.query("bd_supplier",
					"id,number,name,supplier_status,supplier_status.number,supplier_status.name", qFilter.toArray());
			if (spList != null && !spList.isEmpty()) {
				for (DynamicObject temp : spList) {
					Long supId = temp.getLong("id");
					Long status = temp.getLong("supplier_status");
					// Long.equals is used because == on two boxed Long values would compare
					// identity.
					if (NORMAL_ID.equals(status)) {
						addErrorMessage(rowDataMap.get(supId), ResManager.loadKDString("正式供应商无需进行临时生效流程。",
								"SrmSupApproveTempValidator_1", "scm-srm-opplugin", new Object[0]));
					}
				}
			}
		}

	}

}
