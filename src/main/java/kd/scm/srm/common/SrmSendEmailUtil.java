/*
 * Sends one invitation e-mail per RFI bill, with a localized message built from the bill's
 * contact, organization, supplier name, the looked-up registration id and the link validity date.
 */
package kd.scm.srm.common;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.util.MessageUtil;

/**
 * 询价RFI发布：邮件邀请供应商完善注册资料
 */
public class SrmSendEmailUtil {
    /**
     * 给每张RFI单的联系人邮箱发邀请，带其注册单号（按供应商名称取）与链接有效期
     */
    public static void sendEmail(DynamicObject[] rfiBills, Map<String, Long> regIdsByName) {
        String title = ResManager.loadKDString("供应商注册邀请", "SrmSendEmailUtil_0", "scm-srm-common");
        for (DynamicObject bill : rfiBills) {
            // The registration id is matched by the exact supplier name string, and a name missing
            // from the map yields null.
            Long regId = regIdsByName.get(bill.getString("suppliername"));
            // Bills without an e-mail address or without a registration id are skipped and nothing
            // is reported for them.
            if (StringUtils.isBlank(bill.getString("email")) || regId == null) {
                continue;
            }
            String content = ResManager.loadResFormat(ResManager.loadKDString(
                    "%1您好：%2邀请%3完善供应商注册资料（注册单ID：%4），链接有效期至%5。", "SrmSendEmailUtil_1", "scm-srm-common"),
                    "SrmSendEmailUtil_1", "scm-srm-common", bill.getString("linkman"), bill.getString("org.name"),
                    bill.getString("suppliername"), regId,
                    new SimpleDateFormat("yyyy-MM-dd HH:mm").format(bill.getDate("mailvalidity")));
            MessageUtil.sendEmail(Collections.singletonList(bill.getString("email")), content, title);
        }
    }
}
