/*
 * Tells supplier administrators the approval result of each effectiveness bill (entity
 * srm_supapprove). Mapping partners to administrators and filtering out deleted or disabled
 * administrators run once over the whole batch. Each bill with at least one receiver then gets its
 * own message. The content is formatted with the organization name, and the content and template
 * scene follow the operation key: audit reports approval and reject reports rejection.
 */
package kd.scm.srm.opplugin.message;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.operation.message.base.AbstractPurRelSubSendMsgService;
import kd.scm.common.util.MessageUtil;

/**
 * 生效单消息通知
 */
public class SrmSupapproveSendMsgOp extends AbstractPurRelSubSendMsgService {
	
	/**
	 * 给生效单审批结果通知供应商
	 *
	 * @param objects
	 * @param opKey
	 */
	@Override
	public void sendMsg(DynamicObject[] objects, String opKey) {
		// Arrays.asList wraps the array so the list-based inherited helper can read all bills in
		// one pass.
		Map<Long, List<Long>> partneridMapAdminUserId = this.getBizpartneridMapAdminUserId(Arrays.asList(objects));
		List<Long> userIds = this.getBillSupAdmins(partneridMapAdminUserId);
		// 过滤掉供应商被逻辑删除和禁用的的管理员
		Set<Long> enableUserId = this.filterUnableUser(userIds);
		for (DynamicObject object : objects) {
			Map<String, Object> msgParam = this.toSupAdminMap(object, partneridMapAdminUserId, enableUserId);
			List<Long> recIds = (List<Long>)msgParam.get("receiveUserIds");
			if (!recIds.isEmpty()) {
				Object name = object.get("org.name");

				msgParam.put("title", ResManager.loadKDString("生效单审批通知", "SrmSupapproveSendMsgOp_0", "scm-srm-opplugin", new Object[0]));
				msgParam.put("entityNumber", "srm_supapprove");
				if ("audit".equals(opKey)) {
					msgParam.put("tplScene", "srmSupapprovecomfirm");
					// MessageFormat puts the organization name in place of {0}.
					msgParam.put("content", MessageFormat.format(ResManager.loadKDString("您的生效单信息，{0}的审批结果为“审批通过”，请您查阅。", "SrmSupapproveSendMsgOp_1", "scm-srm-opplugin", new Object[0]), name));
				}
				if ("reject".equals(opKey)) {
					msgParam.put("tplScene", "srmSupapprovereject");
					msgParam.put("content", MessageFormat.format(ResManager.loadKDString("您的生效单信息，{0}的审批结果为“审批驳回”，请您查阅。", "SrmSupapproveSendMsgOp_2", "scm-srm-opplugin", new Object[0]), name));
				}
				MessageUtil.sendMessage(msgParam, false);
			}
		}
	}
}
