/*
 * Submit plugin for scene inspection tasks. At the end of the transaction it closes out the mobile
 * inspection tasks linked to each submitted scene bill. For each entity, setMobileInspectStatus
 * loads every srm_mobileinspect whose sceneno points to that bill and sets their billstatus to B.
 * It then writes each task's audit row results back into the scene bill through writeBack and
 * saves the tasks. writeBack matches rows by judger and inspection project, replaces result,
 * score, note and attachments, and saves the scene bill on each call.
 */
package kd.scm.srm.opplugin.submit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 实景考察任务：提交操作插件类
 */
public class SrmSceneExamSubmitMobileInspectOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("biztype");
		fieldKeys.add("auditopinion");
		fieldKeys.add("auditstatus");
		fieldKeys.add("supplier");
		fieldKeys.add("aptitudeno");
		fieldKeys.add("org");
		fieldKeys.add("material");
		fieldKeys.add("inspectstaff");
		fieldKeys.add("entryentity.category");
		fieldKeys.add("inspectentryentity.isleader");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// The base behaviour runs first. The loop then handles each submitted scene bill on its
		// own.
		super.endOperationTransaction(e);

		DynamicObject[] dataEntities = e.getDataEntities();

		for(DynamicObject data:dataEntities) {

			setMobileInspectStatus(data);

		}

	}
	private void setMobileInspectStatus(DynamicObject data) {
		Object pkValue = data.getPkValue();
		// A null or zero primary key is treated as a bill with no id, so the mobile task lookup is
		// skipped.
		if (pkValue != null && !pkValue.toString().equals("0")) {
			// The field list includes judger, sceneno and the audit row fields that writeBack
			// reads.
			DynamicObject[] mobileinspects = BusinessDataServiceHelper.load("srm_mobileinspect",
					"id,billstatus,billno,judger,sceneno,auditentryentity.inspectproject,auditentryentity.inspectscore,auditentryentity.inspectattach,auditentryentity.inspectresult,auditentryentity.inspectnote",
					new QFilter[]{new QFilter("sceneno.id","=",pkValue)});

			// Status is set on all the loaded tasks first. The save at the end of the method
			// stores it along with everything else.
			for (DynamicObject mobileinspect : mobileinspects) {
				mobileinspect.set("billstatus", "B");
			}
			// 将移动考察结果回写到实景考察任务
			for (DynamicObject mobileinspect : mobileinspects) {
				String judger =  mobileinspect.getString("judger.id");
				DynamicObject sceneno = mobileinspect.getDynamicObject("sceneno");
				// Because of the filter, sceneno on each task matches the current bill, so
				// scenenoPkValue equals pkValue for every loaded task.
				if(sceneno != null) {
					Object scenenoPkValue = sceneno.getPkValue();
					// Each writeBack loads and saves the scene bill separately. With three linked
					// tasks, the scene bill is loaded and saved three times.
					writeBack(mobileinspect,scenenoPkValue,judger);
				}
			}

			// One save call stores billstatus B for all the linked tasks.
			SaveServiceHelper.save(mobileinspects);
		}
	}
	/**
	 * Copies one mobile task's audit rows onto the scene bill. A scene row is overwritten only
	 * when its judger.id equals the task's judger and its project id equals the task row's. Rows
	 * that do not match are left untouched.
	 */
	private void writeBack(DynamicObject data,Object scenenoPkValue,String judger) {
		
		//实景考察任务的
		DynamicObject srm_sceneexam = BusinessDataServiceHelper.loadSingle("srm_sceneexam", "id,billno,org,auditentryentity,auditentryentity.inspectproject,auditentryentity.inspectresult,auditentryentity.inspectscore,auditentryentity.inspectnote,auditentryentity.judger,auditentryentity.inspectattach,lastupdateuser,lastupdatetime", new QFilter[] { new QFilter("id", "=", scenenoPkValue)});
		DynamicObjectCollection sceneAuditEntryEntity = srm_sceneexam.getDynamicObjectCollection("auditentryentity");
		DynamicObjectCollection auditEntryEntity = data.getDynamicObjectCollection("auditentryentity");
		
		for(DynamicObject auditEntryEntityRow:auditEntryEntity) {
			String inspectproject = auditEntryEntityRow.getString("inspectproject.id");
			DynamicObjectCollection inspectattach = auditEntryEntityRow.getDynamicObjectCollection("inspectattach");
			String inspectresult = auditEntryEntityRow.getString("inspectresult");
			String inspectscore = auditEntryEntityRow.getString("inspectscore");
			String inspectnote = auditEntryEntityRow.getString("inspectnote");
			// There is no break after a match, so one task row can update several scene rows that
			// share its judger and project.
			for(DynamicObject sceneAuditEntryEntityRow:sceneAuditEntryEntity) {
				String sceneInspectproject = sceneAuditEntryEntityRow.getString("inspectproject.id");
				String sceneJudger = sceneAuditEntryEntityRow.getString("judger.id");
				// Example: a task judged by user 55, with a row for project 12, updates every
				// scene row that has judger 55 and project 12, and no others.
				if(judger.equals(sceneJudger) && inspectproject.equals(sceneInspectproject)) {
					sceneAuditEntryEntityRow.set("inspectresult", inspectresult);
					sceneAuditEntryEntityRow.set("inspectscore", inspectscore);
					sceneAuditEntryEntityRow.set("inspectnote", inspectnote);
					// The scene row's attachments are cleared and rebuilt from the task row, each
					// new row referencing the same fbasedataid object. An empty task list leaves
					// the scene row with none.
					DynamicObjectCollection sceneInspectattach = sceneAuditEntryEntityRow.getDynamicObjectCollection("inspectattach");
					// 保存附件
					sceneInspectattach.clear();
					for (DynamicObject attachment : inspectattach) {
						DynamicObject fbasedataid = attachment.getDynamicObject("fbasedataid");
						DynamicObject newAttachment = sceneInspectattach.addNew();
						newAttachment.set("fbasedataid", fbasedataid);
					}

				}
			}
		}
		
		// The scene bill is saved once for each linked mobile task, since this method runs per
		// task.
		SaveServiceHelper.save(new DynamicObject[] { srm_sceneexam });
	}

}
