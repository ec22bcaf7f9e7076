/*
 * Tells the supplier administrators of improvement bills the result of an approval. The bills are
 * reloaded by id, and their partners' administrators are resolved once and filtered down to
 * enabled users. Each bill with at least one recipient then gets a message whose scene and text
 * depend on the operation key.
 */
package kd.scm.srm.opplugin.message;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.operation.message.base.AbstractPurRelSubJumpSendMsgService;
import kd.scm.common.util.MessageUtil;

/**
 * 类名： SrmImproveJumpSendMsgOp.java
 *
 * 描述：已审批改善单信息
 *
 */
public class SrmImproveJumpSendMsgOp extends AbstractPurRelSubJumpSendMsgService {

    @Override
    public void sendmsg(List<Long> billIds, String opKey, String nowEntryType) {
        DynamicObjectCollection billObj = this.getBillObject(billIds, "srm_improve");
        Map<Long, List<Long>> partneridMapAdminUserId = this.getBizpartneridMapAdminUserId(billObj);
        //获取单据的供应商相关信息
        List<Long> userIds = this.getBillSupAdmins(partneridMapAdminUserId);
        Set<Long> enableUserId = this.filterUnableUser(userIds);
        for (DynamicObject obj : billObj) {
            Map<String, Object> msgParam = this.toSupAdminMap(obj, partneridMapAdminUserId, enableUserId);
            List<Long> recIds = (List<Long>) msgParam.get("receiveUserIds");
            // Bills with no enabled administrator are skipped.
            if (recIds.isEmpty()) {
                continue;
            }
            // The organisation name becomes the %1 in either result text.
            Object name = obj.get("org.name");
            msgParam.put("formId", "adm_improve");
            msgParam.put("title", ResManager.loadKDString("改善单审批信息通知",
                    "SrmImproveJumpSendMsgOp_0", "scm-srm-opplugin", new Object[0]));
            msgParam.put("entityNumber", "srm_improve");
            // Only confirm and reject set a scene and content. For any other key the message is
            // still sent, carrying the title, form and entity but neither of those two.
            if ("confirm".equals(opKey)) {
                msgParam.put("tplScene", "srmImproveconfirm");
                msgParam.put("content", ResManager.loadResFormat(ResManager.loadKDString("%1 有已审批的改善单信息，审批结果为“改善通过”请您查阅。",
                        "SrmImproveJumpSendMsgOp_1", "scm-srm-opplugin", new Object[0]), "SrmImproveJumpSendMsgOp_1",
                        "scm-srm-opplugin", new Object[]{name}));
            }
            if ("reject".equals(opKey)) {
                msgParam.put("tplScene", "srmImprovereject");
                msgParam.put("content", ResManager.loadResFormat(ResManager.loadKDString("%1 有已审批的改善单信息，审批结果为“改善驳回”请您查阅。",
                        "SrmImproveJumpSendMsgOp_2", "scm-srm-opplugin", new Object[0]), "SrmImproveJumpSendMsgOp_2",
                        "scm-srm-opplugin", new Object[]{name}));
            }
            // The second argument is false here, while the publish senders pass true.
            MessageUtil.sendMessage(msgParam, false);
        }
    }
}
