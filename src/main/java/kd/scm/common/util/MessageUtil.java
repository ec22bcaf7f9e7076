package kd.scm.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.message.MessageCenterServiceHelper;

/**
 * Sends platform messages, SMS and e-mail through the host's message services.
 */
public class MessageUtil {

    /**
     * msgParam: receiveUserIds, title, content, entityNumber, pkId, tplScene, and formId (the form
     * the message opens; the entity when absent). notice: true for a notice of a newly published
     * bill, false for the result of an approval. Nothing is sent without receivers.
     */
    @SuppressWarnings("unchecked")
    public static void sendMessage(Map<String, Object> msgParam, boolean notice) {
        List<Long> receivers = (List<Long>) msgParam.get("receiveUserIds");
        if (receivers == null || receivers.isEmpty()) {
            return;
        }
        String entityNumber = (String) msgParam.get("entityNumber");
        Object formId = msgParam.get("formId");
        MessageCenterServiceHelper.sendMessage(notice ? "notice" : "approval", receivers, (String) msgParam.get("title"),
                (String) msgParam.get("content"), entityNumber, msgParam.get("pkId"),
                formId == null ? entityNumber : formId.toString(), (String) msgParam.get("tplScene"));
    }

    public static void sendSms(List<String> phones, String content) {
        MessageCenterServiceHelper.sendSms(phones, content);
    }

    public static void sendEmail(List<String> recEmails, String content, String title) {
        MessageCenterServiceHelper.sendEmail(recEmails, title, content);
    }
}
