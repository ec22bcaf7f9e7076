package kd.scm.common.operation.message.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * For operations that run on one form (e.g. srm_review) about the bills of another with the same ids:
 * hands the ids, the operation key and the operated form's entity key to sendmsg.
 */
public abstract class AbstractPurRelSubJumpSendMsgService extends AbstractPurRelSubSendMsgService {

    public abstract void sendmsg(List<Long> billIds, String opKey, String nowEntryType);

    @Override
    public void sendMsg(DynamicObject[] objects, String opKey) {
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject object : objects) {
            billIds.add(object.getLong("id"));
        }
        sendmsg(billIds, opKey, this.billEntityType.getName());
    }

    protected DynamicObjectCollection getBillObject(List<Long> billIds, String entityKey) {
        return QueryServiceHelper.query(entityKey, "id,org.name,creator.id,supplier.bizpartner.id",
                new QFilter[]{new QFilter("id", "in", billIds)});
    }

    protected List<Long> getBillCreators(DynamicObjectCollection bills) {
        List<Long> creators = new ArrayList<>();
        for (DynamicObject bill : bills) {
            creators.add(bill.getLong("creator.id"));
        }
        return creators;
    }

    /**
     * Message parameters of one bill addressed to its creator.
     */
    protected Map<String, Object> toCreatorMap(DynamicObject bill) {
        return toMsgMap(bill, List.of(bill.getLong("creator.id")));
    }
}
