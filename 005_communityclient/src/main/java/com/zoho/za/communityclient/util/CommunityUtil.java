/*
 * Static helpers for the community client's servlet code: they store the community resource bundle
 * and parameters in the HTTP session, read request parameters, bodies and cookies, and set or
 * clear the three community cookies. License and support checks derive the country, license ID and
 * edition from the licensing classes. Community links and form submit URLs are read from
 * properties files under the web root, or from class path copies when those files are absent, and
 * cached in static fields. getBaseUrl and getCommunityAPIUrl rely on getCommunityLinksProperties
 * having set baseUrl, and they trigger that call themselves. A user session is judged by matching
 * the adcommunityID cookie against the current session ID.
 */
package com.zoho.za.communityclient.util;

import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.zoho.za.community.server.util.StringUtil;
import com.zoho.za.communityclient.CommunityHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityUtil {
    /**
     * Filtered cache of community links built by getCommunityLinksProperties; null until its first
     * call, then reused for the life of the class.
     */
    private static Properties propertiesFile = null;
    /**
     * Cache for FormSubmitUrls.properties, filled on the first call to getFormSubmitUrlProperties.
     */
    private static Properties formUrlProperties = null;
    private static Logger logger = Logger.getLogger(CommunityUtil.class.getName());
    public static final String VERSION_NUMBER = "4.0.51";
    public static final String BUILD_NUMBER = "4051";
    /**
     * Set only as a side effect of the first getCommunityLinksProperties call; getBaseUrl forces
     * that call before reading it.
     */
    private static String baseUrl = null;
    
    public static void initCommunityResourceBundle(final ResourceBundle rb, final HttpSession session) {
        logger.log(Level.FINE, "initCommunityResourceBundle Inside setting commnuityResourceBundle in session: " + rb);
        // Stored under "communityResourceBundle", the attribute getI18NProps reads back when
        // merged i18n properties are enabled.
        session.setAttribute("communityResourceBundle", rb);
        logger.log(Level.INFO, "initCommunityResourceBundle After setting commnuityResourceBundle in session: " + rb);
    }
    
    public static void initCommunityParams(final JSONObject params, final HttpSession session) {
        logger.log(Level.FINE, "initCommunityParams Inside setting commnunityParams in session: " + params);
        // Replaces any earlier value stored under "communityParams" in this session.
        session.setAttribute("communityParams", params);
        logger.log(Level.INFO, "initCommunityParams After setting commnunityParams in session: " + params);
    }
    
    /**
     * Returns false when the backend reply has status "error" with "Invalid Session" or
     * "Connection refused", after writing a bare login form that posts to j_security_check as the
     * response text; callers should stop handling the request then. optString yields "" for
     * missing keys, so a reply without STATUS returns true.
     */
    public static boolean checkSession(final JSONObject respJson, final HttpServletResponse response) {
        final String status = respJson.optString("STATUS");
        final String statusMessage = respJson.optString("STATUS_MESSAGE");
        if (!StringUtil.isAnyNullOrEmpty(new String[] { status, statusMessage }) && status.equals("error") && (statusMessage.equals("Invalid Session") || statusMessage.equals("Connection refused"))) {
            final String html = "<form action=\"j_security_check\" method=\"POST\"><input type=\"text\" name=\"j_username\" /><input type=\"password\" name=\"j_password\" /></form>";
            CommonUtil.setResponseText(response, html);
            return false;
        }
        return true;
    }
    
    /**
     * Absent parameters give null from getParameter, and org.json's put with a null value removes
     * the key, so they are left out rather than stored. For ?a=1 with names a and b the result is
     * {"a":"1"}.
     */
    public static JSONObject getAsJSONParams(final HttpServletRequest request, final String... paramNames) {
        final JSONObject jsonParams = new JSONObject();
        for (final String paramName : paramNames) {
            jsonParams.put(paramName, request.getParameter(paramName));
        }
        return jsonParams;
    }
    
    public static JSONObject getI18nContent(final ResourceBundle rb) {
        final JSONObject i18nContent = new JSONObject();
        // keySet also includes keys inherited from parent bundles, and getString returns the most
        // specific bundle's value, so the JSON holds the full lookup chain.
        rb.keySet().forEach(key -> i18nContent.put(key, rb.getString(key)));
        return i18nContent;
    }
    
    public static String getCountry() {
        // Only a locale whose country is "jp" in any case maps to "jp"; every other country,
        // including an empty one, falls back to "in".
        return I18NUtil.getLocale((Long)null).getCountry().equalsIgnoreCase("jp") ? "jp" : "in";
    }
    
    public static String getLicenseID() {
        return getLicenseID(getCountry());
    }
    
    /**
     * Returns null for no license code or the codes "F" and "T", compared case-insensitively.
     * Otherwise a "jp" country takes the licensed user name as the ID, and any other country reads
     * LicenseID from the LicenseDetails module properties.
     */
    public static String getLicenseID(final String country) {
        String licenseCode = LicenseManager.getLicenseCode();
        if (licenseCode == null || licenseCode.equalsIgnoreCase("F") || licenseCode.equalsIgnoreCase("T")) {
            return null;
        }
        if ("jp".equalsIgnoreCase(country)) {
            return Wield.getInstance().getUserName();
        }
        return Wield.getInstance().getModuleProperties("LicenseDetails").getProperty("LicenseID");
    }
    
    public static String getLicenseType() {
        return Wield.getInstance().getLicenseTypeString();
    }
    
    public static boolean isRegisteredEdition() {
        final String licenseCode = LicenseManager.getLicenseCode();
        // Unlike getLicenseID's checks this comparison is case-sensitive, so only an exact "R"
        // counts as registered.
        if (licenseCode != null && licenseCode.equals("R")) {
            return true;
        }
        return false;
    }
    
    public static boolean isEnterpriseEdition(final String licenseType) {
        // Exact, case-sensitive match on "Enterprise"; null or empty gives false.
        return !StringUtil.isNullorEmpty(licenseType) && licenseType.equals("Enterprise");
    }
    
    /**
     * When the array is null or has no communityID cookie, getCookie returns null and calling
     * getValue on it throws, which the catch turns into a null result with an INFO log.
     */
    public static String getCommunityID(final Cookie[] cookies) {
        try {
            return getCookie(cookies, "communityID").getValue();
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting communityID from cookie", e);
            return null;
        }
    }
    
    public static Cookie getCookie(final Cookie[] cookies, final String cookieName) {
        Cookie respCookie = null;
        try {
            if (cookies != null) {
                // findFirst keeps the first cookie with the name, so a later cookie with the same
                // name is ignored; names are compared case-sensitively.
                respCookie = Arrays.stream(cookies).filter(cookie -> cookie.getName().equals(cookieName)).findFirst().orElse(null);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting cookie", e);
        }
        return respCookie;
    }
    
    /**
     * Compares the key with the first space-separated word of the lowercased product display name,
     * so a key must be lowercase and a single word to match.
     */
    private static boolean isSameProduct(final String key) {
        return CommonUtil.getProductDisplayName().toLowerCase().split(" ")[0].equals(key);
    }
    
    /**
     * Builds a comma-led list of the first lowercased word of each integrated product's display
     * name. If the key names this product or appears in the list, the list is appended to the key;
     * otherwise the key is returned alone. Example: names "Alpha Tool" and "Beta Suite" give
     * ",alpha,beta"; key "alpha" returns "alpha,alpha,beta", while key "gamma", not this product,
     * returns "gamma". An exception keeps the list and flag as built so far.
     */
    public static String getIntegratedProductsKey(final String key) {
        String integratedProductsKey = "";
        boolean isPresent = false;
        try {
            logger.log(Level.FINE, "Getting integrated products");
            isPresent = isSameProduct(key);
            logger.log(Level.INFO, "Is Same Product : " + isPresent);
            final JSONArray productList = JumpToHandler.getProductAttribute(true, false, "DISPLAY_NAME");
            if (productList != null && productList.length() > 0) {
                for (int productIndex = 0; productIndex < productList.length(); ++productIndex) {
                    // Trimming before the split stops leading spaces from producing an empty first
                    // word.
                    final String productKey = productList.getString(productIndex).toLowerCase().trim().split(" ")[0];
                    if (productKey.equals(key)) {
                        isPresent = true;
                    }
                    integratedProductsKey = integratedProductsKey + "," + productKey;
                }
                logger.log(Level.INFO, "List of integrated products:" + integratedProductsKey);
            }
        }
        catch (Exception e) {
            CommunityUtil.logger.log(Level.SEVERE, " GetIntegratedProductsKey - Exception while execution : " + e.toString());
        }
        logger.log(Level.INFO, "Is Integrated Product : " + isPresent);
        return isPresent ? (key + integratedProductsKey) : key;
    }
    
    public static String getCommunityPath() {
        // With a '/' separator this is "/community/", used when no community_location property is
        // set.
        final String defaultPath = File.separator + "community" + File.separator;
        final String communityPath = CommunityHandler.getCommunityPropertyByKey("community_location");
        return !StringUtil.isNullorEmpty(communityPath) ? communityPath : defaultPath;
    }
    
    public static String getRootPath() {
        // Web root under the server.home system property, e.g. "/srv/app" gives
        // "/srv/app/webapps".
        return System.getProperty("server.home") + File.separator + "webapps";
    }
    
    public static Properties getFormSubmitUrlProperties() {
        // The field is assigned before loading, so a failed load leaves an empty Properties cached
        // and later calls do not retry.
        if (CommunityUtil.formUrlProperties == null) {
            CommunityUtil.formUrlProperties = new Properties();
            // The path is web root plus community path, with backslashes doubled before the file
            // name is appended.
            final String propertiesFileLocation = (getRootPath() + getCommunityPath()).replace("\\", "\\\\") + "FormSubmitUrls.properties";
            try {
                loadPropertiesFile(propertiesFileLocation, CommunityUtil.formUrlProperties);
            }
            catch (Exception e) {
                CommunityUtil.logger.log(Level.SEVERE, "  Exception while getting form submit urls PropsFile : " + e.toString());
            }
        }
        return CommunityUtil.formUrlProperties;
    }
    
    public static Properties getCommunityLinksProperties() {
        // As with the form URLs, the empty Properties is cached before loading, so a load failure
        // leaves it empty and baseUrl unset, with no retry.
        if (CommunityUtil.propertiesFile == null) {
            CommunityUtil.propertiesFile = new Properties();
            final String propertiesFileLocation = (getRootPath() + getCommunityPath()).replace("\\", "\\\\") + "CommunityLinks.properties";
            try {
                final Properties allCommunityLinks = new Properties();
                loadPropertiesFile(propertiesFileLocation, allCommunityLinks);
                // The country suffix picks the per-country base URL key, e.g. "base.url.jp" or
                // "base.url.in".
                final String countryKey = "." + getCountry().toLowerCase();
                // When that key is missing, the o365.community.url system property is used, and
                // failing that a local default.
                baseUrl = allCommunityLinks.getProperty("base.url" + countryKey, System.getProperty("o365.community.url", "http://localhost:8090"));
                allCommunityLinks.forEach((key, value) -> {
                    final String linkKey = key.toString();
                    // Only keys starting with "client" or "server" are copied, so other keys,
                    // including each base.url.<country> entry, are dropped; base.url is then added
                    // with the chosen value.
                    if (linkKey.startsWith("client") || linkKey.startsWith("server")) {
                        CommunityUtil.propertiesFile.put(linkKey, value);
                    }
                });
                CommunityUtil.propertiesFile.put("base.url", baseUrl);
            }
            catch (Exception e) {
                CommunityUtil.logger.log(Level.SEVERE, "  Exception while getting community PropsFile : " + e.toString());
            }
        }
        return CommunityUtil.propertiesFile;
    }
    
    /**
     * Loads into the caller's Properties, logs and rethrows any failure, and closes the stream in
     * finally, where a close failure is only logged.
     */
    private static void loadPropertiesFile(final String propertiesFileLocation, final Properties propertiesFile) throws Exception {
        InputStream propertiesFileInput = null;
        try {
            // Without the install's own file, the copy shipped on the class path (community/<name>) is read.
            final File file = new File(propertiesFileLocation);
            propertiesFileInput = file.exists() ? new FileInputStream(file) : CommunityUtil.class.getResourceAsStream("/community/" + file.getName());
            propertiesFile.load(propertiesFileInput);
            CommunityUtil.logger.log(Level.FINE, "***************** getCommunityLinksProperties ************* propertiesFile : " + propertiesFile);
        }
        catch (Exception e) {
            CommunityUtil.logger.log(Level.SEVERE, "  Exception while loading PropsFile : " + e.toString());
            throw e;
        }
        finally {
            if (propertiesFileInput != null) {
                try {
                    propertiesFileInput.close();
                }
                catch (Exception e) {
                    CommunityUtil.logger.log(Level.SEVERE, " Exception while closing inputStream used for link propFile : " + e.toString());
                }
            }
        }
    }
    
    public static String escapeStr(String str) {
        if (str != null) {
            final String[] keys = { "&gt;", "&lt;", "&quot;" };
            final String[] vals = { ">", "<", "\"" };
            for (int i = 0; i < keys.length; ++i) {
                // replaceAll treats each key as a regex. These keys contain no regex
                // metacharacters, so they match literally. This only unescapes the three listed
                // entities; "&amp;" is left as it is.
                str = str.replaceAll(keys[i], vals[i]);
            }
        }
        return str;
    }
    
    public static boolean hasPremiumSupport() {
        // The result is true only when Type is "Premium" and either no Expiry is set or the parsed
        // expiry is not before the current time. Example: Type "Premium" with a past Expiry gives
        // false.
        boolean hasPremiumSupport = false;
        try {
            final String supportType = LicenseManager.getPropertyValue("SupportType", "Type");
            hasPremiumSupport = (supportType != null && supportType.equals("Premium"));
            final String expiryDateStr = LicenseManager.getPropertyValue("SupportType", "Expiry");
            if (hasPremiumSupport && expiryDateStr != null) {
                final Date expiryDate = StringUtil.stringToDate(expiryDateStr, "yyyy-MM-dd");
                hasPremiumSupport = (expiryDate.compareTo(new Date()) >= 0);
            }
        }
        catch (Exception e) {
            // Any exception returns the value reached so far, so if parsing Expiry throws after a
            // "Premium" Type, true is returned.
            CommunityUtil.logger.log(Level.SEVERE, " Exception while checking license contains premium support or not : " + e.toString());
        }
        return hasPremiumSupport;
    }
    
    /**
     * Returns the number of seconds from now until now plus 60 minutes, for use as a cookie
     * maxAge.
     */
    public static int getCookieExpTime() {
        final Date date = new Date();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // now plus 60 minutes
        calendar.add(Calendar.MINUTE, 60);
        final Date expirationDate = calendar.getTime();
        // Adding 60 minutes moves the time by exactly 3,600,000 ms, so the result is 3600 seconds.
        return (int)((expirationDate.getTime() - date.getTime()) / 1000L);
    }
    
    public static void addCookie(final HttpServletResponse response, final String name, final String value, final String path, final boolean httpOnly, final int maxAge) {
        final Cookie cookie = new Cookie(name, value);
        cookie.setPath(path);
        cookie.setHttpOnly(httpOnly);
        // Servlet rule: a positive maxAge is the lifetime in seconds, a negative one keeps the
        // cookie only until the browser closes, and zero deletes it.
        cookie.setMaxAge(maxAge);
        response.addCookie(cookie);
    }
    
    public static void setCommunityCookies(final HttpServletResponse response, final String email, final String adcommunityID, final String communityID) {
        setCommunityCookies(response, email, adcommunityID, communityID, getCookieExpTime());
    }
    
    /**
     * All three cookies share path "/" and maxAge. The email cookie is not HttpOnly, so page
     * scripts can read it, while both ID cookies are HttpOnly. isUserSessionExist expects
     * adcommunityID to hold the HTTP session ID.
     */
    public static void setCommunityCookies(final HttpServletResponse response, final String email, final String adcommunityID, final String communityID, final int maxAge) {
        final String path = "/";
        addCookie(response, "adcommunityEmail", email, path, false, maxAge);
        addCookie(response, "adcommunityID", adcommunityID, path, true, maxAge);
        addCookie(response, "communityID", communityID, path, true, maxAge);
    }
    
    public static void removeCookies(final HttpServletResponse response) {
        // Overwrites the three cookies with empty values and maxAge -1, which turns them into
        // browser-session cookies rather than deleting them at once.
        setCommunityCookies(response, "", "", "", -1);
    }
    
    /**
     * When use_merged_i18n_props is "true" in any case, keys come from the bundle
     * initCommunityResourceBundle put in the session; otherwise they come from the JS bundle for
     * the request. Any failure, including a missing session bundle, yields an empty object.
     */
    public static JSONObject getI18NProps(final HttpServletRequest request) {
        JSONObject i18nProps = new JSONObject();
        try {
            final ResourceBundle rb = (ResourceBundle)request.getSession().getAttribute("communityResourceBundle");
            final String isMergedI18nPropsUsed = CommunityHandler.getCommunityPropertyByKey("use_merged_i18n_props");
            i18nProps = ((isMergedI18nPropsUsed != null && isMergedI18nPropsUsed.equalsIgnoreCase("true")) ? getI18nContent(rb) : new JSONObject(I18N.getInstance().getJSBundle(request)));
        }
        catch (Exception e) {
            CommunityUtil.logger.log(Level.SEVERE, " Exception while fetching client I18N keys : ", e);
        }
        return i18nProps;
    }
    
    /**
     * Lines are joined without their line breaks, which JSON ignores as whitespace between tokens;
     * an empty body is not a JSON object, so the constructor throws.
     */
    public static JSONObject getRequestBodyAsJson(final HttpServletRequest request) throws Exception {
        final StringBuilder jsonBuffer = new StringBuilder();
        final BufferedReader reader = request.getReader();
        String line;
        while ((line = reader.readLine()) != null) {
            jsonBuffer.append(line);
        }
        return new JSONObject(jsonBuffer.toString());
    }
    
    /**
     * getSession creates a session if none exists, and its fresh ID cannot match an older cookie.
     * A true result therefore needs both cookies and an adcommunityID value equal to the current
     * session ID.
     */
    public static boolean isUserSessionExist(final HttpServletRequest request) {
        final Cookie[] cookies = request.getCookies();
        final String currentSessionID = request.getSession().getId();
        final Cookie emailCookie = getCookie(cookies, "adcommunityEmail");
        final Cookie adCommunityIDCookie = getCookie(cookies, "adcommunityID");
        return emailCookie != null && adCommunityIDCookie != null && adCommunityIDCookie.getValue().equals(currentSessionID);
    }

    public static String getBaseUrl() {
        // Called only for its side effect of setting baseUrl on first use.
        getCommunityLinksProperties();
        return baseUrl;
    }

    public static String getApiPath(final String key) {
        return getCommunityLinksProperties().getProperty(key);
    }

    public static String getCommunityAPIUrl() {
        return getCommunityAPIUrl("server.invoke");
    }

    /**
     * Joins the base URL and the path stored under key, e.g. base "B" and server.invoke "/api"
     * give "B/api".
     */
    public static String getCommunityAPIUrl(final String key) {
        return getBaseUrl() + getApiPath(key);
    }
}
