/*
 * Re-runs automatic scoring for a set of evaluation tasks that must all belong to one evaluation
 * plan. After the transaction, the tasks are grouped by taskbillid and a selection that spans more
 * than one plan is rejected. The entry indexes with score type "9" are then taken from the first
 * task. The plan is looked up in srm_evaplan, falling back to srm_evaplan_batch. Finally, the
 * srm_score rows for the selected tasks are queried, limited to those indexes, and handed with the
 * plan to SrmAutoScoreService.
 */
package kd.scm.srm.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.srm.opplugin.validator.SrmScoreAutomaticValidator;
import kd.scm.srm.service.SrmAutoScoreService;

/**
 * srm-供应商自动评分列表操作插件
 */
public class SrmScoreAutomaticOp extends AbstractOperationServicePlugIn {
	/**
	 * One service instance per plugin object, used only after the transaction.
	 */
	SrmAutoScoreService srmAutoScoreService = new SrmAutoScoreService();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loading these keys makes the nested values readable later, such as
		// "entry.index.scoretype" used by the score-type filter and taskbillid used for grouping.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("scheme");
		fieldKeys.add("scheme.entryentity");
		fieldKeys.add("org");
		fieldKeys.add("datetimeto");
		fieldKeys.add("datetimefrom");
		fieldKeys.add("entry");
		fieldKeys.add("entry.index");
		fieldKeys.add("entry.index.scoretype");
		fieldKeys.add("taskbillid");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// Example: tasks 11 and 12 on plan 5 and task 13 on plan 7 give two keys, so the check
		// below throws.
		Map<Long, List<DynamicObject>> taskbillidMap = Arrays.stream(dataEntities).collect(Collectors.groupingBy(x -> x.getLong("taskbillid")));
		if (Objects.isNull(taskbillidMap))
			return;
		if (taskbillidMap.size() > 1) {
			throw new KDBizException(ResManager.loadResFormat(ResManager.loadKDString("只能选择同一评估计划的任务重新自动评分。",
					"SrmScoreAutomaticOp_4", "scm-srm-opplugin"), "SrmScoreAutomaticOp_0", "scm-srm-opplugin"));
		}
		// Once one plan is guaranteed, the first task's plan id and entries stand for the whole
		// selection.
		long taskbillid = dataEntities[0].getLong("taskbillid");
		DynamicObjectCollection indexs = dataEntities[0].getDynamicObjectCollection("entry");
		// Only the first task's entries decide which indexes count as automatic. The resulting ids
		// then filter the score query for every selected task.
		List<Long> autoIndexs = indexs.stream().filter(x -> "9".equals(x.getString("index.scoretype")))
				.map(x -> x.getLong("index.id")).collect(Collectors.toList());
		List<Long> taskIds = Arrays.stream(dataEntities).map(x -> x.getLong("id")).collect(Collectors.toList());

		// The batch table is tried only when no srm_evaplan row matches, and it selects fewer
		// fields (no datetimefrom or datetimeto).
		DynamicObject evaplanDy = QueryServiceHelper.queryOne("srm_evaplan",
				"id,datefrom,dateto,evamethod,datetimeto,datetimefrom,org.id", new QFilter[] { new QFilter("id", "=", taskbillid) });
		if (Objects.isNull(evaplanDy))
			evaplanDy = QueryServiceHelper.queryOne("srm_evaplan_batch",
					"id,datefrom,dateto,evamethod,org.id", new QFilter[] { new QFilter("id", QCP.equals, taskbillid) });
		if (Objects.isNull(evaplanDy))
			throw new KDBizException(ResManager.loadResFormat(ResManager.loadKDString("评估任务关联评估计划为空",
					"SrmScoreAutomaticOp_1", "scm-srm-opplugin"), "SrmScoreAutomaticOp_1", "scm-srm-opplugin"));
		QFilter indexFilter = new QFilter("entry.index", "in", autoIndexs);
		// Each row flattens a task by entry and subentry, aliased as entryid, detailid and
		// formulaid for the service.
		DynamicObjectCollection scores = QueryServiceHelper.query("srm_score",
				"id,entry.index.id entryid,entry.subentry.id detailid,entry.index.formulaid formulaid,material,supplier,category",
				new QFilter[] { new QFilter("id", "in", taskIds), indexFilter });
		if (CollectionUtils.isEmpty(scores))
			throw new KDBizException(ResManager.loadResFormat(ResManager.loadKDString("评估任务中自动评估指标为空。",
					"SrmScoreAutomaticOp_5", "scm-srm-opplugin"), "SrmScoreAutomaticOp_2", "scm-srm-opplugin"));
		srmAutoScoreService.pushAutoTask(evaplanDy, scores);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SrmScoreAutomaticValidator());
	}
	
}
