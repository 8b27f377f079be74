// Stand-in for the maker's i18n framework (common package): the bundle of the product's locale, of a user's locale, and the bundle's texts for the browser.
package com.calvodex.ads.fw.common.i18n;

import com.calvodex.ads.fw.i18n.I18NUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class I18N {

    private static final I18N INSTANCE = new I18N();

    public static I18N getInstance() {
        return INSTANCE;
    }

    public com.calvodex.ads.fw.i18n.ADSResourceBundle getBundle() {
        return com.calvodex.ads.fw.i18n.I18N.getInstance().getBundle(I18NUtil.getProductLocale());
    }

    /** The bundle of the user's chosen locale, else of the product's. */
    public com.calvodex.ads.fw.i18n.ADSResourceBundle getBundle(Long userId) {
        Long localeId = userId == null ? null : I18NUtil.getLocaleId(userId);
        return com.calvodex.ads.fw.i18n.I18N.getInstance().getBundle(I18NUtil.getLocale(localeId));
    }

    /** Every text of the bundle for the request's locale, key to text. */
    public Map<String, String> getJSBundle(HttpServletRequest request) {
        return com.calvodex.ads.fw.i18n.I18N.getInstance().getBundle(request.getLocale()).getAll();
    }
}
