/*
 * Rejects submission of a supplier registration whose account phone, company name or social credit
 * code already appears elsewhere. validate runs three independent checks on each row. Each check
 * returns a map with a Boolean "succed" and, on failure, a "message". Every failing check adds its
 * own error, so one row can get up to three. Each check queries several entities through isExist
 * and builds one message from a prefix, the value and the matching source names joined by "、"; the
 * name and credit-code checks also read the supplier lifecycle setting, which narrows which
 * sources count.
 */
package kd.scm.srm.opplugin.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SupplierLifeCycleManagerUtil;

/**
 * 提交校验器
 */
public class SrmSupplierRegSubmitValidator extends AbstractValidator {

	public void validate() {
		for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
			Map<String, Object> resultMap = valRepeatPhone(rowDataEntity);
			// The cast relies on each check putting "succed" into its map before doing anything
			// else, which all three do.
			if (!(Boolean) resultMap.get("succed")) {
				this.addErrorMessage(rowDataEntity, String.valueOf(resultMap.get("message")));
			}
			resultMap = valRepeatName(rowDataEntity);
			if (!(Boolean) resultMap.get("succed")) {
				this.addErrorMessage(rowDataEntity, String.valueOf(resultMap.get("message")));
			}

			resultMap = valRepeatCreditno(rowDataEntity);
			if (!(Boolean) resultMap.get("succed")) {
				this.addErrorMessage(rowDataEntity, String.valueOf(resultMap.get("message")));
			}

		}
	}

	/**
	 * Looks for the phone as an srm_user number, a bos_user phone or email (rows with enable 1
	 * only), or the phone of another registration; the id != pkValue filter keeps the row being
	 * submitted from matching itself.
	 */
	private Map<String, Object> valRepeatPhone(ExtendedDataEntity rowDataEntity) {
		Map<String, Object> res = new HashMap<>();
		res.put("succed", Boolean.TRUE);
		DynamicObject dataEntity = rowDataEntity.getDataEntity();
		String phone = dataEntity.getString("phone");
		Object pkValue = dataEntity.getPkValue();// 当前对象id
		QFilter defFilter = new QFilter("enable", "=", "1");
		QFilter otherBillFilter = new QFilter("id", "!=", pkValue);
		// All four queries run even for a blank phone; their results are used only when the phone
		// has text.
		boolean existSrmUser = isExist("srm_user","number",phone, defFilter);
		boolean existSrmSupplierReg = isExist("srm_supplierreg","phone",phone, otherBillFilter);
		boolean existBosUserPhone = isExist("bos_user","phone",phone, defFilter);
		boolean existBosUserEmail = isExist("bos_user","email",phone, defFilter);
		StringBuilder msg = new StringBuilder();
		StringBuilder sourceNames = new StringBuilder();
		// first records whether a source name is already listed, so "、" is written only between
		// names, never before the first.
		boolean first = true;

		if (StringUtils.isNotBlank(phone)
				&& (existSrmUser || existSrmSupplierReg || existBosUserPhone || existBosUserEmail)) {
			msg.append(ResManager.loadKDString("账号", "SrmSupplierRegSubmitValidator_1", "scm-srm-opplugin"));
			res.put("succed", Boolean.FALSE);
			msg.append(phone);
			if (existSrmUser) {
				first = false;
				sourceNames.append(ResManager.loadKDString("协同注册用户", "SrmSupplierRegSubmitValidator_3", "scm-srm-opplugin"));
			}
			if (existSrmSupplierReg) {
				if (!first) {
					sourceNames.append("、");
				}
				first = false;
				sourceNames.append(ResManager.loadKDString("协同注册资料", "SrmSupplierRegSubmitValidator_4", "scm-srm-opplugin"));
			}
			if (existBosUserPhone) {
				if (!first) {
					sourceNames.append("、");
				}
				first = false;
				sourceNames.append(
						ResManager.loadKDString("主数据人员手机号", "SrmSupplierRegSubmitValidator_5", "scm-srm-opplugin"));
			}
			// Example: matches in srm_user and as a bos_user email give "协同注册用户、主数据人员邮箱". This
			// last branch does not update first because no name can follow it.
			if (existBosUserEmail) {
				if (!first) {
					sourceNames.append("、");
				}
				sourceNames.append(
						ResManager.loadKDString("主数据人员邮箱", "SrmSupplierRegSubmitValidator_6", "scm-srm-opplugin"));
			}
			// The fixed wording is loaded, its %1 is filled with the joined source names, and the
			// result is appended after the account prefix and the phone.
			msg.append(ResManager.loadResFormat(ResManager.loadKDString("已于%1中存在。", "SrmSupplierRegSubmitValidator_2", "scm-srm-opplugin"),"SrmSupplierRegSubmitValidator_2", "scm-srm-opplugin",sourceNames.toString()));
			res.put("message", msg.toString());
		}

		return res;
	}

	/**
	 * Checks the company name against srm_user enterprise, other registrations, bd_supplier,
	 * srm_issuerfi rows with billstatus B, and srm_blackenterprise rows with auditstatus C.
	 */
	private Map<String, Object> valRepeatName(ExtendedDataEntity rowDataEntity) {
		Map<String, Object> res = new HashMap<>();
		res.put("succed", Boolean.TRUE);
		DynamicObject dataEntity = rowDataEntity.getDataEntity();
		String name = dataEntity.getString("name");
		Object pkValue = dataEntity.getPkValue();// 当前对象id
		QFilter defFilter = new QFilter("billstatus", "=", "B");
		QFilter otherBillFilter = new QFilter("id", "!=", pkValue);
		QFilter auditedFilter = new QFilter("auditstatus", "=", "C");
		boolean existSrmUser = isExist("srm_user","enterprise",name, null);
		boolean existSrmSupplierReg = isExist("srm_supplierreg","name",name, otherBillFilter);
		boolean existBdSupplier = isExist("bd_supplier","name",name, null);
		boolean existIssueRfi = isExist("srm_issuerfi","suppliername",name, defFilter);
		boolean existBlackEnterprise = isExist("srm_blackenterprise","name",name, auditedFilter);
		
		String societycreditcode = dataEntity.getString("societycreditcode");
		boolean enableSupplierLifeCycleManager = SupplierLifeCycleManagerUtil.isEnableSupplierLifeCycleManager();
		// quitOrgSet is built from the name, the credit code and the current id. When lifecycle
		// management is on and this set is non-empty, only a blacklist match can fail the check.
		Set<Long> quitOrgSet = SupplierLifeCycleManagerUtil.getQuitOrInvalidOrgExcludeCurBillSet(name, societycreditcode, pkValue);

		StringBuilder msg = new StringBuilder();
		StringBuilder sourceNames = new StringBuilder();
		boolean first = true;
		if (StringUtils.isNotBlank(name)) {
			if (existSrmUser || existSrmSupplierReg || existBdSupplier || existIssueRfi || existBlackEnterprise) {
				 // With lifecycle management on and an empty quitOrgSet this block still runs, but
				 // the bd_supplier branch below is skipped, so a name found only in bd_supplier
				 // passes.
				 if (!enableSupplierLifeCycleManager || quitOrgSet.size() == 0) {
					// The prefix is written before it is known whether any source will be listed;
					// it is only used once sourceNames gains an entry.
					msg.append(ResManager.loadResFormat("供应商%1", "SrmSupplierRegSubmitValidator_8", "scm-srm-opplugin", name));
					if (existSrmUser) {
						res.put("succed", Boolean.FALSE);
						first = false;
						sourceNames.append(ResManager.loadKDString("协同注册用户", "SrmSupplierRegSubmitValidator_3",
								"scm-srm-opplugin"));
					}
					if (existSrmSupplierReg) {
						res.put("succed", Boolean.FALSE);
						if (!first) {
							sourceNames.append("、");
						}
						first = false;
						sourceNames.append(ResManager.loadKDString("协同注册资料", "SrmSupplierRegSubmitValidator_4",
								"scm-srm-opplugin"));
					}
					
					if (!enableSupplierLifeCycleManager && existBdSupplier) {
						res.put("succed", Boolean.FALSE);
						if (!first) {
							sourceNames.append("、");
						}
						first = false;
						sourceNames.append(ResManager.loadKDString("主数据供应商", "SrmSupplierRegSubmitValidator_9", "scm-srm-opplugin"));
					}
					if (existIssueRfi) {
						res.put("succed", Boolean.FALSE);
						if (!first) {
							sourceNames.append("、");
						}
						first = false;
						sourceNames.append(
								ResManager.loadKDString("发放RFI", "SrmSupplierRegSubmitValidator_10", "scm-srm-opplugin"));
					}
				}
				// The blacklist match is tested outside the lifecycle gate, so it applies in every
				// mode.
				if (existBlackEnterprise) {
					res.put("succed", Boolean.FALSE);
					if(!first) {
						sourceNames.append("、");
					} else {
						// msg is empty only when the gated block was skipped; if that block ran
						// without listing a source, its prefix is already in msg and is reused.
						// Example: lifecycle on, quitOrgSet empty, name in bd_supplier and the
						// blacklist: the prefix comes from the gated block, bd_supplier is
						// skipped, and the message names only 企业黑名单.
						if (msg.length() == 0) {
							msg.append(ResManager.loadResFormat("供应商%1", "SrmSupplierRegSubmitValidator_8", "scm-srm-opplugin", name));
						}
					}
						sourceNames.append(
								ResManager.loadKDString("企业黑名单", "SrmSupplierRegSubmitValidator_11", "scm-srm-opplugin"));
				}
			}
		}
		// "succed" is false exactly when sourceNames is non-empty, so a message is set only together with
		// a failure.
		if (sourceNames.length() > 0) {
			msg.append(ResManager.loadResFormat(ResManager.loadKDString("已于%1中存在。", "SrmSupplierRegSubmitValidator_2", "scm-srm-opplugin"),"SrmSupplierRegSubmitValidator_2", "scm-srm-opplugin",sourceNames.toString()));
			res.put("message", msg.toString());
		}
		

		return res;
	}

	/**
	 * Follows the name check's pattern, keyed on the social credit code: srm_user creditno, other
	 * registrations, bd_supplier, and srm_blackenterprise rows with auditstatus C matched on
	 * number. There is no RFI source here.
	 */
	private Map<String, Object> valRepeatCreditno(ExtendedDataEntity rowDataEntity) {
		Map<String, Object> res = new HashMap<>();
		res.put("succed", Boolean.TRUE);
		DynamicObject dataEntity = rowDataEntity.getDataEntity();
		String societycreditcode = dataEntity.getString("societycreditcode");
		Object pkValue = dataEntity.getPkValue();// 当前对象id
		QFilter defFilter = new QFilter("auditstatus", "=", "C");
		QFilter otherBillFilter = new QFilter("id", "!=", pkValue);
		boolean existSrmUser = isExist("srm_user","creditno",societycreditcode, null);
		boolean existSrmSupplierReg = isExist("srm_supplierreg","societycreditcode",societycreditcode, otherBillFilter);
		boolean existBdSupplier = isExist("bd_supplier","societycreditcode",societycreditcode, null);
		boolean existBlackEnterprise = isExist("srm_blackenterprise","number",societycreditcode, defFilter);
		
		String name = dataEntity.getString("name");
		boolean enableSupplierLifeCycleManager = SupplierLifeCycleManagerUtil.isEnableSupplierLifeCycleManager();
		// name is read for this lifecycle lookup and is used again by the in-progress admission
		// check at the end.
		Set<Long> quitOrgSet = SupplierLifeCycleManagerUtil.getQuitOrInvalidOrgExcludeCurBillSet(name, societycreditcode, pkValue);

		StringBuilder msg = new StringBuilder();
		StringBuilder sourceNames = new StringBuilder();
		boolean first = true;
		if (StringUtils.isNotBlank(societycreditcode)) {
			if (existSrmUser || existSrmSupplierReg || existBdSupplier || existBlackEnterprise) {
				 // bd_supplier counts only with lifecycle management off. With it on and
				 // quitOrgSet non-empty, only the blacklist is considered.
				 if (!enableSupplierLifeCycleManager || quitOrgSet.size() == 0) {
					msg.append(ResManager.loadResFormat("企业信用代码%1", "SrmSupplierRegSubmitValidator_12", "scm-srm-opplugin", societycreditcode));
					if (existSrmUser) {
						res.put("succed", Boolean.FALSE);
						first = false;
						sourceNames.append(ResManager.loadKDString("协同注册用户", "SrmSupplierRegSubmitValidator_3", "scm-srm-opplugin"));
					}
					if (existSrmSupplierReg) {
						res.put("succed", Boolean.FALSE);
						if (!first) {
							sourceNames.append("、");
						}
						first = false;
						sourceNames.append(ResManager.loadKDString("协同注册资料", "SrmSupplierRegSubmitValidator_4", "scm-srm-opplugin"));
					}
					
					if (!enableSupplierLifeCycleManager && existBdSupplier) {
						res.put("succed", Boolean.FALSE);
						if (!first) {
							sourceNames.append("、");
						}
						first = false;
						sourceNames.append(
								ResManager.loadKDString("主数据供应商", "SrmSupplierRegSubmitValidator_9", "scm-srm-opplugin"));
					}
				}
				
				if (existBlackEnterprise) {
					res.put("succed", Boolean.FALSE);
					if(!first) {
						sourceNames.append("、");
					} else {
						// This applies the same prefix rule as valRepeatName: the prefix is added
						// only if the gated block did not already write it.
						if (msg.length() == 0) {
							res.put("succed", Boolean.FALSE);
							msg.append(ResManager.loadResFormat("企业信用代码%1", "SrmSupplierRegSubmitValidator_12", "scm-srm-opplugin", societycreditcode));
						}
					}
						sourceNames.append(
								ResManager.loadKDString("企业黑名单", "SrmSupplierRegSubmitValidator_11", "scm-srm-opplugin"));
				}
				
				// Unlike valRepeatName, the message is set inside the non-blank branch. A prefix
				// written without any listed source stays in msg until the check below clears it.
				if (sourceNames.length() > 0) {
					msg.append(ResManager.loadResFormat(ResManager.loadKDString("已于%1中存在。", "SrmSupplierRegSubmitValidator_2", "scm-srm-opplugin"),"SrmSupplierRegSubmitValidator_2", "scm-srm-opplugin",sourceNames.toString()));
					res.put("message", msg.toString());
				}
			}
		}
		
		// This is independent of the duplicate checks above. Its text is appended to the duplicate
		// message, if any, so both reasons can appear in one message; an unused prefix is dropped.
		if (SupplierLifeCycleManagerUtil.hasUncompletedSrmAptitudeBill(name, societycreditcode)) {
			res.put("succed", Boolean.FALSE);
			if (sourceNames.length() == 0) {
				msg.setLength(0);
			}
			// Example: with no duplicate listed, the message is only this sentence; with a
			// duplicate, it follows the existence text directly. This check runs even when the
			// credit code is blank.
			msg.append(ResManager.loadResFormat("统一社会信用代码为“%1”的供应商，存在进行中的准入流程，无法注册。","SrmSupplierRegSubmitValidator_13","scm-srm-opplugin",societycreditcode));
			res.put("message", msg.toString());
		}

		return res;
	}
	
	/**
	 * Builds an equality filter on property, combines it with the extra filter through and, and
	 * asks whether any row of entityKey matches.
	 */
	private boolean isExist(String entityKey, String property, String value, QFilter defFilter) {
		QFilter qFilter = new QFilter(property, "=", value);
		return QueryServiceHelper.exists(entityKey, new QFilter[] {qFilter.and(defFilter)});
	}

}
