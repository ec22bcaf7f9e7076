package kd.scm.common.operation.message.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Operation plug-in that, once the operation is done, hands the operated bills and the operation key
 * to sendMsg, with helpers that find the admin users of the bills' suppliers (pur_supuser rows of the
 * supplier's business partner marked isadmin).
 */
public abstract class AbstractPurRelSubSendMsgService extends AbstractOperationServicePlugIn {

    public abstract void sendMsg(DynamicObject[] objects, String opKey);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(Arrays.asList("org", "supplier", "supplier.bizpartner"));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        sendMsg(e.getDataEntities(), e.getOperationKey());
    }

    /**
     * Business partner id of each bill's supplier -> ids of the supplier's enabled admin users.
     */
    protected Map<Long, List<Long>> getBizpartneridMapAdminUserId(List<DynamicObject> bills) {
        Set<Long> partnerIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            partnerIds.add(bill.getLong("supplier.bizpartner.id"));
        }
        QFilter filter = new QFilter("bizpartner", "in", partnerIds);
        filter.and("enable", "=", "1");
        filter.and("isadmin", "=", Boolean.TRUE);
        Map<Long, List<Long>> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("pur_supuser", "user,bizpartner", new QFilter[]{filter})) {
            map.computeIfAbsent(row.getLong("bizpartner"), k -> new ArrayList<>()).add(row.getLong("user"));
        }
        return map;
    }

    protected List<Long> getBillSupAdmins(Map<Long, List<Long>> partneridMapAdminUserId) {
        List<Long> userIds = new ArrayList<>();
        partneridMapAdminUserId.values().forEach(userIds::addAll);
        return userIds;
    }

    /**
     * Keeps the users that still exist and are enabled.
     */
    protected Set<Long> filterUnableUser(List<Long> userIds) {
        Set<Long> enabled = new HashSet<>();
        QFilter filter = new QFilter("id", "in", userIds);
        filter.and("enable", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id", new QFilter[]{filter})) {
            enabled.add(row.getLong("id"));
        }
        return enabled;
    }

    /**
     * Message parameters of one bill addressed to the enabled admins of its supplier.
     */
    protected Map<String, Object> toSupAdminMap(DynamicObject bill, Map<Long, List<Long>> partneridMapAdminUserId,
            Set<Long> enableUserId) {
        List<Long> receiveUserIds = new ArrayList<>();
        for (Long userId : partneridMapAdminUserId.getOrDefault(bill.getLong("supplier.bizpartner.id"),
                new ArrayList<>())) {
            if (enableUserId.contains(userId) && !receiveUserIds.contains(userId)) {
                receiveUserIds.add(userId);
            }
        }
        return toMsgMap(bill, receiveUserIds);
    }

    protected Map<String, Object> toMsgMap(DynamicObject bill, List<Long> receiveUserIds) {
        Map<String, Object> msgParam = new HashMap<>(16);
        msgParam.put("receiveUserIds", receiveUserIds);
        msgParam.put("pkId", bill.get("id"));
        msgParam.put("urlParams", Arrays.asList("formId", "pkId"));
        return msgParam;
    }
}
