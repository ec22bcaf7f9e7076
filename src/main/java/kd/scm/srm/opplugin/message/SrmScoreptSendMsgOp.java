/*
 * Sends a notification to supplier administrators for each evaluation report bill (entity
 * srm_scorerpt) when the confirm operation runs. The bills are loaded by id, and their business
 * partners are mapped to administrator user ids once for the whole batch. Deleted or disabled
 * administrators are filtered out before the inherited helper builds each bill's message
 * parameters. Title, content and template scene are then set, with the content using first-review
 * or approval wording depending on the current entry type.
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
 * 评估报告消息通知
 */
public class SrmScoreptSendMsgOp extends AbstractPurRelSubJumpSendMsgService {

	@Override
	public void sendmsg(List<Long> billIds, String opKey, String nowEntryType) {
		DynamicObjectCollection billObj = this.getBillObject(billIds, "srm_scorerpt");
		Map<Long, List<Long>> partneridMapAdminUserId = this.getBizpartneridMapAdminUserId(billObj);
		List<Long> userIds = this.getBillSupAdmins(partneridMapAdminUserId);
		// 过滤掉供应商被逻辑删除和禁用的的管理员
		Set<Long> enableUserId = this.filterUnableUser(userIds);
		for (DynamicObject obj : billObj) {
			Map<String, Object> msgParam = this.toSupAdminMap(obj, partneridMapAdminUserId, enableUserId);
			List<Long> recIds = (List<Long>)msgParam.get("receiveUserIds");
			// A bill whose partners have no remaining enabled administrator gets no message.
			if (recIds.isEmpty()) {
				continue;
			}
			Object name = obj.get("org.name");

			msgParam.put("title", ResManager.loadKDString("评估报告通知", "SrmScoreptSendMsgOp_0", "scm-srm-opplugin", new Object[0]));
			msgParam.put("entityNumber", "srm_scorerpt");
			// Only the confirm operation sends a message; for any other key the parameters are
			// built and then dropped.
			if ("confirm".equals(opKey)) {
				if ("srm_review".equals(nowEntryType)) {
					msgParam.put("content", ResManager.loadResFormat(
							ResManager.loadKDString("%1 有新发布的评估报告，报告状态为“初审通过”，请您查阅。", "SrmScoreptSendMsgOp_1",
									"scm-srm-opplugin", new Object[0]),
							"SrmScoreptSendMsgOp_1", "scm-srm-opplugin", new Object[] {name}));
					msgParam.put("tplScene", "srmscorerptreviewconfirm");
				}
				if ("srm_approve".equals(nowEntryType)) {
					msgParam.put("content", ResManager.loadResFormat(
							ResManager.loadKDString("%1 有新发布的评估报告，报告状态为“核准通过”，请您查阅。", "SrmScoreptSendMsgOp_2",
									"scm-srm-opplugin", new Object[0]),
							"SrmScoreptSendMsgOp_2", "scm-srm-opplugin", new Object[] { name }));
					msgParam.put("tplScene", "srmscorerptapproveconfirm");
				}
				MessageUtil.sendMessage(msgParam, false);
			}
		}
	}

}
