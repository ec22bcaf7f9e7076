/*
 * Checks the phone field of each entity being validated. A value that is not blank and not an
 * email gets a dialling prefix and is sent to the i18n telephone verification service, and any
 * verification message becomes an error on that entity. A value the service cannot parse throws a
 * business exception, which ends the whole validation instead of flagging one entity.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.i18n.api.model.TelephoneVerifyResult;
import kd.bos.i18n.mservice.I18nServiceHelper;

/**
 * 逻辑检查类
 */
public class SrmUserPhoneValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String phone = data.getString("phone");
            if (StringUtils.isNotBlank(phone)) {
                // The field may hold either a phone number or an email, so values shaped like an
                // email skip phone verification.
                if (!StringUtils.isEmail(phone)) {
                    phone = getFullPhoneFormat(phone);
                    // Each entity is verified through its own service call with a one-element
                    // list.
                    List<String> phoneList = Collections.singletonList(phone);
                    String msg = validatePhone(phoneList);
                    if (StringUtils.isNotBlank(msg)) {
                        this.addErrorMessage(dataEntity, msg);
                    }
                }
            }

        }
    }

    /**
     * 验证手机号是否支持
     */
    private String validatePhone(List<String> phoneList) {
        List<TelephoneVerifyResult> resultList = I18nServiceHelper.batchVerifyTelephoneNumber(phoneList);
        StringBuilder msg = new StringBuilder();
        for (TelephoneVerifyResult item : resultList) {
            if (!item.isParseSuccess()) {
                // Throwing here stops checks on the remaining entities rather than adding an error
                // to this one.
                throw new KDBizException(item.getParseErrorMsg());
            }
            if (!item.isVerifySuccess()) {

                Map<String, String> result = item.getVerifyResult();
                // A null or empty result map gives an empty message, so that failed verification
                // adds no error.
                String message = CollectionUtils.isEmpty(result) ? "" : result.get("message");
                if (StringUtils.isNotBlank(message)) {
                    msg.append(ResManager.loadResFormat("账号(手机号/邮箱)：%1", "SrmUserPhoneValidator_0", "scm-srm-opplugin", message));
                    // Stops at the first failed number that has a message; with one-element lists
                    // this is that number's message.
                    return msg.toString();
                }
            }
        }
        return msg.toString();
    }

    /**
     * 手机号补充区号 默认补充中国 86
     * 有-的给前补+，等同于手机号补齐。
     */
    private String getFullPhoneFormat(String phone) {
        // For example, "13800000000" becomes "+86-13800000000", "44-2071234567" becomes
        // "+44-2071234567", and "+1-5551234" is returned unchanged.
        if (!phone.startsWith("+")) {
            if (phone.contains("-")) {
                phone = "+" + phone;
            } else {
                phone = "+86-" + phone;
            }
        }
        return phone;
    }

}
