/*
 * Tells the supplier administrators of each sample notice that a new notice has been published.
 * The administrators are resolved per business partner once for the batch and filtered down to
 * enabled users. Each notice that has a recipient then gets a message with its own organisation
 * name.
 */
package kd.scm.srm.opplugin.message;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.operation.message.base.AbstractPurRelSubSendMsgService;
import kd.scm.common.util.MessageUtil;

/**
 * 类名： SrmSampleNotifyAuditSendMsgOp.java
 *
 * 描述：送样发布消息
 *
 */
public class SrmSampleNotifyAuditSendMsgOp extends AbstractPurRelSubSendMsgService {

    @Override
    public void sendMsg(DynamicObject[] objects, String opKey) {
        Map<Long, List<Long>> partneridMapAdminUserId = this.getBizpartneridMapAdminUserId(Arrays.asList(objects));
        //获取单据的供应商相关信息
        List<Long> userIds = this.getBillSupAdmins(partneridMapAdminUserId);
        Set<Long> enableUserId = this.filterUnableUser(userIds);
        for (DynamicObject object : objects) {
            Map<String, Object> msgParam = this.toSupAdminMap(object, partneridMapAdminUserId, enableUserId);
            List<Long> recIds = (List<Long>) msgParam.get("receiveUserIds");
            // A notice is skipped when its partner has no enabled administrator.
            if (recIds.isEmpty()) {
                continue;
            }
            // The organisation name fills %1 in the content text.
            Object name = object.get("org.name");
            msgParam.put("formId", "adm_samplenotify_in");
            msgParam.put("title", ResManager.loadKDString("送样通知", "SrmSampleNotifyAuditSendMsgOp_0",
                    "scm-srm-opplugin", new Object[0]));
            msgParam.put("content", ResManager.loadResFormat(ResManager.loadKDString("%1 有新发布送样通知单，请您查阅。",
                    "SrmSampleNotifyAuditSendMsgOp_1", "scm-srm-opplugin", new Object[0]), "SrmSampleNotifyAuditSendMsgOp_1",
                    "scm-srm-opplugin", new Object[]{name}));
            msgParam.put("entityNumber", "srm_samplenotify");
            msgParam.put("tplScene", "srmsamplenotifyaudit");
            // The second argument is true, the same as the examination and improvement publish
            // notices.
            MessageUtil.sendMessage(msgParam, true);
        }
    }
}
