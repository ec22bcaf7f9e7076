/*
 * Submit plugin for mobile on-site inspection tasks. It copies each task's inspection results back
 * into the srm_sceneexam bill that its sceneno field points to. For each task,
 * beforeExecuteOperationTransaction reads the judger and scene reference and calls
 * writeBackAttachment. That method loads the scene bill, matches audit rows by judger and
 * inspection project, overwrites result, score, note and attachments, and saves the scene bill.
 * The fields requested in onPreparePropertys cover every field read from the task here.
 */
package kd.scm.srm.opplugin.submit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 移动现场考察任务：提交操作插件类
 */
public class SrmMobileInspectSubmitOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("judger");
		e.getFieldKeys().add("sceneno");
		e.getFieldKeys().add("auditentryentity");		
		e.getFieldKeys().add("auditentryentity.inspectproject");
		e.getFieldKeys().add("auditentryentity.judger");
		e.getFieldKeys().add("auditentryentity.inspectattach");
		e.getFieldKeys().add("auditentryentity.inspectresult");
		e.getFieldKeys().add("auditentryentity.inspectscore");
		e.getFieldKeys().add("auditentryentity.inspectnote");
		e.getFieldKeys().add("lastupdateuser");
		e.getFieldKeys().add("lastupdatetime");		
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		
		for(DynamicObject data:dataEntities) {
			// The judger id is read as a string so it can be compared with the scene rows'
			// judger.id strings.
			String judger =  data.getString("judger.id");
			DynamicObject sceneno = data.getDynamicObject("sceneno");
			// Tasks with no scene reference are skipped, and nothing is written back for them.
			if(sceneno != null) {
				Object scenenoPkValue = sceneno.getPkValue();
				writeBackAttachment(data,scenenoPkValue,judger);
			}
		}
	}
	/**
	 * Each call loads and saves its own copy of the scene bill. Two submitted tasks that point to
	 * the same scene therefore cause two loads and two saves.
	 */
	private void writeBackAttachment(DynamicObject data,Object scenenoPkValue,String judger) {
		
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
			// Every task row is compared with every scene row, with no early exit. A task row
			// therefore updates each scene row that shares its judger and project.
			for(DynamicObject sceneAuditEntryEntityRow:sceneAuditEntryEntity) {
				String sceneInspectproject = sceneAuditEntryEntityRow.getString("inspectproject.id");
				String sceneJudger = sceneAuditEntryEntityRow.getString("judger.id");
				// Both the judger and the project must match; rows of other judgers stay as they
				// are. Example: a task judged by user 101, with a row for project 7, updates only
				// scene rows whose judger.id is 101 and whose project id is 7.
				if(judger.equals(sceneJudger) && inspectproject.equals(sceneInspectproject)) {
					sceneAuditEntryEntityRow.set("inspectresult", inspectresult);
					sceneAuditEntryEntityRow.set("inspectscore", inspectscore);
					sceneAuditEntryEntityRow.set("inspectnote", inspectnote);
					// Attachments are replaced, not merged. The scene row's list is cleared, then
					// one row is added per task attachment, each pointing to the same fbasedataid
					// object. An empty task list therefore leaves the scene row with no
					// attachments.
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
		
		// The scene bill is saved here, before the task's own submit transaction runs.
		SaveServiceHelper.save(new DynamicObject[] { srm_sceneexam });
	}
	
}
