/*
 * For each score task whose bizstatus is ENDED, saves a new copy reset to be scored again, then
 * updates the status of the affected evaluation plans. The ids of the saved copies are passed from
 * endOperationTransaction to afterExecuteOperationTransaction as JSON in the operation option
 * variable "scoreIds". The after-operation step then starts automatic scoring for those ids on a
 * pool thread without waiting for it.
 */
package kd.scm.srm.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.srm.common.SrmScoreUtil;
import kd.scm.srm.service.SrmAutoScoreService;

/**
 * srm-评估任务备注列表操作插件
 */
public class SrmScoreRptRemarkOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("bizstatus");
		e.getFieldKeys().add("cfmstatus");
		e.getFieldKeys().add("taskbillid");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		final String checkState = "bizstatus";
		DynamicObject[] objs = e.getDataEntities();
		List<Long> idList = new ArrayList<>();
		Set<Long> taskbillIDS = new HashSet<>(12);
		
		for (DynamicObject obj : objs) {
			String bizStatus = obj.getString(checkState);
			// 已结束的记录复制一份新的待评分任务
			if (SrmScoreStatusEnum.ENDED.getValue().equals(bizStatus)) {
				// The primary key is cast directly to Long; it is also the id used to load the
				// full score below.
				Long id = (Long)obj.getPkValue();
				idList.add(id);
				taskbillIDS.add(obj.getLong("taskbillid"));

			}
		}
		// With no ended tasks, no copy is saved and "scoreIds" is not set, so the after-operation
		// step falls back to its empty default.
		if (idList.size() == 0) {
			return;
		}

		// Full srm_score objects are loaded by type so that the clone carries the entries and
		// subentries that clearData resets.
		DynamicObjectType dt = ORMUtil.newDynamicObject("srm_score").getDynamicObjectType();
		Object[] scoreObjs = BusinessDataServiceHelper.load(idList.toArray(), dt);
		List<DynamicObject> scoreObjList = new ArrayList<>(scoreObjs.length);
		for (Object scoreObj : scoreObjs) {
			DynamicObject scoreDy = (DynamicObject)scoreObj;
			DynamicObject newScoreDy = (DynamicObject)OrmUtils.clone(scoreDy, false, true);
			// Each copy gets its own bill number from the coding rule of srm_score.
			String billNO = CodeRuleServiceHelper.getNumber("srm_score", newScoreDy, "0");
			newScoreDy.set("billno", billNO);
			newScoreDy.set("bizstatus", SrmScoreStatusEnum.TOBESCORE.getValue());
			newScoreDy.set("cfmstatus", SrmScoreStatusEnum.TOBESTART.getValue());
			// The total score and supplier grade are cleared so the copy starts without results.
			newScoreDy.set("sumscore", null);
			newScoreDy.set("supgrade", null);
			// 清空
			clearData(newScoreDy);
			scoreObjList.add(newScoreDy);
		}
		Object[] saveObj = SaveServiceHelper.save(scoreObjList.toArray(new DynamicObject[0]));
		// Only returned elements that are DynamicObject contribute ids, e.g. two saved copies give
		// a list such as [101, 102].
		if (saveObj.length > 0) {
			List<Long> ids = new ArrayList<>(12);
			for (Object o : saveObj) {
				if (o instanceof DynamicObject) {
					ids.add(((DynamicObject)o).getLong("id"));
				}
			}
			getOption().setVariableValue("scoreIds", JacksonJsonUtil.toJSON(ids));
		}
		// 更新评估计划状态
		if (taskbillIDS.size()>0) {
			// The plan status update covers each distinct plan of the ended tasks; the set removes
			// duplicates.
			SrmScoreUtil.setEvaplanStatus(taskbillIDS);
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// Defaults to an empty string when endOperationTransaction did not set the variable.
		String scoreIdStr = getOption().getVariableValue("scoreIds", "");
		List<Long> ids = JacksonJsonUtil.fromJSONList(scoreIdStr, Long.class);
		SrmAutoScoreService srmAutoScoreService = new SrmAutoScoreService();
		// The task is submitted to a thread pool, so the operation returns without waiting for
		// scoring.
		ThreadPools.executeOnce("SrmScoreRptRemarkOp_AutoScore", new Runnable() {
			@Override
			public void run() {
				srmAutoScoreService.pushAutoScoreTaskByTaskId(ids);
			}
		});
	}

	/**
	 * For each entry, resets manscore to 0 and veto to "9", and clears the scorer fields of every
	 * subentry. The overall-evaluation entry entityentry is emptied completely.
	 */
	private void clearData(DynamicObject newScoreDy) {
		DynamicObjectCollection entryCols = newScoreDy.getDynamicObjectCollection("entry");
		for (DynamicObject entry : entryCols) {
			entry.set("manscore", 0);
			entry.set("veto", "9");
			DynamicObjectCollection subEntryCols = entry.getDynamicObjectCollection("subentry");
			for (DynamicObject subEntry : subEntryCols) {
				subEntry.set("note", "");
				subEntry.set("scorerscored", false);
				subEntry.set("scorerveto", null);
				subEntry.set("scoreattachment", null);
			}
		}
		DynamicObjectCollection entryOvarAllEva = newScoreDy.getDynamicObjectCollection("entryentity");
		entryOvarAllEva.clear();
	}

}
