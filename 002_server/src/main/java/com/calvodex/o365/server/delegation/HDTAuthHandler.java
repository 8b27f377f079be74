package com.calvodex.o365.server.delegation;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.o365.server.admin.ProductHandler;

/**
 * The delegation of the user the current request serves, and the product's default resources.
 */
public class HDTAuthHandler {

    public static HDTAuthObject getAuthObject() {
        // The object is cached per user id and built on first use. It throws IllegalStateException
        // if the delegation cannot be loaded.
        return HDTAuthObject.getHDTAuthObject(AuthUtil.getUserCredential().getUserId());
    }

    public static ADSResourceBundle getDefaultADSResourceBundle() {
        return I18N.getInstance().getBundle(I18NUtil.getLocale(ProductHandler.getProductDefaultLocale()));
    }

    /** The resources in the user's chosen language, else the product's. */
    public static ADSResourceBundle getDefaultADSResourceBundle(Long userId) {
        // A null user skips the locale lookup. Both a null user and a user with no stored locale
        // get the product default.
        Long localeId = userId == null ? null : I18NUtil.getLocaleId(userId);
        return localeId == null ? getDefaultADSResourceBundle() : I18N.getInstance().getBundle(I18NUtil.getLocale(localeId));
    }
}
