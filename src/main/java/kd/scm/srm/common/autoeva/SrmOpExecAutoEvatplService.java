package kd.scm.srm.common.autoeva;

import java.util.Date;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Business-event service that SrmEvaTplEnableOp subscribes to "<bill object>.<operation>": runs every enabled
 * operation-triggered template (exectype "2") of that bill object and operation for the bills of the event.
 */
public class SrmOpExecAutoEvatplService implements IEventServicePlugin {
    @Override
    public Object handleEvent(KDBizEvent evt) {
        if (evt instanceof EntityEvent) {
            EntityEvent event = (EntityEvent) evt;
            String entity = event.getEntityNumber();
            String op = evt.getEventNumber().substring(entity.length() + 1);
            for (DynamicObject tpl : QueryServiceHelper.query("srm_autoevatpl", "id", new QFilter[] {new QFilter("exectype", "=", "2"), new QFilter("enable", "=", "1"),
                    new QFilter("billobject.number", "=", entity), new QFilter("op", "=", op)})) {
                new SrmAutoEvaTplPushService().opPush(event.getBusinesskeys(), tpl.getLong("id"), new Date());
            }
        }
        return evt.getEventId();
    }
}
