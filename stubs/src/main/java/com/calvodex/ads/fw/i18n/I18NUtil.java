// Stand-in for the maker's i18n framework: locales of the product (parameter DEFAULT_LOCALE) and of users (tables ADSUserVsLocale, ADSLocaleDetails).
package com.calvodex.ads.fw.i18n;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class I18NUtil {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    public static Locale getDefaultLocale() {
        return Locale.US;
    }

    /** The product's locale: parameter DEFAULT_LOCALE (as "en_US"), else the default. */
    public static Locale getProductLocale() {
        String productLocale = CommonUtil.getProductParamValue("DEFAULT_LOCALE");
        return productLocale == null ? getDefaultLocale() : getLocale(productLocale);
    }

    /** "en_US" or "en" as a Locale. */
    public static Locale getLocale(String localeName) {
        String[] parts = localeName.split("_");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    /** The locale of an ADSLocaleDetails row; the product's locale for null or an unknown id. */
    public static Locale getLocale(Long localeId) {
        if (localeId != null) {
            try {
                DataObject locales = CommonUtil.getPersistence().get("ADSLocaleDetails", new Criteria(Column.getColumn("ADSLocaleDetails", "LOCALE_ID"), localeId, QueryConstants.EQUAL));
                if (!locales.isEmpty()) {
                    Row row = locales.getFirstRow("ADSLocaleDetails");
                    String country = (String) row.get("COUNTRY");
                    return country == null ? new Locale((String) row.get("LANGUAGE")) : new Locale((String) row.get("LANGUAGE"), country);
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception while reading locale " + localeId, e);
            }
        }
        return getProductLocale();
    }

    /** The locale the user chose (ADSUserVsLocale.LOCALE_ID), or null. */
    public static Long getLocaleId(Long userId) {
        try {
            DataObject userLocale = CommonUtil.getPersistence().get("ADSUserVsLocale", new Criteria(Column.getColumn("ADSUserVsLocale", "USER_ID"), userId, QueryConstants.EQUAL));
            if (!userLocale.isEmpty()) {
                return (Long) userLocale.getFirstRow("ADSUserVsLocale").get("LOCALE_ID");
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while reading the locale of user " + userId, e);
        }
        return null;
    }
}
