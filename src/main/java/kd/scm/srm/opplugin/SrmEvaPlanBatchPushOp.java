/*
 * Pushes an evaluation task bill to its score bills. Before the transaction, the task bills are
 * set to the to-be-scored status and saved. Afterwards, the score bills of each task bill are
 * found by its bill number and filled in. First, the scorer rows are gathered for each supplier,
 * category, material and scheme. Then each score bill gets its task id, the to-be-scored status
 * and one index row per scheme entry, and is saved. Last, the score bills are loaded again and
 * each index row gets scorer rows, matched by that four-part key and by index type or class.
 */
package kd.scm.srm.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;

/**
 * 评估评分任务单下推
 */
public class SrmEvaPlanBatchPushOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("bizstatus");
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("scheme");
		e.getFieldKeys().add("entryentity.supplier");
		e.getFieldKeys().add("entryentity.category");
		e.getFieldKeys().add("entryentity.material");
		e.getFieldKeys().add("subentryentity");
		e.getFieldKeys().add("subentryentity.indexclass");
		e.getFieldKeys().add("subentryentity.scorer");
		e.getFieldKeys().add("subentryentity.scorerweight");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// 服务端执行事务前插件
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject obj : dataEntities) {
			// The status change is saved at once, before the operation's own transaction runs.
			obj.set("bizstatus", SrmEvaPlanStatusEnum.TOBESCORE);
		}
		SaveServiceHelper.save(dataEntities);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// 服务端执行事务之后插件
		super.afterExecuteOperationTransaction(e);
		// 获取评估评分任务单
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject data : dataEntities) {
			// 供应商+品类+物料+方案=唯一确定一个信息
			Map<String, List<Object>> scorerInfoMap = getInfoMap(data);
			// 设置各个评分任务中的指标
			setIndexEntryInfo(data);
			// 设置各评分报告项目中的信息
			setScorerEntryInfo(data, scorerInfoMap);
		}
	}

	/**
	 * 获取供应商+品类+物料+方案=>信息 信息中包含指标类，评分人和权重
	 * @param data
	 * @return
	 */
	private Map<String, List<Object>> getInfoMap(DynamicObject data) {
		Map<String, List<Object>> scorerInfoMap = new HashMap<String, List<Object>>(16);
		// 供应商分录
		DynamicObjectCollection supplierEntry = data.getDynamicObjectCollection("entryentity");
		for (DynamicObject supplierRow : supplierEntry) {
			// 获取供应商
			long supplierId = supplierRow.getLong("supplier.id");
			// 获取品类
			long categoryId = supplierRow.getLong("category.id");
			// 获取物料
			long materialId = supplierRow.getLong("material.id");
			// 获取方案
			long schemeId = supplierRow.getLong("scheme.id");
			// Example: supplier 11, category 22, material 33 and scheme 44 give "11-22-33-44", and
			// the same string is built from each score bill's fields to look the list up.
			String key = supplierId + "-" + categoryId + "-" + materialId + "-" + schemeId;
			// 评分人分录
			DynamicObjectCollection scorerEntry = supplierRow.getDynamicObjectCollection("subentryentity");
			// 保存信息
			List<Object> scorerInfo = new ArrayList<>(10);
			for (DynamicObject scorerRow : scorerEntry) {
				// 获取指标类
				long indexclassId = scorerRow.getLong("indexclass.id");
				// 获取评分人
				long scorerId = scorerRow.getLong("scorer.id");
				// 获取评分人权重
				BigDecimal scorerweight = scorerRow.getBigDecimal("scorerweight");
				// Each scorer row adds three entries in a fixed order: class id, scorer id,
				// weight. Two rows therefore give a list of six, read in steps of three.
				scorerInfo.add(indexclassId);
				scorerInfo.add(scorerId);
				scorerInfo.add(scorerweight);
			}
			// A later supplier row with the same key replaces the list of an earlier one.
			scorerInfoMap.put(key, scorerInfo);
		}
		return scorerInfoMap;
	}

	/**
	 * 设置各指标信息到评分（子）单中
	 * 
	 * @param data
	 */
	private void setIndexEntryInfo(DynamicObject data) {
		// 获取单据编号
		String billno = data.getString("billno");
		// 获取评分报告分录
		String selects = "id,bizstatus,taskbillid,supplier,category,material,scheme,entry,entry.index,entry.manscore,entry.veto,entry.indexweight,entry.finalscore,entry.indexscored,subentry,subentry.scorer,subentry.scorerweight,subentry.scorerveto";
		DynamicObject[] srm_scores = BusinessDataServiceHelper.load("srm_score", selects,
				new QFilter[] { new QFilter("taskbillno", "=", billno) });
		for (DynamicObject srm_score : srm_scores) {
			// 获取方案id
			long schemeId = srm_score.getLong("scheme.id");
			// 更新评分任务id
			srm_score.set("taskbillid", data.getLong("id"));
			// 状态变更为“待评分”
			srm_score.set("bizstatus", SrmScoreStatusEnum.TOBESCORE.getValue());

			// 更新指标项目
			DynamicObjectCollection scoredEntry = srm_score.getDynamicObjectCollection("entry");
			// The scheme's index rows are appended after any rows the entry already holds.
			setScoredEntry(scoredEntry, schemeId);
		}
		SaveServiceHelper.save(srm_scores);
	}

	/**
	 * 设置各评分报告项目信息到评分（子）单评分人子分录中
	 * 
	 * @param data
	 */
	private void setScorerEntryInfo(DynamicObject data, Map<String, List<Object>> scorerInfoMap) {
		// 获取单据号
		String billno = data.getString("billno");
		// 获取评分报告分录
		String selects = "id,supplier,category,material,scheme,entry,entry.index,entry.manscore,entry.veto,entry.indexweight,entry.finalscore,entry.indexscored,subentry,subentry.scorer,subentry.scorerweight,subentry.scorerveto,subentry.scorerscored";
		DynamicObject[] srm_scores = BusinessDataServiceHelper.load("srm_score", selects,
				new QFilter[] { new QFilter("taskbillno", "=", billno) });
		for (DynamicObject srm_score : srm_scores) {
			// 获取供应商
			long supplierId = srm_score.getLong("supplier.id");
			// 获取品类
			long categoryId = srm_score.getLong("category.id");
			// 获取物料
			long materialId = srm_score.getLong("material.id");
			// 获取方案
			long schemeId = srm_score.getLong("scheme.id");
			// 查询是否分类评分
			getSchemeIstypescorer(schemeId);
			// The key is built in the same order as in getInfoMap so that the gathered scorer list
			// can be found.
			String key = supplierId + "-" + categoryId + "-" + materialId + "-" + schemeId;
			List<Object> scorerInfo = scorerInfoMap.get(key);
			// 获取指标项目
			DynamicObjectCollection scoredEntry = srm_score.getDynamicObjectCollection("entry");
			for (DynamicObject scoredEntryRow : scoredEntry) {
				// 获取计分类型
				String scoretype = scoredEntryRow.getString("index.scoretype");
				// 获取指标分类
				long indextypeId = scoredEntryRow.getLong("index.indextype.id");
				// 获取指标类
				long indexclassId = scoredEntryRow.getLong("index.indexclass.id");
				// 获取指标评分项目子分录
				DynamicObjectCollection scorerEntry = scoredEntryRow.getDynamicObjectCollection("subentry");
				// 若统一评分，自动给一条权重
				if ("9".equals(scoretype)) {
					DynamicObject newRow = scorerEntry.addNew();
					newRow.set("scorerweight", new BigDecimal(100));
				} else {
					for (int i = 0; i < scorerInfo.size(); i += 3) {
						long scorerIndexClassId = (Long) scorerInfo.get(i);
						// A triple matches when its class id equals either the index's type id or
						// its class id. Example: an index of type 5 and class 8, with triples of
						// class ids 5, 8 and 9, gets two rows.
						if (indextypeId == scorerIndexClassId || indexclassId == scorerIndexClassId) {
							DynamicObject newRow = scorerEntry.addNew();
							// 若按指标类评分
							if ("1".equalsIgnoreCase(scoretype)) {
								newRow.set("scorer", scorerInfo.get(i + 1));
								newRow.set("scorerweight", scorerInfo.get(i + 2));
							}
						}
					}
				}
			}
		}
		// The scorer rows of every score bill of this task bill are saved in one call.
		SaveServiceHelper.save(srm_scores);
	}

	/**
	 * 设置指标到评分报告中
	 * 
	 * @param scoredEntry
	 * @param schemeId
	 */
	private void setScoredEntry(DynamicObjectCollection scoredEntry, long schemeId) {
		DynamicObjectCollection srm_scheme = QueryServiceHelper.query("srm_scheme",
				"id,entryentity,entryentity.index,entryentity.weight", new QFilter[] {
						new QFilter("id", "=", schemeId) });
		// The query gives one flat row per entry row of the single scheme, and each becomes a new
		// index row with the scheme weight and veto "9".
		for (DynamicObject schemeIndexEntryRow : srm_scheme) {
			long index = schemeIndexEntryRow.getLong("entryentity.index");
			BigDecimal weight = schemeIndexEntryRow.getBigDecimal("entryentity.weight");
			DynamicObject newRow = scoredEntry.addNew();
			newRow.set("index", index);
			newRow.set("indexweight", weight);
			newRow.set("veto", "9");
		}
	}

	/**
	 * 获取方案是否分组评分，true：分组 false：不分组
	 * 
	 * @param schemeId
	 * @return
	 */
	private boolean getSchemeIstypescorer(long schemeId) {
		// Reads the istypescorer flag of the scheme with this id as a boolean.
		DynamicObject srm_scheme = QueryServiceHelper.queryOne("srm_scheme", "id,istypescorer",
				new QFilter[] { new QFilter("id", "=", schemeId) });
		return srm_scheme.getBoolean("istypescorer");
	}

}
