/*
 * Validates evaluation plan bills before submission and records problems as error messages rather
 * than throwing. validate() first decides for each entity whether to check it at all, based on the
 * bill type name and a few header fields. For two bill types it switches the key fields to their
 * alternate entry names through updateBillSelectFields before the row loop. Each evaluation-object
 * row is then checked for a duplicate dimension key and a required category or material, and the
 * two varify helpers check scorer coverage and scorer weights. The helpers return a map with a
 * succed flag and newline-joined messages, which validate() splits into separate errors.
 */
package kd.scm.srm.opplugin.validator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分录评估主体重复校验
 *
 */
public class SrmEvaPlanBatchSubmitValidator extends AbstractValidator {

	/**
	 * Entry and field keys read by validate() and the helpers. They start with these default names
	 * and are reassigned by updateBillSelectFields, so for a given entity the reassignment must
	 * happen before the row loop and the helpers read them.
	 */
	private String EVASUPENTRY = "entryentity";
	private String EVASOCRERSUBENTRY = "subentryentity";
	private String EVACATEGORY = "category";
	private String EVAMATERIAL = "material";
	private String EVASUPPLIER = "supplier";
	private String EVASCHEME = "scheme";
	private String INDEXCLASS = "indexclass";
	private String SCORER = "scorer";
	private String SCORERWEIGHT = "scorerweight";

	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = this.getDataEntities();

		for (ExtendedDataEntity dataEntity : dataEntities) {
			// 校验评估品类是否存在重复
			DynamicObject data = dataEntity.getDataEntity();
			String exectype;
			boolean autogetvalue;
			String billName = data.getDynamicObjectType().getName();

			// Group plans are checked only when type is "4"; any other type skips the entity
			// entirely, including the row checks below.
			if ("srm_groupevaplan".equals(billName)) {
				String type = data.getString("type");
				if (!"4".equals(type)) {
					continue;
				}
				this.updateBillSelectFields(billName);
			} else if ("srm_autoevatpl".equals(billName)) {
				String pushtype = data.getString("pushtype");
				exectype = data.getString("exectype");
				autogetvalue = data.getBoolean("autogetvalue");
				// The template is checked only when all three conditions hold: push type
				// srm_evaplan_batch, exec type "1" and autogetvalue off.
				if (!"srm_evaplan_batch".equals(pushtype) || !"1".equals(exectype) || autogetvalue) {
					continue;
				}
				DynamicObjectCollection evasupentry = data.getDynamicObjectCollection("evasupentry");
				if (evasupentry == null || evasupentry.isEmpty()) {
					// An empty object entry is reported, but the entity still goes on to the row
					// loop.
					this.addErrorMessage(dataEntity, ResManager.loadResFormat(
							ResManager.loadKDString("请填写评估对象分录。", "SrmEvaPlanBatchSubmitValidator_0", "scm-srm-opplugin"),
							"SrmEvaPlanBatchSubmitValidator_0", "scm-srm-opplugin"));
				}
				this.updateBillSelectFields(billName);
			}

			// Grade dates are checked only on the batch plan bill, and they are required only when
			// some row's scheme has synsupgrade set.
			if ("srm_evaplan_batch".equals(billName)) {
				// 校验供应商分级有效日期从，至
				if (!this.validGradeDateTime(data, "datetimefrom")) {
					this.addErrorMessage(dataEntity,
							ResManager.loadResFormat(
									ResManager.loadKDString("存在更新供应商分级的评估方案，请填写分级有效日期从。",
											"SrmEvaPlanBatchSubmitValidator_9", "scm-srm-opplugin"),
									"SrmEvaPlanBatchSubmitValidator_9", "scm-srm-opplugin"));
				}
				if (!this.validGradeDateTime(data, "datetimeto")) {
					this.addErrorMessage(dataEntity,
							ResManager.loadResFormat(
									ResManager.loadKDString("存在更新供应商分级的评估方案，请填写分级有效日期至。",
											"SrmEvaPlanBatchSubmitValidator_10", "scm-srm-opplugin"),
									"SrmEvaPlanBatchSubmitValidator_10", "scm-srm-opplugin"));
				}
			}

			DynamicObjectCollection supplierEntry = data.getDynamicObjectCollection(this.EVASUPENTRY); // 评估对象分录
			String evamethod = data.getString("evamethod"); // 评估维度
			// 1-based row number used in every row message for this entity.
			int rowIndex = 1;
			// Holds the dimension keys already seen. It is rebuilt for each entity, so duplicates
			// are detected only within one bill.
			Set<String> evaSet = new HashSet<>(16);
			String entityKey = this.getEntityKey();
			for (DynamicObject supplierEntryRow : supplierEntry) { // 每条评估对象循环
				DynamicObjectCollection subentryentity = supplierEntryRow
						.getDynamicObjectCollection(this.EVASOCRERSUBENTRY);
				String categoryId = supplierEntryRow.getString(this.EVACATEGORY + ".id");
				String materialId = supplierEntryRow.getString(this.EVAMATERIAL + ".id");
				String supplierId = supplierEntryRow.getString(this.EVASUPPLIER + ".id");
				String schemeId = supplierEntryRow.getString(this.EVASCHEME + ".id");
				DynamicObject scheme = supplierEntryRow.getDynamicObject(this.EVASCHEME);
				// Plain string concatenation of the four ids; for example, category 10, material
				// 20, supplier 30 and scheme 40 give "10203040".
				String key = categoryId + materialId + supplierId + schemeId;
				// For the batch plan entity the business bill number is appended, so the same
				// dimension with a different bill number does not count as a duplicate.
				if (entityKey.equals("srm_evaplan_batch")) {
					String bizbillno = supplierEntryRow.getString("bizbillno");
					key += bizbillno;
				}
				String weightstrategy = supplierEntryRow.getString("weightstrategy");
				// The first occurrence of a key is kept, and each later row with the same key is
				// reported with its own row number.
				if (evaSet.contains(key)) {
					// evaSet中已有，则抛错
					this.addErrorMessage(dataEntity,
							ResManager.loadResFormat(
									ResManager.loadKDString("评估对象分录第%1行评估维度重复。", "SrmEvaPlanBatchSubmitValidator_1",
											"scm-srm-opplugin"),
									"SrmEvaPlanBatchSubmitValidator_1", "scm-srm-opplugin", rowIndex));
				} else {
					evaSet.add(key);
				}
				// 按评估维度校验评估品类或评估物料是否填写
				if (("D".equals(evamethod)) && (StringUtils.isBlank(categoryId))) {
					this.addErrorMessage(dataEntity,
							ResManager.loadResFormat(
									ResManager.loadKDString("请填写评估对象分录第%1行的评估品类。",
											"SrmEvaPlanBatchSubmitValidator_2", "scm-srm-opplugin"),
									"SrmEvaPlanBatchSubmitValidator_2", "scm-srm-opplugin", rowIndex));
				} else if (("B".equals(evamethod)) && (StringUtils.isBlank(materialId))) {
					this.addErrorMessage(dataEntity,
							ResManager.loadResFormat(
									ResManager.loadKDString("请填写评估对象分录第%1行的评估物料。",
											"SrmEvaPlanBatchSubmitValidator_3", "scm-srm-opplugin"),
									"SrmEvaPlanBatchSubmitValidator_3", "scm-srm-opplugin", rowIndex));
				}
				
				Map<String, Object> resultMap = new HashMap<>(16);
				// 关联方案不为空需校验评委设置完整性
				if (scheme != null) {
					resultMap = this.varifyIndexClas_IndexClassAndScorer(subentryentity, scheme, rowIndex);
					// A false flag always comes with a message builder. Splitting on newline turns
					// each appended line into its own error, and the trailing empty piece is
					// dropped by split.
					if (!(Boolean) resultMap.get("succed")) {
						String[] messages = resultMap.get("message").toString().split("\n");
						Stream.of(messages).forEach((message) -> {
							this.addErrorMessage(dataEntity, message);
						});
					}
				}
				// 评委权重策略校验评委权重
				if ("B".equals(weightstrategy)) {
					resultMap = this.varifyIndexClas_ScorersWeight(subentryentity, rowIndex);
					if (!(Boolean) resultMap.get("succed")) {
						String[] messages = resultMap.get("message").toString().split("\n");
						Stream.of(messages).forEach((message) -> {
							this.addErrorMessage(dataEntity, message);
						});
					}
				}
				// Incremented for every row, including rows that produced errors, so the numbers
				// match each row's position in the entry.
				rowIndex++;
			}
		}

	}

	/**
	 * 
	 * 分级有效日期从，至校验
	 * 
	 * @param fieldName 分级有效日期从，分级日期至
	 */
	private boolean validGradeDateTime(DynamicObject data, String fieldName) {
		// Returns false only when the plan updates supplier grades and the given date field is
		// empty; otherwise it returns true.
		boolean success = true;
		boolean isSynSupGrade = this.isSynSupGrade(data);
		if (isSynSupGrade) {
			Date dateField = data.getDate(fieldName);
			// 存在更新供应商分级的评估方案，有效日期必录
			if (dateField == null) {
				success = false;
				return success;
			}
		}
		return success;
	}

	/**
	 * 
	 * 判断该评估计划是否为更新供应商分级方案的计划
	 * 
	 */
	private boolean isSynSupGrade(DynamicObject data) {
		// Reads the default entry and scheme keys directly, not the reassignable fields. It
		// returns true at the first row whose scheme has synsupgrade set; rows without a scheme
		// are skipped, and an empty entry gives false.
		DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
		boolean synsupgrade = false;
		for (DynamicObject row : entryentity) {
			DynamicObject scheme = row.getDynamicObject("scheme");
			if (scheme == null) {
				continue;
			}
			synsupgrade = scheme.getBoolean("synsupgrade");
			if (synsupgrade) {
				break; // 为true退出循环
			}
		}
		return synsupgrade;
	}

	/**
	 * Switches every key to the alternate names used by the group plan and auto template bills;
	 * only the scorer subentry name differs between the two.
	 */
	private void updateBillSelectFields(String billName) {
		this.EVASUPENTRY = "evasupentry";
		if ("srm_groupevaplan".equals(billName)) {
			this.EVASOCRERSUBENTRY = "evascorersubentry";
		} else if ("srm_autoevatpl".equals(billName)) {
			this.EVASOCRERSUBENTRY = "evascorerentry";
		}
		this.EVACATEGORY = "evacategory";
		this.EVAMATERIAL = "evamaterial";
		this.EVASUPPLIER = "evasupplier";
		this.EVASCHEME = "evascheme";
		this.INDEXCLASS = "evaindexclass";
		this.SCORER = "evascorer";
		this.SCORERWEIGHT = "evascorerweight";
	}

	/**
	 * 校验评委权重：单个评委权重不允许为0，各指标分类的评委权重之和须等于100
	 */
	private Map<String, Object> varifyIndexClas_ScorersWeight(DynamicObjectCollection scorerRows, int rowIndex) {
		// Sums weights per indicator class name; a zero weight is reported and left out of the
		// sum. After the loop each class total must equal exactly 100. For example, class A with
		// weights 60 and 40 passes, while class A with 60 and 30 totals 90 and gets an error.
		Map<String, Object> resultMap = new HashMap<>();
		boolean isSucced = true;
		StringBuilder sb = new StringBuilder();
		Map<String, BigDecimal> weightMap = new HashMap<>(); // 集合各指标分类的评委权重
		BigDecimal sumWeight = BigDecimal.ZERO;

		for (DynamicObject row : scorerRows) {
			sumWeight = BigDecimal.ZERO;
			String key = row.getString(this.INDEXCLASS + "." + "name");
			String scorer = row.getString(this.SCORER + "." + "name");
			BigDecimal weight = row.getBigDecimal(this.SCORERWEIGHT);

			// 校验评委权重是否为0
			if (weight.compareTo(BigDecimal.ZERO) == 0) {
				isSucced = false;
				sb.append(ResManager.loadResFormat(
						ResManager.loadKDString("评估对象分录第%1行-指标分类 (%2)中评委(%3) 的权重不允许为0。",
								"SrmEvaPlanBatchSubmitValidator_4", "scm-srm-opplugin"),
						"SrmEvaPlanBatchSubmitValidator_4", "scm-srm-common", rowIndex, (key == null) ? "" : key,
						(scorer == null)
								? ResManager.loadKDString("未填写", "SrmEvaPlanBatchSubmitValidator_5", "scm-srm-opplugin")
								: scorer))
						.append("\n");
				// Skipping keeps zero-weight rows out of weightMap, so a class whose rows are all
				// zero gets only the zero-weight errors and no sum error.
				continue;
			}
			if (weightMap.get(key) == null) {
				sumWeight = weight;
			} else {
				sumWeight = (weightMap.get(key)).add(weight);
			}
			weightMap.put(key, sumWeight);
		}

		for (Map.Entry<String, BigDecimal> entry : weightMap.entrySet()) {
			sumWeight = entry.getValue();
			// TEN times TEN is 100. compareTo ignores scale, so a total of 100.00 also passes.
			if (sumWeight.compareTo(BigDecimal.TEN.multiply(BigDecimal.TEN)) != 0) {
				isSucced = false;
				sb.append(ResManager.loadResFormat(
						ResManager.loadKDString("评估对象分录第%1行-指标分类 (%2) 各评委权重之和 (%3) 不等于100%。",
								"SrmEvaPlanBatchSubmitValidator_6", "scm-srm-opplugin"),
						"SrmEvaPlanBatchSubmitValidator_6", "scm-srm-opplugin", rowIndex, entry.getKey(), sumWeight))
						.append("\n");
			}
		}
		// The message key is set only on failure, and callers read it only when succed is false.
		if (!isSucced) {
			resultMap.put("succed", Boolean.FALSE);
			resultMap.put("message", sb);
		} else {
			resultMap.put("succed", Boolean.TRUE);
		}
		return resultMap;
	}

	/**
	 * 针对评委设置明细进行校验 1.校验评委和指标分类是否存在重复 2.评估方案中的指标所属分类是否均有设置评委
	 */
	private Map<String, Object> varifyIndexClas_IndexClassAndScorer(DynamicObjectCollection scorerRows,
			DynamicObject scheme, int rowIndex) {
		// Works in two passes. The first pass goes over the scorer rows, finding duplicate
		// class-and-scorer pairs and collecting class ids. The second goes over the scheme's
		// indicators, each of which needs a scorer row whose class id matches either its index
		// type or its index class.
		Map<String, Object> resultMap = new HashMap<>();
		boolean isSucced = true;
		StringBuilder sb = new StringBuilder();

		long schemeId = scheme.getLong("id");
		// 通过该关联的对象ID获取，评估方案的指标信息
		DynamicObjectCollection srm_scheme = QueryServiceHelper.query("srm_scheme",
				"id,entryentity,entryentity.index.scoretype,entryentity.index.name,entryentity.index.indextype,entryentity.index.indexclass",
				new QFilter[] { new QFilter("id", "=", schemeId) });
		Set<Long> indexClassSet = new HashSet<>(16);
		Set<String> indexClassAndScorerSet = new HashSet<>(16);
		int scorerIndex = 1;
		for (DynamicObject scorerRow : scorerRows) {
			long indexclassId = scorerRow.getLong(this.INDEXCLASS + ".id");
			long scorerId = scorerRow.getLong(this.SCORER + ".id");
			indexClassSet.add(indexclassId);

			// Pair key such as "5-7" for class 5 and scorer 7. A repeat of that pair is reported
			// with the scorer row number of the repeat.
			String value = indexclassId + "-" + scorerId;
			if (indexClassAndScorerSet.contains(value)) {
				isSucced = false;
				sb.append(ResManager.loadResFormat(ResManager.loadKDString("评估对象分录第%1行-评委信息第(%2)行 指标分类+评委重复。",
						"SrmEvaPlanBatchSubmitValidator_7", "scm-srm-opplugin"), "SrmEvaPlanBatchSubmitValidator_7",
						"scm-srm-opplugin", rowIndex, scorerIndex)).append("\n");
			} else {
				indexClassAndScorerSet.add(value);
			}
			scorerIndex++;
		}

		for (DynamicObject indexEntryRow : srm_scheme) {
			String scoretype = indexEntryRow.getString("entryentity.index.scoretype");
			// Indicators with score type "9" need no scorer.
			if ("9".equals(scoretype)) { // 跳过评分类型为9的指标
				continue;
			}
			String indexName = indexEntryRow.getString("entryentity.index.name");
			long indexTypeId = indexEntryRow.getLong("entryentity.index.indextype");
			long indexClassId = indexEntryRow.getLong("entryentity.index.indexclass");
			// Either match counts; for example, an indicator with type 3 and class 8 is covered if
			// any scorer row uses class 3 or class 8.
			if (!indexClassSet.contains(Long.valueOf(indexTypeId))
					&& !indexClassSet.contains(Long.valueOf(indexClassId))) {
				isSucced = false;
				sb.append(ResManager.loadResFormat(
						ResManager.loadKDString("评估对象分录第%1行-指标(%2) 未设置评委。",
								"SrmEvaPlanBatchSubmitValidator_8", "scm-srm-opplugin"),
						"SrmEvaPlanBatchSubmitValidator_8", "scm-srm-opplugin", rowIndex, indexName)).append("\n");
			}
		}
		if (!isSucced) {
			resultMap.put("succed", Boolean.FALSE);
			resultMap.put("message", sb);
		} else {
			resultMap.put("succed", Boolean.TRUE);
		}
		return resultMap;
	}
}
