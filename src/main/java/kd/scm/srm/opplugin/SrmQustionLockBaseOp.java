/*
 * Lock helpers shared by the lock and unlock operations. updateLockStatus loads the
 * srm_supquestion records by id, sets the header lockstatus and the entrylock of every entry row,
 * and saves them. updateQuestioncompLockStatus finds the srm_questioncomp records whose
 * srcsupquestionid is in the given list, sets their lockstatus and updates them. Each helper loads
 * only the fields it changes.
 */
package kd.scm.srm.opplugin;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * desc:供应商问题、问题处理操作插件基类
 *
 */
public class SrmQustionLockBaseOp extends AbstractOperationServicePlugIn {

	/**
	 * 更新锁定状态
	 * @param ids PkId
	 * @param lockStatus 锁定状态
	 * @param entrylock 分录锁定状态
	 */
	protected void updateLockStatus(Set<Object> ids, String lockStatus, String entrylock) {
		QFilter qFilter = new QFilter("id", "in", ids);
		DynamicObject[] srm_supquestions = BusinessDataServiceHelper.load("srm_supquestion",
				"lockstatus,entryentity,entryentity.entrylock", new QFilter[] {qFilter });
		for (DynamicObject srm_supquestion : srm_supquestions) {
			srm_supquestion.set("lockstatus", lockStatus);
			DynamicObjectCollection entryentity = srm_supquestion.getDynamicObjectCollection("entryentity");
			for (DynamicObject dynamicObject : entryentity) {
				dynamicObject.set("entrylock",entrylock);
			}
		}
		// Saves the whole array; the header and entry values are written together.
		SaveServiceHelper.save(srm_supquestions);
	}
	
	protected void updateQuestioncompLockStatus(List<String> srcIds, String lockStatus) {
		QFilter qFilter = new QFilter("srcsupquestionid", "in", srcIds);
		DynamicObject[] srm_questioncomp = BusinessDataServiceHelper.load("srm_questioncomp",
				"id,lockstatus,supplier,srcsupquestionid", new QFilter[] {qFilter });
		// When no handling record refers to these questions, the update is skipped.
		if( srm_questioncomp.length != 0 ) {
			for( DynamicObject dynamicObject: srm_questioncomp ) {
				dynamicObject.set("lockstatus",lockStatus);
			}
			SaveServiceHelper.update( srm_questioncomp );
		}
	}
	
}
