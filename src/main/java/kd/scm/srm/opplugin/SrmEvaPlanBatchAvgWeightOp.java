/*
 * Spreads scorer weights evenly within each index class on evaluation bills before the operation's
 * transaction runs. For each supplier row whose weight strategy is "A", a first pass over its
 * scorer sub-rows counts the rows for each index class id. A second pass writes each row's weight
 * as a percentage, and the last row of each class takes the remainder so that the class adds up to
 * 100. The bill type picks the entry and field names. Values are set on the in-memory entities
 * only; nothing is saved here.
 */
package kd.scm.srm.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 评估评分任务单均分权重
 */
public class SrmEvaPlanBatchAvgWeightOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("weightstrategy");// 权重策略字段，是否均分权重使用
		e.getFieldKeys().add("entryentity.indexclass");
		e.getFieldKeys().add("entryentity.scorerweight");
		e.getFieldKeys().add("evasupentry");
		e.getFieldKeys().add("evascorersubentry");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject data : dataEntities) {
			// The entity type name picks the field set: srm_groupevaplan and srm_autoevatpl both
			// use the eva-prefixed fields and differ only in the scorer sub-entry name, while any
			// other bill keeps the default names.
			String billName = data.getDynamicObjectType().getName();
			String evaSupEntry = "entryentity";
			String evaScorerSubEntry = "subentryentity";
			String indexClass = "indexclass";
			String scorerWeight = "scorerweight";
			if ("srm_groupevaplan".equals(billName)) {
				evaSupEntry = "evasupentry";
				evaScorerSubEntry = "evascorersubentry";
				indexClass = "evaindexclass";
				scorerWeight = "evascorerweight";
			} else if ("srm_autoevatpl".equals(billName)) {
				evaSupEntry = "evasupentry";
				evaScorerSubEntry = "evascorerentry";
				indexClass = "evaindexclass";
				scorerWeight = "evascorerweight";
			}
			// 获取供应商评估分录
			DynamicObjectCollection supplierEntry = data.getDynamicObjectCollection(evaSupEntry);
			for (DynamicObject supplierEntryRow : supplierEntry) {
				String weightstrategy = supplierEntryRow.getString("weightstrategy");

				// 保存每一个指标类对应的评分人总数
				Map<String, Integer> scorerInfoMap = new HashMap<>(16);
				// 选择均分权重A，设置为均分
				if ("A".equals(weightstrategy)) {
					DynamicObjectCollection subentryentity = supplierEntryRow.getDynamicObjectCollection(evaScorerSubEntry);
					for (DynamicObject scorerRow : subentryentity) {
						// 获取各指标类
						long indexclassId = scorerRow.getLong(indexClass + ".id");
						// Counts are keyed by the class id turned into text, so all rows with the
						// same class id fall into one bucket.
						String key = indexclassId + "";
						Integer sum = scorerInfoMap.get(key);
						if (sum == null) {
							scorerInfoMap.put(key, 1);
						} else {
							scorerInfoMap.put(key, scorerInfoMap.get(key) + 1);
						}
					}
					// 保存每一个指标类对应需要设置均分权重的评分人总数
					Map<String, Integer> setNewWeightMap = new HashMap<>(16);
					for (DynamicObject scorerRow : subentryentity) {
						// 获取各指标类
						long indexclassId = scorerRow.getLong(indexClass + ".id");
						String key = indexclassId + "";
						Integer sum = scorerInfoMap.get(key);
						// 获取平均权重
						BigDecimal avgWeight = new BigDecimal(1).divide(new BigDecimal(sum), 4, BigDecimal.ROUND_HALF_DOWN);
						Integer setSum = setNewWeightMap.get(key);
						if (setSum == null) {
							setNewWeightMap.put(key, 1);
							setSum = 1;
						} else {
							setNewWeightMap.put(key, setNewWeightMap.get(key) + 1);
							setSum = setNewWeightMap.get(key);
						}
						// setSum counts the rows of this class seen so far, and when it reaches
						// the class total the row is the last of its class and takes the
						// remainder. Example: (1 - 0.3333 x 2) x 100 = 33.3400, so the three rows
						// add up to 100.
						if (sum.equals(setSum)) {
							// 最后一个取剩余权重，保证总权重为100
							scorerRow.set(scorerWeight, (new BigDecimal(1).subtract(avgWeight.multiply(new BigDecimal(sum - 1)))).multiply(new BigDecimal(100)));
						} else {
							scorerRow.set(scorerWeight, avgWeight.multiply(new BigDecimal(100)));
						}
					}
				}
			}
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		e.getDataEntities();
	}
}
