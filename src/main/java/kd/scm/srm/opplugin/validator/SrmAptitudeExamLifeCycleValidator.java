/*
 * Blocks submission of aptitude exams when a different supplier with the same org, name and social
 * credit code exists, in either of two places. One is srm_supplier with a register, potential or
 * normal status; the other is srm_aptitudeexam with an auditstatus other than "E". One pass over
 * the rows builds two OR-combined filters, and each filter is run as one query. The matches are
 * turned into org+name+code keys, and a second pass checks each row against those keys.
 */
package kd.scm.srm.opplugin.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.constant.SupplierLifeCycleConstant;

public class SrmAptitudeExamLifeCycleValidator extends AbstractValidator {

	@Override
	public void validate() {
		// The "1=1" seeds let the first row's condition be ANDed on, with each later row's
		// condition ORed after it.
		QFilter supplierFilter = QFilter.of("1=1");
		QFilter aptitudeExamFilter = QFilter.of("1=1");
		List<Long> supplierEnableStatus = new ArrayList<Long>(10);
		// 用来辅助校验当前供应商是否可用
		supplierEnableStatus.add(SupplierLifeCycleConstant.SUPSTATUS_REGISTER);
		supplierEnableStatus.add(SupplierLifeCycleConstant.SUPSTATUS_POTENTIAL);
		supplierEnableStatus.add(SupplierLifeCycleConstant.SUPSTATUS_NORMAL);

		// 是否是初次循环
		boolean first = true;
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject dataEntity = rowDataEntity.getDataEntity();
			// id
			long supplierId = dataEntity.getLong("supplier.id");
			// 组织
			long supplierOrg = dataEntity.getLong("supplier.org.id");
			// 名称
			String name = dataEntity.getString("supplier.name");
			// 统一代码
			String societycreditcode = dataEntity.getString("supplier.societycreditcode");
			// The first row's condition is ANDed onto the seed and later rows are ORed; each
			// condition excludes that row's own supplier id, so a row does not match itself.
			if (first) {
				// 首次初始化环境
				supplierFilter.and(new QFilter("org", "=", supplierOrg).and("name", "=", name)
						.and("societycreditcode", "=", societycreditcode).and("supplier_status", "in", supplierEnableStatus)
						.and("id", "!=", supplierId));
				aptitudeExamFilter.and(new QFilter("supplier.org", "=", supplierOrg).and("supplier.name", "=", name)
						.and("supplier.societycreditcode", "=", societycreditcode).and("auditstatus", "!=", "E")
						.and("supplier.id", "!=", supplierId));
				first = false;
			} else {
				// 补充条件
				supplierFilter.or(new QFilter("org", "=", supplierOrg).and("name", "=", name)
						.and("societycreditcode", "=", societycreditcode).and("supplier_status", "in", supplierEnableStatus)
						.and("id", "!=", supplierId));
				aptitudeExamFilter.or(new QFilter("supplier.org", "=", supplierOrg).and("supplier.name", "=", name)
						.and("supplier.societycreditcode", "=", societycreditcode).and("auditstatus", "!=", "E")
						.and("supplier.id", "!=", supplierId));
			}
		}
		// 供应商在供应商库中是否可用
		DynamicObjectCollection srm_supplier = QueryServiceHelper.query("srm_supplier",
				"id,org,name,societycreditcode", new QFilter[] { supplierFilter });
		// 供应商在单据内是否有在审核的
		DynamicObjectCollection srm_aptitudeexam = QueryServiceHelper.query("srm_aptitudeexam",
				"id,supplier.org,supplier.name,supplier.societycreditcode",
				new QFilter[] { aptitudeExamFilter });
		// 可用的供应商
		Set<String> existsSupplier = new HashSet<>(16);
		// 在流程内的供应商
		Set<String> existsAptitude = new HashSet<>(16);

		for (DynamicObject supplier : srm_supplier) {
			String org = supplier.getString("org");
			String name = supplier.getString("name");
			String societycreditcode = supplier.getString("societycreditcode");
			// 组合key值 为组织 + 供应商名称 + 供应商统一代码
			String assembleKey = org + name + societycreditcode;
			existsSupplier.add(assembleKey);
		}
		for (DynamicObject aptitude : srm_aptitudeexam) {
			String org = aptitude.getString("supplier.org");
			String name = aptitude.getString("supplier.name");
			String societycreditcode = aptitude.getString("supplier.societycreditcode");
			// 组合key值 为组织 + 供应商名称 + 供应商统一代码
			String assembleKey = org + name + societycreditcode;
			existsAptitude.add(assembleKey);
		}
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject dataEntity = rowDataEntity.getDataEntity();
			// 组织
			long supplierOrg = dataEntity.getLong("supplier.org.id");
			// 名称
			String name = dataEntity.getString("supplier.name");
			// 统一代码
			String societycreditcode = dataEntity.getString("supplier.societycreditcode");
			// The key is built from the row's org id, name and code in the same order as the query
			// keys, so a row is flagged when any queried record has the same text.
			String assembleKey = supplierOrg + name + societycreditcode;
			if (existsSupplier.contains(assembleKey)) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("当前单据内供应商在供应商库中已存在同名供应商且其状态可用，无法提交。",
						"SrmAptitudeExamLifeCycleValidator_0", "scm-srm-opplugin", new Object[] {}));
			}
			// This check is independent of the one above, so one row can receive both errors.
			if (existsAptitude.contains(assembleKey)) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("当前单据内供应商在资质审查中存在同名供应商且其准入流程未完成，无法提交。",
						"SrmAptitudeExamLifeCycleValidator_1", "scm-srm-opplugin", new Object[] {}));
			}
		}

	}

}
