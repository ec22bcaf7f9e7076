/*
 * Validates category change bills in two passes over the batch. The first pass checks each bill's
 * entry rows for repeats, its supplier, its category rows, and whether each row's recorded prior
 * status still matches the supplier category. It also builds, once per org and supplier pair, the
 * set of category-plus-material keys found in adm_categorychg bills with auditstatus B. The second
 * pass matches each bill's rows against that shared set and lists the matching category names in
 * one error.
 */
package kd.scm.srm.opplugin.validator;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;

import org.apache.commons.collections.CollectionUtils;

public class SrmCategoryChgValidator extends AbstractValidator {

	@Override
	public void validate() {
		// 组织+供应商单据去重
		Map<String, Set<String>> categoryMap = new HashMap<>(16);
		// 校验物料重复
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for (ExtendedDataEntity rowDataEntity : dataEntities) {
			// The supplier's primary key drives the supplier verification below; the org and
			// supplier ids for the cache key are read again separately as strings.
			long supplierId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("supplier"));
			DynamicObjectCollection rows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
			Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(rows, "category", "material", null);
			if (!(Boolean) resultMap.get("succed")) {
				this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
			}
			if (!SrmBillVerifyUtil.verifySupplierId("srm_categorychg", supplierId)) {
				this.addErrorMessage(rowDataEntity,
						ResManager.loadKDString("供应商不存在、未审核或被禁用，请重新录入。", "SrmCategoryChgValidator_0", "scm-srm-opplugin"));
			}
			if (!SrmBillVerifyUtil.verifyCategoryEntry("srm_categorychg", rows, rowDataEntity)) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("按品类引入时，请录入品类且填写采购品类变更后状态。", "SrmCategoryChgValidator_4", "scm-srm-opplugin"));
			}
			// 品类变更前状态与当前状态不一致的禁止提交
			for (DynamicObject row : rows) {
				String auditStatus = row.getString("categorystatus_old");// 品类变更前状态
				DynamicObject supcategory = row.getDynamicObject("supcategory");
				// Rows with no recorded prior status or no supplier category are skipped; a row is
				// flagged only if it also has a category, and the message names the material too
				// when the material name is not empty.
				if (auditStatus != null && Objects.nonNull(supcategory)) {
					if (!auditStatus.equals(supcategory.getString("auditstatus"))
							&& null != row.getDynamicObject("category")) {
						if (StringUtils.isEmpty(row.getString("material.name"))) {
							this.addErrorMessage(rowDataEntity, MessageFormat.format(
									ResManager.loadKDString("品类[{0}]状态已发生改变，请检查。", "SrmCategoryChgValidator_5", "scm-srm-opplugin"),
									row.getDynamicObject("category").getString("name")));
						} else {
							this.addErrorMessage(rowDataEntity, MessageFormat.format(
									ResManager.loadKDString("品类[{0}]/物料[{1}]状态已发生改变，请检查。", "SrmCategoryChgValidator_6", "scm-srm-opplugin"),
									row.getDynamicObject("category").getString("name"), row.getString("material.name")));
						}
					}
				}
			}
			
			
			String selectedOrgId = rowDataEntity.getDataEntity().getString("org.id");
			String selectedSupId = rowDataEntity.getDataEntity().getString("supplier.id");
			// The cache key is the org id string followed by the supplier id string, so bills
			// sharing both reuse one load instead of querying again.
			String key = selectedOrgId + selectedSupId;
			Set<String> categoryIdSet = null;
			if (!categoryMap.containsKey(key)) {
				categoryIdSet = new HashSet<>(16);
				//1.校验品类变更引用的引用的原则校验 （提交审批中的禁止提交）
				DynamicObject[] dyocol =
						BusinessDataServiceHelper.load("adm_categorychg",
								"org,supplier,initiator,entryentity,entryentity.category,entryentity.category.id,entryentity.category.name,entryentity.material,entryentity.material.id",
								new QFilter[] {
										new QFilter("org.id", QCP.equals, rowDataEntity.getDataEntity().getLong("org.id"))
												.and(new QFilter("supplier.id", QCP.equals,
														rowDataEntity.getDataEntity().getLong("supplier.id")))
												.and(new QFilter("auditstatus", QCP.equals, "B")) });
				
				// Each entry of the loaded bills adds category id then material id, concatenated;
				// a missing category or material contributes nothing, so a category-only row gives
				// just the category id.
				for(DynamicObject dyo:dyocol) {
					DynamicObjectCollection entryentity = dyo.getDynamicObjectCollection("entryentity");
					for(DynamicObject entrydata:entryentity) {
						DynamicObject category = entrydata.getDynamicObject("category");
						DynamicObject material = entrydata.getDynamicObject("material");
						StringBuilder categoryAndMaterial = new StringBuilder();
						if (category != null) {
							categoryAndMaterial.append(category.getString("id"));
						}
						if (material != null) {
							categoryAndMaterial.append(material.getString("id"));
						}
						// key = 品类id + 物料id
						categoryIdSet.add(categoryAndMaterial.toString());
					}
				}
				// An empty set is still stored, which marks the pair as loaded even when no
				// matching bills exist.
				categoryMap.put(key, categoryIdSet);
			}
		}
//		进行品类重复校验
		for (ExtendedDataEntity rowDataEntity : dataEntities) {
			DynamicObject rowData = rowDataEntity.getDataEntity();
			String selectedOrgId = rowData.getString("org.id");
			String selectedSupId = rowData.getString("supplier.id");
			String key = selectedOrgId + selectedSupId;
			// Every bill's key was stored in the first pass, so this lookup finds a set; an empty
			// set skips the check.
			Set<String> categoryIdSet = categoryMap.get(key);
			if (!CollectionUtils.isEmpty(categoryIdSet)) {
				DynamicObjectCollection entryentity = rowData.getDynamicObjectCollection("entryentity");
				StringBuilder msg = new StringBuilder();
				boolean ok = true;
				for (DynamicObject entryData : entryentity) {
					// Rows without a category are not compared, though loaded entries without one
					// were still added to the set.
					if (Objects.nonNull(entryData.getDynamicObject("category"))) {
						DynamicObject category = entryData.getDynamicObject("category");
						DynamicObject material = entryData.getDynamicObject("material");
						StringBuilder categoryAndMaterial = new StringBuilder();
						if (category != null) {
							categoryAndMaterial.append(category.getString("id"));
						}
						if (material != null) {
							categoryAndMaterial.append(material.getString("id"));
						}
				
						// key = 品类id + 物料id
						if (categoryIdSet.contains(categoryAndMaterial.toString())) {
							// Each matching row appends its category name and a comma, so two
							// matches named A and B give "A,B,".
							String categoryname = entryData.getDynamicObject("category").getString("name");
							msg.append(categoryname);
							msg.append(",");
							ok = false;
						}
					}
				} 
				if (!ok) {
					// Drops the trailing comma, turning "A,B," into "A,B"; reached only when at
					// least one name was appended, so msg is never empty here.
					msg.deleteCharAt(msg.length() - 1);
					this.addErrorMessage(rowDataEntity,
							ResManager.loadResFormat(ResManager.loadKDString("已存在未处理（提交审批）品类[ %1 ]，请等待处理后（审批通过/审批驳回）或者撤销该单据后再申请变更。",
									"SrmCategoryChgValidator_3", "scm-srm-opplugin"), "SrmCategoryChgValidator_3",
									"scm-srm-opplugin", msg.toString()));
				}
			}
		}
	}

}
