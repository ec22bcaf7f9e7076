/*
 * Marks supplier change bills as not agreed when the operation's transaction ends. The bills are
 * reloaded by primary key. Each one then gets confirm status C, the optional opinion, the current
 * user and the current server time, and is saved on its own.
 */
package kd.scm.srm.opplugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SrmSupChgCfmUnagreeOP extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 预加载字段

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("cfmstatus");
        fieldKeys.add("cfmopinion");
        fieldKeys.add("cfm");
        fieldKeys.add("cfmdate");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final DynamicObject[] tempObjs = e.getDataEntities();
        final Object[] pkArray = new Object[tempObjs.length];
        int index = 0;
        for (final DynamicObject obj : tempObjs) {
            pkArray[index++] = obj.getPkValue();
        }
        // Reloads full objects using the type of the first entity, so the operation needs at least
        // one bill and all bills are read as that type.
        final DynamicObject[] objs = BusinessDataServiceHelper.load(pkArray, tempObjs[0].getDynamicObjectType());
        for (final DynamicObject obj : objs) {
            this.confirm(obj);
        }
    }

    private void confirm(final DynamicObject changeBillObj) {
        changeBillObj.set("cfmstatus", "C");
        // The opinion is written only when the caller put it in the operation options; otherwise
        // the stored opinion stays.
        if (getOption().containsVariable("opinion")) {
            changeBillObj.set("cfmopinion", getOption().getVariableValue("opinion"));
        }
        changeBillObj.set("cfm", RequestContext.get().getUserId());
        changeBillObj.set("cfmdate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{changeBillObj});

    }
}
