/*
 * Deletes the evaluation event and the event subscription tied to a template's bill object and
 * operation, before the template's operation runs. Both are found through one number made of the
 * bill object number, a dot, the operation, and the ".eva" suffix. The event is matched on its
 * numberview field and the subscription on its number field. The subscription is deleted first,
 * then the event.
 */
package kd.scm.srm.opplugin;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;

/**********************************************************
 * 供应商评估-评估模板-单据转换失效
 *
 * 执行类型为2时，删除评估模板对应单据操作的评估事件及事件订阅。
 **********************************************************/
public final class SrmEvaTplDisableOp extends AbstractOperationServicePlugIn {

    /**
     * 后缀eva
     */
    private static final String SUFFIX_EVA = ".eva";

    /**
     * evt_subscription
     */
    private static final String EVT_SUBSCRIPTION = "evt_subscription";

    /**
     * -
     */
    private static final String SPLIT = "-";

    /**
     * evt_event
     */
    private static final String EVT_EVENT = "evt_event";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 取触发事件的单据对象等参数
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billobject");
        e.getFieldKeys().add("op");// 动作
        e.getFieldKeys().add("exectype");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // The ids of every template in the batch are left out of the check, so templates handled
        // together do not keep each other's events.
        Object[] ids = Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toArray();
        for (DynamicObject data : dataEntities) {
            String exectype = data.getString("exectype");
            // Only exec type "2" removes events, and only when no other enabled template of exec type "2"
            // shares the bill object and operation. Other types leave the events and subscriptions in place.
            if ("2".equals(exectype) && !QueryServiceHelper.exists("srm_autoevatpl", new QFilter[] {
                new QFilter("id", "not in", ids), new QFilter("enable", "=", "1"), new QFilter("exectype", "=", "2"),
                new QFilter("billobject.number", "=", data.getString("billobject.number")),
                new QFilter("op", "=", data.getString("op"))})) {
                // Example: two templates on bill object abc with op audit, handled in one batch,
                // both pass the check, since neither counts as another enabled template.
                detachEvents(data);
            }
        }
    }

    /**
     * 删除事件订阅及事件。
     */
    private void detachEvents(final DynamicObject trigger) {
        // 事件订阅
        deleteEventSubscription(trigger);

        // 事件
        deleteEvent(trigger);
    }

    /**
     * 删除事件
     */
    private void deleteEvent(final DynamicObject trigger) {
        String billobject = trigger.getString("billobject.number");
        String op = trigger.getString("op");

        // Example: bill object abc and op audit give abc.audit.eva, which is compared with the
        // event's numberview.
        String eventNumberView = billobject + "." + op + SUFFIX_EVA;
        // Only ids are loaded, and the keys of the returned map become the ids passed to the
        // delete operation.
        Map<Object, DynamicObject> idToEventDynMap = BusinessDataServiceHelper.loadFromCache(EVT_EVENT, "id",
            new QFilter[] {new QFilter("numberview", "=", eventNumberView)});

        CommonUtil.check(OperationServiceHelper.executeOperate("delete", EVT_EVENT,
            idToEventDynMap.keySet().toArray(new Object[0]), OperateOption.create()));
    }

    /**
     * 删除事件订阅。
     */
    private void deleteEventSubscription(final DynamicObject trigger) {
        // 编码形如：单据编码.操作.eva
        String billobject = trigger.getString("billobject.number");
		String op = trigger.getString("op");
        String eventNumber = billobject + "." + op;

        // The subscription number follows the same pattern as the event's numberview, but it is
        // compared with the subscription's number field.
        String eventSubscriptionNumber = eventNumber + SUFFIX_EVA;

        Map<Object, DynamicObject> idToSubscriptionDynMap = BusinessDataServiceHelper.loadFromCache(EVT_SUBSCRIPTION,
            "id",
            new QFilter[]{new QFilter("number", "=", eventSubscriptionNumber)});
        CommonUtil.check(OperationServiceHelper.executeOperate("delete", EVT_SUBSCRIPTION,
            idToSubscriptionDynMap.keySet().toArray(new Object[0]), OperateOption.create()));
    }

}
