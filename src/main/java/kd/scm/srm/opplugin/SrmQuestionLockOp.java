/*
 * Locks supplier questions and their handling records. It gathers the primary keys of the selected
 * bills, then uses the base class to set each question header's lockstatus to "C" and every entry
 * row's entrylock to "B". It then sets lockstatus "B" on the srm_questioncomp records linked to
 * those questions. SrmQuestionLockOpValidator runs first.
 */
package kd.scm.srm.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.srm.opplugin.validator.SrmQuestionLockOpValidator;

/**
 * desc:供应商问题、问题处理锁定操作插件
 * 
 *
 */
public class SrmQuestionLockOp extends SrmQustionLockBaseOp {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] selectedRows = e.getDataEntities();
		// A set keeps each primary key once, even when the same bill appears twice in the
		// selection.
		Set<Object> ids = new HashSet<>(12);
		for (DynamicObject selectedRow : selectedRows) {
			ids.add(selectedRow.getPkValue());
		}
		// srm_questioncomp is matched on srcsupquestionid, so the keys are passed to that filter
		// as strings.
		List<String> srcIds = ids.stream().map(Object::toString).collect(Collectors.toList());
		updateLockStatus(ids, "C", "B");
		this.updateQuestioncompLockStatus(srcIds, "B");
	}

	/**
	 * @param e AddValidatorsEventArgs
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SrmQuestionLockOpValidator());
	}
	
	
}
