// Stand-in for the maker's native (JNI, Windows only) Active Directory handler: no native AD access exists here, so every domain controller is reported as not operational; LDAP filters are still built.
package com.calvodex.ads.fw.jni;

import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ADSNativeHandler {

    public static final String SERVERS_NOT_OPERATIONAL = "ads.error.native.servers_not_operational";

    /** Returns the domain properties with an ERROR whose SEVERE entry says the given servers are not operational. */
    public static Properties getDomainDetails(Properties domainProps) {
        Properties details = new Properties();
        ADSADErrorHandler errorHandler = new ADSADErrorHandler();
        Object dcs = domainProps.get("DOMAIN_CONTROLLER_LIST");
        List<?> dcList = dcs instanceof List ? (List<?>) dcs : new ArrayList<>();
        String domain = domainProps.getProperty("DOMAIN_NAME", "");
        errorHandler.addError(domain, "ads.domain_confg.native.failure.given_servers_not_opertional", "SEVERE");
        for (Object dc : dcList) {
            errorHandler.addError(String.valueOf(dc), SERVERS_NOT_OPERATIONAL, "SEVERE");
        }
        details.put("ERROR", errorHandler);
        return details;
    }

    /** An LDAP filter for user objects whose given attributes equal the (escaped) value. */
    public static String createUserSearchQuery(String value, ArrayList<String> attributes) {
        StringBuilder filter = new StringBuilder("(&(objectCategory=person)(objectClass=user)(|");
        for (String attribute : attributes) {
            filter.append('(').append(attribute).append('=').append(StrUtil.ldapEscape(value)).append(')');
        }
        return filter.append("))").toString();
    }

    public static ArrayList getObjectsWithOutListener(Properties domainProps, String searchBase, ArrayList<String> attributes, String ldapFilter) throws Exception {
        throw new Exception(SERVERS_NOT_OPERATIONAL);
    }
}
