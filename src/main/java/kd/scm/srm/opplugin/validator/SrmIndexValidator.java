/*
 * Validates evaluation index bills, except those with property "2" and score type "9", which pass
 * with no checks. Each other bill needs an index type, a score above zero, at least one scoring
 * item with scoring rules, and exactly one generic item. Each non-generic item must give a
 * category or a material. Property "1" requires rule values to strictly decrease within each item,
 * and property "3" forbids repeated scores or accordance values within an item.
 */
package kd.scm.srm.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.CollectionUtils;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 评估指标校验器
 *
 */
public class SrmIndexValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObjectCollection itemRows = rowDataEntity.getDataEntity()
					.getDynamicObjectCollection("entryentity1");
			String property = rowDataEntity.getDataEntity().getString("property");//评估属性
			String scoretype = rowDataEntity.getDataEntity().getString("scoretype");//评分类型
			// The empty branch means this combination adds no messages at all.
			if ("2".equals(property) & "9".equals(scoretype)) {//属性为2且评分类型为自动评分时，不需要执行以下校验
			} else {
				long indexTypeId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("indextype"));
				if (indexTypeId == 0) {// 判断指标类型是否为空
					this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请选择指标类型。", "SrmIndexValidator_9", "scm-srm-opplugin", new Object[0]));
				}
				BigDecimal score = rowDataEntity.getDataEntity().getBigDecimal("score");
				// Zero and negative scores are both rejected, for example 0 or -5.
				if (score.compareTo(BigDecimal.ZERO) <= 0) {
					this.addErrorMessage(rowDataEntity, ResManager.loadKDString("指标分值必须大于0", "SrmIndexValidator_10", "scm-srm-opplugin", new Object[0]));
				}
				if (itemRows == null || itemRows.size() == 0) {
					this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请输入评分项。", "SrmIndexValidator_2", "scm-srm-opplugin", new Object[0]));
					// continue skips every later check for this bill, since they all iterate the
					// item rows.
					continue;
				}
				// 判断所有的评分项对应的评分规则是否为空
				for (int i = 0; i < itemRows.size(); i++) {
					DynamicObjectCollection itemSubRows = itemRows.get(i).getDynamicObjectCollection("subentryentity1");
					if (CollectionUtils.isEmpty(itemSubRows)) {
						// i + 1 turns the loop index into a 1-based row number for the message.
						this.addErrorMessage(rowDataEntity, MessageFormat.format(ResManager.loadKDString("指标对象中第{0}行的评分规则为空，请维护。", "SrmIndexValidator_8", "scm-srm-opplugin", new Object[0]), i + 1));
					}
				}
				if (rowDataEntity.getDataEntity().getString("property").equals("1")) {// 客观与考核值
					for (DynamicObject row : itemRows) {
						DynamicObjectCollection itemSubRows = row.getDynamicObjectCollection("subentryentity1");// 分录里的分录
						for (int i = 0; i < itemSubRows.size(); i++) {
							BigDecimal currentValue = itemSubRows.get(i).getBigDecimal("valuefrom1");// 第i行
							// The first rule row is compared against 999999999, so any smaller
							// value passes. For values 100, 80, 80 row 3 is reported; for 100, 120
							// row 2 is reported. The row number counts rule rows within the item.
							BigDecimal previousValue = i > 0 ? itemSubRows.get(i - 1).getBigDecimal("valuefrom1") : BigDecimal.valueOf(999999999);
							// 如果第i行的值大于等于第i-1行，则不合规
							if (currentValue.compareTo(previousValue) >= 0) {
								this.addErrorMessage(rowDataEntity, ResManager.loadResFormat(ResManager.loadKDString("第%1行的考核值必须小于上一行的考核值。",
										"SrmIndexValidator_11", "scm-srm-opplugin", new Object[0]), "SrmIndexValidator_3",
										"scm-srm-opplugin", new Object[] { i + 1 }));
							}
						}
					}
				}
				if ("3".equals(property)) {// 主观不能录入重复数据
					for (DynamicObject row : itemRows) {
						// The sets are rebuilt for each item, so the same score or accordance in
						// different items is allowed.
						Set<BigDecimal> scoreSet = new HashSet<>(16);
						DynamicObjectCollection itemSubRows = row.getDynamicObjectCollection("subentryentity1");// 分录里的分录
						for (int i = 0; i < itemSubRows.size(); i++) {
							BigDecimal itemscore = itemSubRows.get(i).getBigDecimal("itemscore1");
							// Only the later occurrence of a repeated value is reported; the first
							// row holding it is not.
							if (scoreSet.contains(itemscore)) {
								this.addErrorMessage(rowDataEntity, ResManager.loadResFormat(ResManager.loadKDString("第 %1 行的 分值重复。",
										"SrmIndexValidator_4", "scm-srm-opplugin", new Object[0]), "SrmIndexValidator_4",
										"scm-srm-opplugin", new Object[] { i + 1 }));
							}
							scoreSet.add(itemscore);
						}
						Set<String> accordanceSet = new HashSet<>(16);
						for (int i = 0; i < itemSubRows.size(); i++) {
							String accordance = itemSubRows.get(i).getString("accordance1");
							if (accordanceSet.contains(accordance)) {
								this.addErrorMessage(rowDataEntity, ResManager.loadResFormat(ResManager.loadKDString("第 %1 行的 符合项值重复。",
										"SrmIndexValidator_5", "scm-srm-opplugin", new Object[0]), "SrmIndexValidator_5",
										"scm-srm-opplugin", new Object[] { i + 1 }));
							}
							accordanceSet.add(accordance);
						}
					}
				}
				// Counts the generic items; zero or two or more both produce the error at the end.
				int isgenericruleSize = 0;
				for (int i = 0; i < itemRows.size(); i++) {
					DynamicObject row = itemRows.get(i);
					Boolean isgenericrule = row.getBoolean("isgenericrule");
					if (isgenericrule) {
						isgenericruleSize++;
					}
					if (!isgenericrule) {
						Object category = row.get("category");
						Object material = row.get("material");
						// A non-generic row passes when either category or material is non-null
						// and not equal to 0.
						if (!((category != null && !category.equals(0)) || (material != null && !material.equals(0)))) {
							this.addErrorMessage(rowDataEntity, MessageFormat.format(ResManager.loadKDString(
									"第{0}行的非通用指标，品类编码或者物料编码请填一项。", "SrmIndexValidator_6", "scm-srm-opplugin", new Object[0]),
									i + 1));
						}

					}
				}
				if (isgenericruleSize != 1) {
					this.addErrorMessage(rowDataEntity,
							ResManager.loadKDString("请填写一条通用指标对象。", "SrmIndexValidator_7", "scm-srm-opplugin", new Object[0]));
				}
			}
		}
	}
}
