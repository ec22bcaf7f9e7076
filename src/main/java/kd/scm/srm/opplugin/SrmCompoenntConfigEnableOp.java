/*
 * Guards enabling a portal component configuration. Before the transaction, it cancels when more
 * than one valid record is selected, or when any srm_portal_compconfig record already has enable
 * 1.
 */
package kd.scm.srm.opplugin;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *
 * 描述：门户组件配置启用
 * 
 */
public class SrmCompoenntConfigEnableOp extends AbstractOperationServicePlugIn{

	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("enable");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		// Only records that passed validation are counted here.
		if(validExtDataEntities.size() > 1 ){
			e.setCancelMessage(ResManager.loadResFormat(
                    ResManager.loadKDString("只能启用一条数据。", "SrmCompoenntConfigEnableOp_0", "scm-srm-opplugin", new Object[0]),
                    "SrmCompoenntConfigEnableOp_0", "scm-srm-opplugin", new Object[0]));
			e.setCancel(true);
		}
		// The check covers all records, the selected ones included, so an already enabled record
		// cannot be enabled again. When both checks fail, setCancelMessage is called twice and the
		// second message is the last one set.
		boolean exists = QueryServiceHelper.exists("srm_portal_compconfig", new QFilter[]{
				new QFilter("enable", "=", "1")
		});
		if(exists){
			e.setCancelMessage(ResManager.loadResFormat(
                    ResManager.loadKDString("存在启用的门户配置，请先禁用其它启用的门户配置。", "SrmCompoenntConfigEnableOp_1", "scm-srm-opplugin", new Object[0]),
                    "SrmCompoenntConfigEnableOp_1", "scm-srm-opplugin", new Object[0]));
			e.setCancel(true);
		}
	}
	
}
