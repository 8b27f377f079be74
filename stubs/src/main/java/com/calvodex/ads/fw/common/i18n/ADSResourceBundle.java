// Stand-in for the maker's i18n framework: text by key from the resource bundle "ApplicationResources" on the classpath for one locale; a key the bundle does not hold is returned as it is.
package com.calvodex.ads.fw.common.i18n;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ADSResourceBundle {

    public static final String BUNDLE_NAME = "ApplicationResources";

    private final ResourceBundle bundle;
    private final Locale locale;

    public ADSResourceBundle(Locale locale) {
        ResourceBundle found = null;
        try {
            found = ResourceBundle.getBundle(BUNDLE_NAME, locale);
        } catch (MissingResourceException e) {
            // no bundle on the classpath: every key stands for itself
        }
        this.bundle = found;
        this.locale = found != null ? found.getLocale() : locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public boolean containsKey(String key) {
        return key != null && bundle != null && bundle.containsKey(key);
    }

    public String getString(String key) {
        return containsKey(key) ? bundle.getString(key) : key;
    }

    /** The text of key with {0}, {1} ... filled from params. */
    public String handleGetObject(String key, Object... params) {
        String text = getString(key);
        return params == null || params.length == 0 ? text : MessageFormat.format(text, params);
    }

    /** Every key of the bundle with its text. */
    public Map<String, String> getAll() {
        if (bundle == null) {
            return Collections.emptyMap();
        }
        Map<String, String> all = new LinkedHashMap<>();
        for (String key : bundle.keySet()) {
            all.put(key, bundle.getString(key));
        }
        return all;
    }
}
