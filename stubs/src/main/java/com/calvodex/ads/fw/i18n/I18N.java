// Stand-in for the maker's i18n framework: hands out one resource bundle per locale.
package com.calvodex.ads.fw.i18n;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class I18N {

    private static final I18N INSTANCE = new I18N();
    private final Map<Locale, ADSResourceBundle> bundles = new ConcurrentHashMap<>();

    public static I18N getInstance() {
        return INSTANCE;
    }

    public ADSResourceBundle getBundle(Locale locale) {
        Locale key = locale != null ? locale : I18NUtil.getProductLocale();
        return bundles.computeIfAbsent(key, ADSResourceBundle::new);
    }
}
