// Stand-in for the host platform: a text with one value per language.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString {
    public static final String DEFAULT = "zh_CN";
    private final Map<String, String> items = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        items.put(DEFAULT, value);
    }

    public void setItem(String locale, String value) {
        items.put(locale, value);
    }

    /**
     * Reads the zh_CN text here rather than the current user's language.
     */
    public String getLocaleValue() {
        String value = items.get(DEFAULT);
        return value != null || items.isEmpty() ? value : items.values().iterator().next();
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
