/*
 * Unlocks supplier questions. It resets each selected question's header and entry lock fields to
 * "A", and resets the lockstatus of the linked srm_questioncomp records to "A". The lock operation
 * uses "C"/"B" for the same fields.
 */
package kd.scm.srm.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * desc:供应商问题、问题处理解锁定操作插件
 *
 */
public class SrmQuestionUnLockOp extends SrmQustionLockBaseOp {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] selectedRows = e.getDataEntities();
		Set<Object> ids = new HashSet<>(12);
		for (DynamicObject selectedRow : selectedRows) {
			ids.add(selectedRow.getPkValue());
		}
		// Converted to strings because the handling records store the source question id in
		// srcsupquestionid.
		List<String> srcIds = ids.stream().map(Object::toString).collect(Collectors.toList());
		updateLockStatus(ids, "A", "A");
		updateQuestioncompLockStatus(srcIds, "A");
	}
}
