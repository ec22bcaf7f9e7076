/*
 * Removes the srm_user accounts tied to suppliers before the supplier delete runs. For a delete
 * operation, the suppliers' phone values are matched against user numbers and the matching users
 * are deleted. The whole operation is cancelled with a localized message if users existed but none
 * could be removed.
 */
package kd.scm.srm.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Description: 供应商删除时，同时删除关联的用户信息！
 */
public class SrmSupplierDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 预加载字段
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("phone");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        // Checked case-insensitively; any other operation key passes through without touching
        // users.
        if ("delete".equalsIgnoreCase(operationKey)) {
            // 删除用户表数据
            DynamicObject[] dataEntities = e.getDataEntities();
            List<String> phones = new ArrayList<>(dataEntities.length);
            for (DynamicObject bill : dataEntities) {
                phones.add(bill.getString("phone"));
            }
            // One filter serves both the existence check and the delete, so both see the same set
            // of users.
            QFilter[] userFilters = new QFilter[]{new QFilter("number", "in", phones)};
            // Checked before deleting because a zero delete count alone could not tell no matching
            // users apart from a failed delete.
            boolean hasUser = QueryServiceHelper.exists("srm_user", userFilters);
            int deletedCount = DeleteServiceHelper.delete("srm_user", userFilters);
            // The delete is cancelled only when users matched and none was removed. If even one
            // was removed, or none matched, every supplier proceeds.
            if (hasUser && deletedCount <= 0) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("用户删除失败，请稍后再试。","SrmSupplierDeleteOp_0", "scm-srm-opplugin", new Object[0]));
            }
        }
    }
}
