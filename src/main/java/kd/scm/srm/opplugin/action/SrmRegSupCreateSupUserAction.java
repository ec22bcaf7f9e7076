/*
 * Creates the supplier user for the registration, then reloads the registration to set its control
 * strategy and audited status. If the user step's "succed" flag is false, throwException is called
 * before the registration is touched. The strategy comes from the bd_supplier base-data setting
 * for the registration's org when one exists.
 */
package kd.scm.srm.opplugin.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.helper.datahandle.AbstractPurDataHandleAction;
import kd.scm.srm.common.SrmApproveUtil;

/**
 * @description 供应商注册--创建供应商用户
 */
public class SrmRegSupCreateSupUserAction extends AbstractPurDataHandleAction {

    private static final Log log = LogFactory.getLog(SrmRegSupCreateSupUserAction.class);

    @Override
    public void doExecute() {
        Long supId = this.context.getInputArgs().getSupId();
        resultMap = SrmApproveUtil.createSupplierUser(supId);
        if (!((boolean) resultMap.get("succed"))) {
            throwException();
        }

        // Fallback strategy code, used when the org is null or the base-data lookup returns null
        // or an empty string.
        String defaultCtrlStrgy = "5";
        // Loads only the id, org, ctrlstrategy and status fields, so the save below works on this
        // partial object.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("srm_supplierreg", "id,org,ctrlstrategy,status",
                new QFilter[]{new QFilter("id", "=", supId)});

        Long org = obj.getLong("org.id");
        if (org != null) {
            String bdCtrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy("bd_supplier", String.valueOf(org));

            if(bdCtrlStrgy != null && !bdCtrlStrgy.isEmpty()){
                obj.set("ctrlstrategy", bdCtrlStrgy);
            }
            else{
                obj.set("ctrlstrategy", defaultCtrlStrgy);
            }
        }
        else {
            obj.set("ctrlstrategy", defaultCtrlStrgy);
        }

        // Sets the bill status to the AUDIT enum value in the same save as the strategy.
        obj.set("status", BillStatusEnum.AUDIT.getVal());
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }
}
