/*
 * Sends the approval result of quality change bills to each bill's creator rather than to supplier
 * administrators. The bills are reloaded by id and their creators are filtered down to enabled
 * users. getBizPartnerUserInfo then maps each enabled user to the business partners they are
 * linked to as an enabled supplier user. A bill is notified only when its creator is enabled and
 * linked to the business partner of the bill's supplier.
 */
package kd.scm.srm.opplugin.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.operation.message.base.AbstractPurRelSubJumpSendMsgService;
import kd.scm.common.util.MessageUtil;

/**
 * 质量变更审批结果消息发送
 */
public class SrmQualityJumpSendMsg extends AbstractPurRelSubJumpSendMsgService {
    @Override
    public void sendmsg(List<Long> billIds, String opKey, String nowEntryType) {
        DynamicObjectCollection billObj = this.getBillObject(billIds, "srm_quality");
        //获取单据的创建人相关信息
        List<Long> userIds = this.getBillCreators(billObj);
        Set<Long> enableUserId = this.filterUnableUser(userIds);
        //获取可用账号 与 供应商联系人关系 map
        Map<Long, List<Long>> uidRelPartnerId = this.getBizPartnerUserInfo(enableUserId);
        for (DynamicObject obj : billObj) {
            Map<String, Object> msgParam = this.toCreatorMap(obj);
            Object creator = obj.get("creator.id");
            Object billBizpartnerid = obj.get("supplier.bizpartner.id");
            List<Long> creatorPartnerIds = uidRelPartnerId.get(creator);
            // 当单据申请人存在可用账号同时 账号对应的供应商联系人包含单据字段的供应商时候，发送消息
            if (!enableUserId.contains((Long) creator)
                    || null == creatorPartnerIds
                    || !creatorPartnerIds.contains(billBizpartnerid)) {
                continue;
            }
            Object name = obj.get("org.name");
            msgParam.put("title", ResManager.loadKDString("质量变更审批通知", "SrmQualityJumpSendMsg_3",
                    "scm-srm-opplugin", new Object[0]));
            msgParam.put("entityNumber", "srm_quality");
            // Only confirm and reject add a scene and content; any other key sends the message
            // with only the title and entity.
            if ("confirm".equals(opKey)) {
                msgParam.put("tplScene", "srmQualityConfirm");
                msgParam.put("content", ResManager.loadResFormat(ResManager.loadKDString("%1 已审批质量变更申请信息，审批结果：“审批通过”，请您查阅。",
                        "SrmQualityJumpSendMsg_1", "scm-srm-opplugin", new Object[0]), "SrmQualityJumpSendMsg_1",
                        "scm-srm-opplugin", new Object[]{name}));
            }
            if ("reject".equals(opKey)) {
                msgParam.put("tplScene", "srmQualityReject");
                msgParam.put("content", ResManager.loadResFormat(ResManager.loadKDString("%1 已审批质量变更申请信息，审批结果：“审批驳回”，请您查阅。",
                        "SrmQualityJumpSendMsg_2", "scm-srm-opplugin", new Object[0]), "SrmQualityJumpSendMsg_2",
                        "scm-srm-opplugin", new Object[]{name}));
            }
            // The second argument is false, the same as the improvement result sender.
            MessageUtil.sendMessage(msgParam, false);
        }
    }

    /**
     * 获取可用供应商用户与商务伙伴关系表
     * @param enableUserId 可用用户id
     */
    protected Map<Long, List<Long>> getBizPartnerUserInfo(Set<Long> enableUserId) {
        // Only supplier-user rows that belong to the given users and are marked enabled are read.
        QFilter qFilter = new QFilter("user", "in", enableUserId);
        qFilter.and(new QFilter("enable", "=", "1"));
        QFilter[] filters = new QFilter[]{qFilter};
        DynamicObjectCollection supuserInfo = QueryServiceHelper.query("pur_supuser", "user,bizpartner", filters);
        Map<Long, List<Long>> uidRelPartnerId = new HashMap<>();
        for (DynamicObject obj : supuserInfo) {
            Object userId = obj.get("user");
            Object bizpartnerId = obj.get("bizpartner");
            // Rows missing either the user or the partner are dropped, so such a user gets no
            // entry from them.
            if (null == userId || null == bizpartnerId) {
                continue;
            }
            // Each user gets one list. A user linked to several partners collects all of them, and
            // a repeated row adds the same partner again.
            List<Long> bizpartnerids = uidRelPartnerId.get((Long) userId);
            if (null == bizpartnerids) {
                bizpartnerids = new ArrayList<>();
                uidRelPartnerId.put((Long) userId, bizpartnerids);
            }
            bizpartnerids.add((Long) bizpartnerId);
        }
        return uidRelPartnerId;

    }
}
