// Stand-in for the maker's i18n framework (older package name): the same bundle as com.calvodex.ads.fw.common.i18n.ADSResourceBundle, so either name takes it.
package com.calvodex.ads.fw.i18n;

import java.util.Locale;

public class ADSResourceBundle extends com.calvodex.ads.fw.common.i18n.ADSResourceBundle {

    public ADSResourceBundle(Locale locale) {
        super(locale);
    }
}
