/*
 * Blocks un-auditing of a supplier registration in status C while its supplier data is in use.
 * With supplier lifecycle management on, such rows are rejected outright. Otherwise the
 * srm_supplier record with the registration's id is checked for references, and the linked
 * bd_supplier is checked only if none are found. isRefrencedSup runs the platform reference check,
 * skips the entities in the matching ignore set, and turns the referencing entities into display
 * names for the error text. Rows in any other status pass unchecked.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.scm.common.util.SupplierLifeCycleManagerUtil;

/**
 * 协同注册取消审核校验器
 */
public class SrmSupplierRegUnAuditValidator extends AbstractValidator {

	/**
	 * Entities whose references to a bd_supplier record are not counted. The set is filled in the
	 * constructor and passed to each bd_supplier reference check.
	 */
	private Set<String> BdIgnoreRefEntityIds = new HashSet<>(32);
	/**
	 * Entities whose references to an srm_supplier record are not counted, passed to each
	 * srm_supplier reference check.
	 */
	private Set<String> SrmIgnoreRefEntityIds = new HashSet<>(32);

	public SrmSupplierRegUnAuditValidator() {
		// bd_supplier
		BdIgnoreRefEntityIds.add("srm_supplier");
		BdIgnoreRefEntityIds.add("srm_supplierreg");
		BdIgnoreRefEntityIds.add("srm_supplierchg");
		BdIgnoreRefEntityIds.add("srm_supplierinfo");
		BdIgnoreRefEntityIds.add("adm_supplier");
		BdIgnoreRefEntityIds.add("adm_userquery");
		BdIgnoreRefEntityIds.add("adm_supplierchg");
		BdIgnoreRefEntityIds.add("pur_supuser");
		BdIgnoreRefEntityIds.add("src_supplier");
		BdIgnoreRefEntityIds.add("src_supplierinfo");
		BdIgnoreRefEntityIds.add("srm_user");
		BdIgnoreRefEntityIds.add("bd_suppliergroupdetail");
		BdIgnoreRefEntityIds.add("pbd_supplierchg");
		BdIgnoreRefEntityIds.add("srm_supenter");
		BdIgnoreRefEntityIds.add("srm_supenteraudit");

		// srm_supplier
		SrmIgnoreRefEntityIds.add("srm_aptitudebillno");
		SrmIgnoreRefEntityIds.add("srm_scenebillno");
		SrmIgnoreRefEntityIds.add("srm_samplebillno");
		SrmIgnoreRefEntityIds.add("srm_materialbillno");
		SrmIgnoreRefEntityIds.add("srm_samplenotifyno");
		SrmIgnoreRefEntityIds.add("adm_aptitude");
		SrmIgnoreRefEntityIds.add("adm_scene");
		SrmIgnoreRefEntityIds.add("adm_samplenotify");
		SrmIgnoreRefEntityIds.add("adm_sample");
		SrmIgnoreRefEntityIds.add("adm_material");
		SrmIgnoreRefEntityIds.add("adm_approve");
		SrmIgnoreRefEntityIds.add("adm_aptitude_in");
		SrmIgnoreRefEntityIds.add("adm_scene_in");
		SrmIgnoreRefEntityIds.add("adm_samplenotify_in");
		SrmIgnoreRefEntityIds.add("adm_sample_in");
		SrmIgnoreRefEntityIds.add("adm_material_in");
		SrmIgnoreRefEntityIds.add("adm_approve_in");
		SrmIgnoreRefEntityIds.add("pds_sup_aptitude");

	}

	public void validate() {

		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject supplierregObj = dataEntity.getDataEntity();

			String status = supplierregObj.getString("status");
			if ("C".equals(status)) {
				boolean supplierlifecycle = SupplierLifeCycleManagerUtil.isEnableSupplierLifeCycleManager();
				if (supplierlifecycle) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("注册资料已审批通过，无法执行此操作。", "SrmSupplierRegUnAuditValidator_3", "scm-srm-opplugin"));
				} else {
					Object pkValue = supplierregObj.getPkValue();// 协同供应商注册单id
					// The registration's own id is used as the srm_supplier key here.
					Map<String, Object> resMap = isRefrencedSup("srm_supplier", pkValue,
							this.SrmIgnoreRefEntityIds);
					if ((Boolean) resMap.get("isRefrenced")) {
						StringBuilder msg = new StringBuilder(ResManager.loadKDString("该协同供应商已在", "SrmSupplierRegUnAuditValidator_0", "scm-srm-opplugin"));
						msg.append(resMap.get("msg"));
						msg.append(ResManager.loadKDString("上存在引用，不允许退回修改。", "SrmSupplierRegUnAuditValidator_1", "scm-srm-opplugin"));
						this.addErrorMessage(dataEntity, msg.toString());
					} else {
						// The bd_supplier check runs only when the srm_supplier check found
						// nothing, so at most one reference error is added per row.
						DynamicObject supplier = supplierregObj.getDynamicObject("supplier");
						if (supplier != null) {
							// The linked supplier's id is read back from bd_supplier, and the
							// returned row's id is the one checked.
							DynamicObject bd_supplier = QueryServiceHelper.queryOne("bd_supplier", "id",
									new QFilter[] { new QFilter("id", "=", supplier.getPkValue()) });
							resMap = isRefrencedSup("bd_supplier", bd_supplier.getPkValue(), this.BdIgnoreRefEntityIds);
							if ((Boolean) resMap.get("isRefrenced")) {
								StringBuilder msg = new StringBuilder(ResManager.loadKDString("该主数据供应商已在", "SrmSupplierRegUnAuditValidator_2", "scm-srm-opplugin"));
								msg.append(resMap.get("msg"));
								msg.append(ResManager.loadKDString("上存在引用，不允许退回修改。", "SrmSupplierRegUnAuditValidator_1", "scm-srm-opplugin"));
								this.addErrorMessage(dataEntity, msg.toString());
							}
						}

					}
				}

			}
		}
	}

	/**
	 * 判断是否被引用
	 * 
	 * @param billName
	 *            引用实体
	 * @param pkValue
	 *            检查的数据id
	 * @param BdIgnteRefEntityIds
	 *            排除的项
	 * @return 引用结果（isRefrenced、msg）
	 */
	private Map<String, Object> isRefrencedSup(String billName, Object pkValue, Set<String> BdIgnteRefEntityIds) {
		Map<String, Object> resMap = new HashMap<>();
		resMap.put("isRefrenced", Boolean.FALSE);
		// These options ask the reference check to treat the caller as authorized, skip data
		// permission checks and run non-strictly.
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
		operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
		operateOption.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));
		Map<Object, BaseDataCheckRefrenceResult> supplierRefrenced = BaseDataRefrenceHelper.checkRefrenced(billName,
				new Object[] { pkValue }, BdIgnteRefEntityIds, null, operateOption);
		Collection<BaseDataCheckRefrenceResult> values = supplierRefrenced.values();
		boolean flag = true;
		StringBuilder msg = new StringBuilder();
		for (BaseDataCheckRefrenceResult refrence : values) {
			String curRefenceKey = refrence.getRefenceKey().toString();
			// Each result's reference key is cut to its entity name, so "abc,def" becomes "abc".
			// That entity's display name is then added, with commas between names.
			if (StringUtils.isNotBlank(curRefenceKey)) {
				// curRefenceKey以逗号分隔，首段为实体名
				int firstIndex = curRefenceKey.indexOf(',');
				if (firstIndex != -1) {
					curRefenceKey = curRefenceKey.substring(0, firstIndex);
				}
				DynamicObject dynamicObject = getTargetBillObj(curRefenceKey);
				LocaleString displayName = dynamicObject.getDynamicObjectType().getDisplayName();
				if (!flag) {
					msg.append(',');
				}
				flag = false;

				msg.append(displayName);
			}
		}
		// isRefrenced depends only on whether any result came back; if every key is blank, it is
		// true with an empty msg.
		if (!supplierRefrenced.isEmpty()) {
			resMap.put("isRefrenced", Boolean.TRUE);
			resMap.put("msg", msg);
		}
		return resMap;
	}

	/**
	 * 添加除外项列表
	 */
	@Deprecated
	public static void addIgnoreRefList(String supType, String billName) {

	}

	@SuppressWarnings({ "deprecation" })
	private DynamicObject getTargetBillObj(String curRefenceKey) {
		return ORM.create().newDynamicObject(curRefenceKey);
	}

}
