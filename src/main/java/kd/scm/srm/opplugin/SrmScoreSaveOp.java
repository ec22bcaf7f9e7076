/*
 * After a score task is saved, copies the attachment panel of its evaluation plan in srm_evaplan
 * into the task's own attachment panel. Tasks whose taskbillid is 0 are skipped.
 */
package kd.scm.srm.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.scm.common.util.AttachmentUtil;

/**
 * srm-供应商评估列表保存操作插件
 */
public class SrmScoreSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("name");
		fieldKeys.add("creditno");
		fieldKeys.add("status");
		// taskbillid must be loaded here, because the copy loop reads it after the transaction.
		fieldKeys.add("taskbillid");
	}

	// 将评估计划的附件复制到评估任务
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] objs = e.getDataEntities();
		for (DynamicObject obj : objs) {
			Long id = (Long)obj.getPkValue();
			Long taskBillId = obj.getLong("taskbillid");
			// A taskbillid of 0 means no linked plan, so no copy is made.
			if (null != taskBillId && 0 != taskBillId) {
				AttachmentUtil.copyAttachment("srm_evaplan", taskBillId, "attachmentpanel",
						"srm_score", id, "attachmentpanel");
			}
		}

	}

}
