/*
 * Caps enabled documents whose biztype is "2" at three during the enable operation.
 * onPreparePropertys loads status and biztype so the check below can read them from the selected
 * bills. beforeExecuteOperationTransaction counts the selected biztype "2" bills, then adds the
 * stored biztype "2" records that are already enabled and audited. If the total exceeds three, it
 * cancels the operation with a localized message.
 */
package kd.scm.srm.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 注册协议类型的文档，最多只能启用3篇
 */
public class SrmHelpEnableOp extends AbstractOperationServicePlugIn {

	private static Log log = LogFactory.getLog(SrmHelpEnableOp.class);
	
	/**
     * @param e PreparePropertysEventArgs
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields not requested here are absent from the data entities, so the biztype read below
        // depends on this.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("status");
        fieldKeys.add("biztype");
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    	super.beforeExecuteOperationTransaction(e);
    	int size = 0;
    	List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
    	for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
    		Object biztype = extendedDataEntity.getDataEntity().get("biztype");
    		// The && short-circuit means size grows only for biztype "2" rows. With four such rows
    		// selected, size reaches 4 on the fourth row and the operation is cancelled
    		// immediately.
    		if("2".equals(biztype) && ++size > 3){
    			e.setCancel(true);
        		e.setCancelMessage(ResManager.loadResFormat(ResManager.loadKDString("注册协议类型的文档最多只能启用三篇。", "SrmHelpEnableOp_1", "scm-srm-opplugin"), "SrmHelpEnableOp_1", "scm-srm-opplugin"));
    			return;
    		}
		}
    	
    	// Counts stored records that are audited, enabled (status "1") and of biztype "2",
    	// excluding the id of the first selected bill.
    	QFilter qFilter = new QFilter("biztype","=","2").and("status","=","1").and("id","not in",validExtDataEntities.get(0).getBillPkId()).and("billstatus","=",BillStatusEnum.AUDIT.getVal());
    	DynamicObjectCollection srm_srmhelp = QueryServiceHelper.query("srm_srmhelp", "id,biztype,billstatus,status", new QFilter[]{qFilter});
    	// Example: 2 stored records plus 2 selected gives 4 > 3, so the operation is cancelled. An
    	// empty query result skips the check, because the loop above already limits the selection
    	// to three.
    	if(!CollectionUtils.isEmpty(srm_srmhelp) && srm_srmhelp.size()+size > 3){
    		e.setCancel(true);
    		e.setCancelMessage(ResManager.loadResFormat(ResManager.loadKDString("注册协议类型的文档最多只能启用三篇。", "SrmHelpEnableOp_1", "scm-srm-opplugin"), "SrmHelpEnableOp_1", "scm-srm-opplugin"));
    	}
    	
    	
	}
    
    @Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
	}
}
