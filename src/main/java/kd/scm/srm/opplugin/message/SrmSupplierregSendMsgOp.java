/*
 * Notifies the registrant of a supplier registration bill (entity srm_supplierreg) of its approval
 * result. onPreparePropertys makes sure phone and email are loaded, since sendMsg reads both from
 * every bill. On audit, the phones and emails of all bills are first resolved to platform user ids
 * with a single bos_user query, and a platform message goes to those users. On reject or unsubmit,
 * regFailSendMsg sends the result text straight to the registered phone by SMS and to the email
 * address by mail. A bill is skipped when its id or organization name is missing, or when
 * isDisable finds no enabled srm_user account for it.
 */
package kd.scm.srm.opplugin.message;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.operation.message.base.AbstractPurRelSubSendMsgService;
import kd.scm.common.util.MessageUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 审批供应商通知
 */
public class SrmSupplierregSendMsgOp extends AbstractPurRelSubSendMsgService {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// Checking before adding keeps each field key from being listed twice.
		if (!fieldKeys.contains("phone")) {
			fieldKeys.add("phone");
		}
		if (!fieldKeys.contains("email")) {
			fieldKeys.add("email");
		}
	}
	
	/**
	 * 给供应商审批通知供应商
	 *
	 * @param objects
	 * @param opKey
	 */
	@Override
	public void sendMsg(DynamicObject[] objects, String opKey) {
		// 审核时按手机号和邮箱查找对应的用户
		List<String> phones = null;
		List<String> emails = null;
		Map<String, Long> phoneMapUserId = null;
		Map<String, Long> emailMapUserId = null;
		// The lookup maps stay null for other operations; they are read only inside the audit
		// branch below, so the two branches must keep the same condition.
		if ("audit".equals(opKey)) {
			phones = new ArrayList<String>();
			emails = new ArrayList<String>();
			for (DynamicObject object : objects) {
				Object phone = object.get("phone");
				// Blank values are left out so they neither widen the bos_user query nor map to a
				// user.
				if (null != phone && StringUtils.isNotBlank(phone.toString())) {
					phones.add((String)phone);
				}
				Object email = object.get("email");
				if (null != email && StringUtils.isNotBlank(email.toString())) {
					emails.add((String)email);
				}
			}
			
			phoneMapUserId = new HashMap<>();
			emailMapUserId = new HashMap<>();
			this.initPhoneEmailMap(phoneMapUserId, emailMapUserId, phones, emails);
		}
		for (DynamicObject object : objects) {
			Object pkvalue = object.get("id");
			Object name = object.get("org.name");
			// The id becomes the message's pkId and the name fills the content text, so a bill
			// missing either gets nothing.
			if (null == pkvalue || null == name) {
				continue;
			}
			String phone = object.getString("phone");
			String email = object.getString("email");
			// 账号未启用时，不发送消息通知。
			if (this.isDisable(phone, email)) {
				continue;
			}
			if ("audit".equals(opKey)) {
				// The list is empty when neither contact matches a bos_user row, and holds the
				// same id twice when phone and email map to one user.
				List<Long> receiveUserIds = this.getRegsupplierUserId(phone, email, phoneMapUserId, emailMapUserId);
				Map<String, Object> msgParam = new HashMap(16);
				msgParam.put("receiveUserIds", receiveUserIds);
				msgParam.put("pkId", pkvalue);
				msgParam.put("title", ResManager.loadKDString("注册资料审批通知", "SrmSupplierregSendMsgOp_0", "scm-srm-opplugin", new Object[0]));
				msgParam.put("entityNumber", "srm_supplierreg");
				msgParam.put("urlParams", Arrays.asList(new String[]{"formId", "pkId"}));
				msgParam.put("tplScene", "srmSupplierregcomfirm");
				msgParam.put("content", MessageFormat.format(ResManager.loadKDString("您的注册资料，{0}的审批结果为“注册通过”，请您查阅。", "SrmSupplierregSendMsgOp_1", "scm-srm-opplugin", new Object[0]), name));
				MessageUtil.sendMessage(msgParam, false);
			}
			
			if ("reject".equals(opKey)) {
				String content = MessageFormat.format(ResManager.loadKDString("您的注册资料，{0}的审批结果为“注册驳回”，请您查阅。", "SrmSupplierregSendMsgOp_2", "scm-srm-opplugin", new Object[0]), name);
				this.regFailSendMsg(phone, email, content);
			}
			
			if ("unsubmit".equals(opKey)) {
				String content = MessageFormat.format(ResManager.loadKDString("您的注册资料，{0}的审批结果为“退回修改”，请您重新修改。", "SrmSupplierregSendMsgOp_3", "scm-srm-opplugin", new Object[0]), name);
				this.regFailSendMsg(phone, email, content);
			}
		}
	}
	
	// 优先按手机号、否则按邮箱查找已启用的账号，找不到则视为不可用。
	private boolean isDisable(String phone, String email) {
		// Phone takes priority, so a present phone means the email is not checked; for example,
		// with a blank phone and an email set, srm_user is filtered by email. With both blank no
		// filter exists and false is returned, so the bill is still notified.
		QFilter qFilter = null;
		if (StringUtils.isNotBlank(phone)) {
			qFilter = new QFilter("number", "=", phone);
		} else if (StringUtils.isNotBlank(email)) {
			qFilter = new QFilter("email", "=", email);
		}
		if (null == qFilter) {
			return false;
		}
		// The account must also be enabled; an empty query result is what marks the contact as
		// disabled.
		qFilter.and(new QFilter("enable", "=", '1'));
		DynamicObjectCollection objs = QueryServiceHelper.query("srm_user", "id", new QFilter[]{qFilter});
		return (objs.isEmpty());
	}
	
	/**
	 * Looks up the phone first and then the email in the maps built by initPhoneEmailMap; blank
	 * keys are not looked up.
	 */
	private List<Long> getRegsupplierUserId(String phone, String email, Map<String, Long> phoneMapUserId, Map<String, Long> emailMapUserId) {
		List<Long> list = new ArrayList<Long>();
		if (StringUtils.isNotBlank(phone)) {
			Long id = phoneMapUserId.get(phone);
			if (null != id) {
				list.add(id);
			}
		}
		if (StringUtils.isNotBlank(email)) {
			Long id = emailMapUserId.get(email);
			if (null != id) {
				list.add(id);
			}
		}
		return list;
	}

	private void initPhoneEmailMap(Map<String, Long> phoneMapUserId, Map<String, Long> emailMapUserId, List<String> phones, List<String> emails) {
		QFilter qFilter = null;
		// Phone and email conditions are joined with OR, so one query returns users matching
		// either list; with both lists empty the method returns early and the maps stay empty.
		if (!phones.isEmpty()) {
			qFilter = new QFilter("phone", "in", phones);
		}
		if (!emails.isEmpty()) {
			if (null != qFilter) {
				qFilter.or(new QFilter("email", "in", emails));
			} else {
				qFilter = new QFilter("email", "in", emails);
			}
		}
		if (null == qFilter) {
			return;
		}
		DynamicObjectCollection objs = QueryServiceHelper.query("bos_user", "id,phone,email", new QFilter[]{qFilter});
		// If several users share a phone or email, the one read last overwrites the earlier entry.
		for (DynamicObject obj : objs) {
			String phone = obj.getString("phone");
			if (StringUtils.isNotBlank(phone)) {
				phoneMapUserId.put(phone, (Long)obj.get("id"));
			}
			String email = obj.getString("email");
			if (StringUtils.isNotBlank(email)) {
				emailMapUserId.put(email, (Long)obj.get("id"));
			}
		}
	}
	
	// ##################注册资料审批失败时通过短信和邮件发送消息###################
	/**
	 * 发送短信（通知注册资料审批失败）
	 *
	 * @param phones 接收短信的手机号
	 * @param content 短信内容
	 */
	public void sendSms(List<String> phones, String content) {
		MessageUtil.sendSms(phones, content);
	}
	
	/**
	 * 发送邮件（通知注册资料审批失败）
	 *
	 * @param recEmails 邮件接收人
	 * @param content 邮件内容
	 * @param title 邮件标题
	 */
	public void sendEmail(List<String> recEmails, String content, String title) {
		 MessageUtil.sendEmail(recEmails, content, title);
	}
	
	/**
	 * Phone and email are handled independently: each non-null, non-blank value becomes a
	 * one-element receiver list, so a registrant with both gets an SMS and an email, and one with
	 * neither gets nothing.
	 */
	public void regFailSendMsg(Object phone, Object email, String content) {
		if (null != phone) {
			String recPhone = phone.toString();
			if (StringUtils.isNotBlank(recPhone)) {
				List<String> recPhones = new ArrayList(1);
				recPhones.add(recPhone);
				this.sendSms(recPhones, content);
			}
		}
		if (null != email) {
			String recEmail = email.toString();
			if (StringUtils.isNotBlank(recEmail)) {
				List<String> recEmails = new ArrayList(1);
				recEmails.add(recEmail);
				String title = ResManager.loadKDString("注册资料审批通知", "SrmSupplierregSendMsgOp_0", "scm-srm-opplugin", new Object[0]);
				this.sendEmail(recEmails, content, title);
			}
		}
	}
}
