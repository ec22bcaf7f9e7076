/*
 * Keeps at most one supplier portal configuration enabled. For the enable operation, selecting
 * more than one record cancels before the transaction. At transaction start, every srm_compconfig
 * record with enable 1 is loaded, set to 0 and saved before the selected record is processed.
 */
package kd.scm.srm.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 描述：供应商门户配置点通用启用/禁用操作插件
 *
 */
public class SrmCompConfigEnableOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("enable");
		
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		if(e.getOperationKey().equals("enable")) {
			DynamicObject[] selectDyns = e.getDataEntities();
			// Two or more selected records cancel the whole operation, so none are enabled.
			if(selectDyns.length > 1) {
    			e.setCancelMessage(ResManager.loadKDString("只允许启用一个配置方案。", "SrmCompConfigEnableOp_0", "scm-srm-opplugin", new Object[0]));  
    			e.setCancel(true);
    			return ;
			}
		} 
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		if(e.getOperationKey().equals("enable")) {
			// This runs inside the operation's transaction, so the resets are undone together with
			// the enable if the transaction rolls back.
			DynamicObject[] dyns = BusinessDataServiceHelper.load("srm_compconfig","enable",
					new QFilter[] {new QFilter("enable","=","1")});
			for(int i = 0;i < dyns.length;i++) {
				DynamicObject dyn = dyns[i];
				dyn.set("enable", "0");
			}
			SaveServiceHelper.save(dyns);
		}
	}

}
