/*
 * Validates each aptitude exam bill in turn and adds every failed check as its own error, so one
 * bill can collect several messages. The checks cover repeated category/material entries, the
 * supplier, the category entry, aptitude repeats, the date order of rows, and an "is minimum
 * aptitude satisfied" value on each assessment row. When the organisation's category parameter is
 * on, it also checks that categories in entryentity1 match those in entryentity. Only in that case
 * does it then drop duplicate entryentity1 rows and save the bill before the final check.
 */
package kd.scm.srm.opplugin.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;

public class SrmAptitudeExamValidator extends AbstractValidator{

	@Override
	public void validate() {

		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			long supplierId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("supplier"));
			DynamicObjectCollection rows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
			// The helper reports through a map whose "succed" key holds a boolean and whose
			// "message" key holds the text; the later aptitudeRepeatCheck result uses the same
			// keys.
			Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(rows, "category", "material", null);
			if (!(boolean) resultMap.get("succed")) {
				this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
			}
			if (!SrmBillVerifyUtil.verifySupplierId("srm_aptitudeexam", supplierId)) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("供应商不存在、未审核或被禁用，请重新录入。",
						"SrmAptitudeExamValidator_0", "scm-srm-opplugin"));
			}

			if (!SrmBillVerifyUtil.verifyCategoryEntry("srm_aptitudeexam", rows, rowDataEntity)) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("引入品类分录：按品类引入时，请录入采购品类/物料 。",
						"SrmAptitudeExamValidator_2", "scm-srm-opplugin"));
			}

			resultMap = SrmBillVerifyUtil.aptitudeRepeatCheck(rowDataEntity.getDataEntity());
			if (!(boolean) resultMap.get("succed")) {
				this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
			}

			// The flag is set if any row's expiry date is not after its effective date. Equal
			// dates give compareTo 0, so they fail too. A row missing either date is skipped.
			boolean validDate = false;
			for (DynamicObject row : rows) {
				// 生效日期失效日期校验
				Date datefrom = row.getDate("effectdate");
				Date dateto = row.getDate("expirydate");
				if (Objects.nonNull(dateto) && Objects.nonNull(datefrom) && dateto.compareTo(datefrom) <= 0) {
					validDate = true;
				}
			}
			// 生效日期失效日期校验
			if (validDate) {
				this.addErrorMessage(rowDataEntity,
						ResManager.loadKDString("失效日期”必须大于“生效日期”,请重新选择。",
								"SrmAptitudeExamValidator_3", "scm-srm-opplugin"));
			}

			// 只有参数开启，才去校验后续内容
			DynamicObject orgDy = rowDataEntity.getDataEntity().getDynamicObject("org");
			Boolean isCateGory = SrmCategoryConfigUtil.isCategory(orgDy);
			if (isCateGory) {
			// 引入品类数据分录
			DynamicObjectCollection catetargetrows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity1");
				// 引入品类数据
				Set<String> cateidset = new HashSet<>(rows.size() << 1);
				// Builds the set of category ids used in entryentity, skipping rows with no
				// category.
				for (int i = 0; i < rows.size(); i++) {
					DynamicObject catedyo = rows.get(i).getDynamicObject("category");
					if (catedyo != null) {
						cateidset.add(catedyo.getString("id"));
					}
				}
				// 品类校验
				for (int i = 0; i < catetargetrows.size(); i++) {
					DynamicObject catetargetdyo = catetargetrows.get(i).getDynamicObject("examcategory");
					if (catetargetdyo != null && !cateidset.contains(catetargetdyo.getString("id"))) {
						this.addErrorMessage(rowDataEntity, ResManager.loadKDString("引入品类分录和最低资质评估分录的采购品类不一致。",
								"SrmAptitudeExamValidator_4", "scm-srm-opplugin"));
						break;
					}
				}
			// The duplicate removal and save run only when the category parameter is on, after the
			// category comparison.
			DynamicObject dataEntity = rowDataEntity.getDataEntity();
			// 删除重复记录并保存
			delRepeat(dataEntity);
			}

			// 最低资质评估分录的是否满足最低资质必填校验：
			DynamicObjectCollection targetrows = rowDataEntity.getDataEntity()
					.getDynamicObjectCollection("entryentity1");
			// The header text is added first and a row label is appended for each offending row.
			// The message is reported only if at least one row failed.
			StringBuilder message = new StringBuilder();
			message.append(ResManager.loadKDString("最低资质评估分录没有填写\"是否满足最低资质\":",
					"SrmAptitudeExamValidator_5", "scm-srm-opplugin"));
			boolean ok = true;
			for (int i = 0; i < targetrows.size(); i++) {
				DynamicObject currow = targetrows.get(i);
				// Only rows that have an examcategory need issatisfied. Row labels are 1-based, so
				// index 2 is reported as row 3.
				if (currow.getDynamicObject("examcategory") != null && currow.getString("issatisfied") == null) {
					ok = false;
					message.append(ResManager.loadResFormat("第%1行", "SrmAptitudeExamValidator_8", "scm-srm-opplugin",
							new Object[] { i + 1 }));
				}
			}
			if (!ok) {
				this.addErrorMessage(rowDataEntity, message.toString());
			}
		}
	}

	// 删除 已经存在的 相同评估项目的记录
	private void delRepeat(DynamicObject dataEntity){
		// The key is the examcategory id joined to the evafactorconfig id. The first row with a
		// key is kept and each later row with the same key is marked for removal; rows without an
		// examcategory are ignored. Afterwards the whole bill is saved, even when nothing was
		// removed.
		DynamicObjectCollection targetrows = dataEntity.getDynamicObjectCollection("entryentity1");
		Set<String> isrepeatset = new HashSet<>(targetrows.size() << 1);
		List<Integer> delIndex = new ArrayList<>(10);
		for (int i = 0; i < targetrows.size(); i++) {
			DynamicObject targetrow = targetrows.get(i);
			if (targetrow.getDynamicObject("examcategory") == null) {
				continue;
			}
			// The two ids are concatenated with no separator between them.
			String cateandevaconfig = targetrow.getDynamicObject("examcategory").getString("id") + targetrow.getDynamicObject("evafactorconfig").getString("id");
			if (isrepeatset.contains(cateandevaconfig)) {
				delIndex.add(i);
			} else {
				isrepeatset.add(cateandevaconfig);
			}
		}

		// Indexes are removed from highest to lowest so each removal leaves the lower indexes
		// still pointing at the right rows. For example, with marks [1, 3], row 3 is removed
		// before row 1.
		for (int i =delIndex.size() - 1;i >= 0; i--)
		{
			int index = delIndex.get(i);
			targetrows.remove(index);
		}
		// 保存数据库
		SaveServiceHelper.save(new DynamicObject[] { dataEntity });
	}

	// 评估项目是否重复
	private boolean isRepeat(DynamicObjectCollection targetrows, StringBuilder message) {
		// Uses the same key as delRepeat but only reports problems. A row with no examcategory, or
		// a key seen on an earlier row, appends a 1-based row message and makes the result false;
		// the remaining rows are still checked.
		Set<String> isrepeatset = new HashSet<>(targetrows.size() << 1);
		boolean ok = true;
		for (int i = 0; i < targetrows.size(); i++) {
			DynamicObject targetrow = targetrows.get(i);
			if (targetrow.getDynamicObject("examcategory") == null) {

				ok = false;
				message.append(MessageFormat.format(ResManager.loadKDString("第{0}行采购品类为空。",
						"SrmAptitudeExamValidator_7", "scm-srm-opplugin"), String.valueOf(i + 1)));
				continue;
			}
			String cateandevaconfig = targetrow.getDynamicObject("examcategory").getString("id")
					+ targetrow.getDynamicObject("evafactorconfig").getString("id");
			if (isrepeatset.contains(cateandevaconfig)) {
				message.append(MessageFormat.format(
						ResManager.loadKDString("第{0}行数据重复，请检查。", "SrmAptitudeExamValidator_6",
								"scm-srm-opplugin"),
						String.valueOf(i + 1)));
				ok = false;
			} else {
				isrepeatset.add(cateandevaconfig);
			}
		}
		return ok;
	}
}
