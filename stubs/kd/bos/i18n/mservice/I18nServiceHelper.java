// Stand-in for the host platform: the telephone check of the i18n service, for numbers written "+<country code>-<number>".
package kd.bos.i18n.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.i18n.api.model.TelephoneVerifyResult;

public class I18nServiceHelper {
    private static final Pattern FORMAT = Pattern.compile("\\+(\\d{1,3})-(\\d+)");

    /** Mainland China (86) takes 11-digit mobile numbers 1[3-9]xxxxxxxxx; other countries 4 to 14 digits. */
    public static List<TelephoneVerifyResult> batchVerifyTelephoneNumber(List<String> phones) {
        List<TelephoneVerifyResult> results = new ArrayList<>(phones.size());
        for (String phone : phones) {
            Matcher m = FORMAT.matcher(phone == null ? "" : phone.replace(" ", ""));
            if (!m.matches()) {
                results.add(new TelephoneVerifyResult(false, "Cannot parse the telephone number: " + phone, false, null));
                continue;
            }
            String number = m.group(2);
            boolean ok = "86".equals(m.group(1)) ? number.matches("1[3-9]\\d{9}") : number.length() >= 4 && number.length() <= 14;
            results.add(new TelephoneVerifyResult(true, null, ok,
                ok ? Collections.emptyMap() : Collections.singletonMap("message", phone + " is not a valid telephone number")));
        }
        return results;
    }
}
