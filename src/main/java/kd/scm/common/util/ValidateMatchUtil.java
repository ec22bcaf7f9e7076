/*
 * Checks ID card, name, mobile and fixed-line text against fixed patterns; each check trims the
 * text, applies a length cap, then needs the whole trimmed text to match.
 */
package kd.scm.common.util;

import java.util.regex.Pattern;

/**
 * Format checks by regular expression; null never matches.
 */
public class ValidateMatchUtil {
    // 身份证号：15位数字，或17位数字加数字/X
    private static final Pattern ID_CARD = Pattern.compile("\\d{15}|\\d{17}[\\dXx]");
    // 人名：文字开头，可含间隔号、点和空格
    private static final Pattern NAME = Pattern.compile("\\p{L}[\\p{L}·. ]*");
    // 手机号：1开头的11位号码
    private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");
    // 固定电话：可带区号和分机号
    private static final Pattern TEL = Pattern.compile("(0\\d{2,3}-?)?[1-9]\\d{6,7}(-\\d{1,6})?");

    public static boolean isIdCard(String text) {
        return matches(ID_CARD, text, 18);
    }

    public static boolean isName(String text) {
        return matches(NAME, text, 50);
    }

    public static boolean isName255(String text) {
        return matches(NAME, text, 255);
    }

    public static boolean isMobileExact(String text) {
        return matches(MOBILE, text, 11);
    }

    public static boolean isTel(String text) {
        return matches(TEL, text, 20);
    }

    /**
     * The trimmed text is measured and matched, so " 13812345678 " passes isMobileExact; isName
     * and isName255 differ only in the cap, 50 or 255.
     */
    private static boolean matches(Pattern pattern, String text, int maxLength) {
        return text != null && text.trim().length() <= maxLength && pattern.matcher(text.trim()).matches();
    }
}
