/*
 * Ends the score bills of evaluation task bills once the "confirm" operation's transaction
 * finishes, then checks whether each affected group plan may be summed. The cfmopinion reason of
 * each task bill is kept by task id. Each srm_score bill linked to that id gets ended statuses,
 * the current user, the current time and that reason, and is saved. The distinct group plans of
 * these task bills are then checked and may get cansumcalculate set to "1". Last, the task bills
 * go through the srm_evaplanbatch_end save operation.
 */
package kd.scm.srm.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.CommonUtil;

/**
 * 评估评分任务单终止
 */
public class SrmEvaPlanBatchEndOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// 重写onPreparePropertys，订阅字段，判断状态
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("id");
		fieldKeys.add("cfmopinion");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String operationKey = e.getOperationKey();
		// Other operation keys leave the data unchanged.
		if (StringUtils.equals(operationKey, "confirm")) {
			DynamicObject[] objs = e.getDataEntities();
			// A capacity of length/0.75 lets the map hold every task bill without growing at the
			// default load factor.
			Map<String,String> taskMap = new HashMap<String,String>((int) (objs.length/0.75));
			for (DynamicObject obj : objs) {
				String taskbillId = obj.getString("id");
				String termination=obj.getString("cfmopinion");//终止原因
				taskMap.put(taskbillId, termination);
			}
			endAllScoreStatus(taskMap);
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
			// The ishasright variable is passed along with this save operation on the same task
			// bills.
			SaveServiceHelper.saveOperate("srm_evaplanbatch_end", objs, option);
		}
	}

	/**
	 * 终止所有评估评分单
	 * 
	 * @param taskMap
	 */
	private void endAllScoreStatus(Map<String,String> taskMap) {
		QFilter qFilter = new QFilter("taskbillid", "in", taskMap.keySet().stream()
                .mapToLong(info -> CommonUtil.parseLong(String.valueOf(info))).toArray());
		DynamicObject[] scoreObjs = BusinessDataServiceHelper.load("srm_score",
				"taskbillid,bizstatus,cfmstatus,terminater,terminatedate,termination", new QFilter[] { qFilter });
		// With no score bills there is nothing to end, but the group plans are still checked.
		if (scoreObjs == null || scoreObjs.length == 0) {
			//修改评估单中的计算状态
			writeBackGroupEvaPlans(taskMap);
			return;
		}
		for (DynamicObject scoreObj : scoreObjs) {
			String taskbillId = scoreObj.getString("taskbillid");
			scoreObj.set("bizstatus", SrmScoreStatusEnum.ENDED.getValue());
			scoreObj.set("cfmstatus", SrmScoreStatusEnum.ENDED.getValue());
			scoreObj.set("terminater", RequestContext.get().getUserId());
			scoreObj.set("terminatedate", TimeServiceHelper.now());
			// The reason is looked up by the taskbillid text, which must match the key built from
			// each task bill's id string.
			scoreObj.set("termination", taskMap.get(taskbillId));
		}
		SaveServiceHelper.save(scoreObjs);
		//修改评估单中的计算状态
		writeBackGroupEvaPlans(taskMap);
	}

	/**
	 * Checks the group plan of each ended task bill, once per group plan.
	 *
	 * @param taskMap
	 */
	private void writeBackGroupEvaPlans(Map<String,String> taskMap) {
		QFilter filter = new QFilter("id", "in", taskMap.keySet().stream()
                .mapToLong(info -> CommonUtil.parseLong(String.valueOf(info))).toArray());
		Set<Long> groupPlanIds = new HashSet<Long>(16);
		for (DynamicObject srm_evaplan : QueryServiceHelper.query("srm_evaplan_batch", "id,groupevaplanno", new QFilter[] { filter })) {
			Long groupevaplanno=srm_evaplan.getLong("groupevaplanno");
			// HashSet.add returns false for an id already seen, which keeps a shared group plan
			// from being checked twice; a null or 0 group plan number is skipped.
			if(groupevaplanno!=null&&groupevaplanno!=0&&groupPlanIds.add(groupevaplanno)) {
				writeBackGroupEvaPlanCalStatus(groupevaplanno);
			}
		}
	}
	/**
	 * 批量评估任务全部完成回写总评估计算状态
	 * @param groupevaplanno
	 */
	private void writeBackGroupEvaPlanCalStatus(long groupevaplanno) {
		DynamicObjectCollection srm_evaplan = QueryServiceHelper.query("srm_evaplan_batch", "id,bizstatus,groupevaplanno", 
				new QFilter[] { new QFilter("groupevaplanno","=",groupevaplanno)});
			Set<Long> evaplanIds=new HashSet<Long>(16);
			boolean canWriteBack=true;
			//判断评估任务单是否全部完成
			for(DynamicObject evaplan:srm_evaplan) {
				String bizstatus=evaplan.getString("bizstatus");
				// A single batch plan in status A or B blocks the write-back, but the loop goes on
				// so that every plan id is gathered for the report query.
				if("A".equals(bizstatus)||"B".equals(bizstatus)) {
					canWriteBack=false;
				}
				long evaplanId=evaplan.getLong("id");
				evaplanIds.add(evaplanId);
			}
			//获取评估任务单评分报告
			DynamicObjectCollection srm_scorerpt = QueryServiceHelper.query("srm_scorerpt", "id,bizstatus", 
					new QFilter[] { new QFilter("taskbillid","in",evaplanIds)});
			//评估单全部完成且有状态为G的评分报告，回写计算状态为可计算
			boolean bizstatusEqualsG=false;
			for(DynamicObject scorerpt:srm_scorerpt) {
				String bizstatus = scorerpt.getString("bizstatus");
				// The first report outside G and Z blocks the write-back and ends the loop.
				// Example: reports G, Z, G write back; Z, Z do not, as there is no G; an empty
				// report set does not either.
				if(!"G".equals(bizstatus) && !"Z".equals(bizstatus)) {
					canWriteBack=false;
					break;
				}else if("G".equals(bizstatus)) {
					bizstatusEqualsG=true;
				}
			}
			if(canWriteBack&&bizstatusEqualsG) {
				DynamicObject groupevaplan = BusinessDataServiceHelper.loadSingle("srm_groupevaplan", "id,billno,billstatus,cansumcalculate",
						 new QFilter[] { new QFilter("id","=",groupevaplanno) });
				groupevaplan.set("cansumcalculate", "1");
				SaveServiceHelper.save(new DynamicObject[] { groupevaplan });
			}
	}

}
