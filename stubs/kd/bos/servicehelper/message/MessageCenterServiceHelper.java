// Stand-in for the host's message centre, e-mail and SMS services: what is sent goes to an in-memory outbox.
package kd.bos.servicehelper.message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageCenterServiceHelper {
    private static final List<Map<String, Object>> OUTBOX = new ArrayList<>();

    /** A message-centre message to platform users; its link opens formId with bizDataId. */
    public static void sendMessage(String type, List<Long> receiverIds, String title, String content,
            String entityNumber, Object bizDataId, String formId, String tplScene) {
        Map<String, Object> msg = entry("message");
        msg.put("type", type);
        msg.put("receivers", new ArrayList<>(receiverIds));
        msg.put("title", title);
        msg.put("content", content);
        msg.put("entityNumber", entityNumber);
        msg.put("bizDataId", bizDataId);
        msg.put("formId", formId);
        msg.put("tplScene", tplScene);
        add(msg);
    }

    public static void sendSms(List<String> phones, String content) {
        Map<String, Object> sms = entry("sms");
        sms.put("receivers", new ArrayList<>(phones));
        sms.put("content", content);
        add(sms);
    }

    public static void sendEmail(List<String> emails, String title, String content) {
        Map<String, Object> mail = entry("email");
        mail.put("receivers", new ArrayList<>(emails));
        mail.put("title", title);
        mail.put("content", content);
        add(mail);
    }

    /** Everything sent so far, oldest first ("channel" is message, sms or email); the list itself, so it can be cleared. */
    public static List<Map<String, Object>> getOutbox() {
        return OUTBOX;
    }

    private static Map<String, Object> entry(String channel) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("channel", channel);
        return entry;
    }

    private static synchronized void add(Map<String, Object> entry) {
        OUTBOX.add(entry);
    }
}
