package com.calvodex.wsmfw.apf.module.saml.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFEntityAssignmentHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.saml.APFSAMLConstants;
import com.calvodex.wsmfw.apf.module.saml.util.APFSSOSAMLMetaDataUtil;
import com.calvodex.wsmfw.apf.module.saml.util.APFSSOSAMLUtil;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opensaml.DefaultBootstrap;

/**
 * Extends the constants class so that SAML_DEFAULT_UPDATE_PROPS, SHA_1 and SHA_256 are inherited
 * and can be used unqualified; every member here is static and holds no instance state.
 */
public class APFSAMLHandler extends APFSAMLConstants {
	private static final Logger LOGGER = Logger.getLogger("IDMLogger");

	/**
	 * Returns IdP details for a configuration. When configIdentifier is given, stored key and
	 * certificate values are loaded: first from APFSamlConfigProps, then from the temporary
	 * APFSamlCertDetails table. When configIdentifier is null, new SHA1 and SHA256 keys are
	 * generated and saved as temporary certificate details. Errors are logged, and whatever was
	 * already put into the result is returned.
	 */
	public static JSONObject getIDPConfigDetails(String appName, String shaMethod, Boolean isFingerPrintFormatted, String configIdentifier)
	{
		JSONObject data = new JSONObject();
		try
		{
			JSONObject samlCertProps = new JSONObject();
			boolean storeSAMLCertDetails = false;
			// For a known identifier, getSAMLCertProps fills samlCertProps, and the full config
			// row, if any, is then combined with it through JSONUtil.mergeJSON.
			if(configIdentifier != null) {
				getSAMLCertProps(configIdentifier, samlCertProps);
				JSONObject samlConfigProps = getSamlConfigProps("CONFIG_IDENTIFIER", configIdentifier);
				JSONUtil.mergeJSON(samlConfigProps == null ? new JSONObject() : samlConfigProps, samlCertProps, false);
			}
			else if(configIdentifier == null || samlCertProps.length() == 0) {
				fillSAMLCertificateProps(samlCertProps);
				storeSAMLCertDetails = true;
			}
			fillIDPDetails(data, appName, samlCertProps, shaMethod);
			// Storing happens after fillIDPDetails because that call adds a generated
			// CONFIG_IDENTIFIER to samlCertProps. The saved row therefore carries the identifier,
			// and a later getSAMLCertProps call can find it through the APFSamlCertDetails
			// fallback.
			if(storeSAMLCertDetails) {
				storeSAMLCertDetails(samlCertProps);
			}
			// Adds a lower-case fingerprint with the colons removed; for example, "AB:CD:EF"
			// becomes "abcdef".
			data.put("CERTIFICATE_FINGERPRINT_UNFORMATTED", data.optString("CERTIFICATE_FINGERPRINT", null).replaceAll(":","").toLowerCase());
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return data;
	}


	/**
	 * Looks up the config row by APP_CONFIG_ID and builds IdP details from it. "SHA1" is used only
	 * when the row has no SHA_METHOD. An empty object is returned when no row exists.
	 */
	public static JSONObject getSAMLConfigDetails(Long configId, String appName) {
		JSONObject idpDetails = new JSONObject();
		JSONObject samlConfigProps = getSamlConfigProps(configId);
		if(samlConfigProps != null) {
			fillIDPDetails(idpDetails, appName, samlConfigProps, "SHA1");
		}
		return idpDetails;
	}

	/**
	 * Copies the identifier, the URLs, the SHA method, the fingerprints, the certificate, its
	 * expiry data and the generated metadata into data. samlProps is changed in place when it
	 * lacks a CONFIG_IDENTIFIER.
	 */
	public static void fillIDPDetails(JSONObject data, String appName, JSONObject samlProps, String sha_Method)
	{
		try
		{
			// The identifier is generated into the caller's samlProps, not only into data, so that
			// getIDPConfigDetails can persist the same value afterwards.
			if(!samlProps.has("CONFIG_IDENTIFIER")) {
				samlProps.put("CONFIG_IDENTIFIER", ProductUniqueSeqGenerator.generateUniqueIdentifier());
			}
			JSONObject idpUrls = getIDPDetailsURL(appName, samlProps.optString("CONFIG_IDENTIFIER",null));
			data.put("CONFIG_IDENTIFIER", samlProps.optString("CONFIG_IDENTIFIER",null));
			data.put("IDP_LOGIN_URL", idpUrls.optString("IDP_LOGIN_URL",null));
			data.put("IDP_LOGOUT_URL", idpUrls.optString("IDP_LOGOUT_URL",null));
			data.put("IDP_ENTITY_ID", idpUrls.optString("IDP_ENTITY_ID",null));
			data.put("METADATA_URL", idpUrls.optString("METADATA_URL", null));
			// A SHA_METHOD already stored in samlProps takes precedence over the sha_Method
			// argument.
			String shaMethod = samlProps.optString("SHA_METHOD", sha_Method);
			data.put("SHA_METHOD", shaMethod);
			// Any method other than SHA1, compared case-insensitively, selects the 256 variants.
			// For example, "sha256" selects SAML_SHA_FINGERPRINT_256, and "SHA1" selects
			// SAML_SHA_FINGERPRINT.
			String shaFPType = shaMethod.equalsIgnoreCase("SHA1") ? "SAML_SHA_FINGERPRINT" : "SAML_SHA_FINGERPRINT_256";
			data.put("CERTIFICATE_FINGERPRINT", samlProps.optString(shaFPType, null));
			// The SHA256 fingerprint is always exposed separately, whichever method was chosen
			// above.
			data.put("CERTIFICATE_FINGERPRINT_256", samlProps.optString("SAML_SHA_FINGERPRINT_256", null));
			String certType = shaMethod.equalsIgnoreCase("SHA1") ? "SAML_RSA_CERTIFICATE" : "SAML_RSA_CERTIFICATE_256";
			// optString without a default yields an empty string when the certificate column is
			// absent.
			String certificate = samlProps.optString(certType);
			data.put("CERTIFICATE", certificate);
			data.put("NAMEID_FORMAT",  samlProps.optString("NAMEID_FORMAT",null));
			// Adds IS_CERTIFICATE_EXPIRED and CERTIFICATE_EXPIRY_DATE, both derived from the PEM
			// certificate selected above.
			fillCertificateDetails(certificate, data);
			// Metadata is built last, from data as populated by the lines above.
			data.put("METADATA", APFSSOSAMLMetaDataUtil.getIdPMetadata(data));
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while filling IDP details :: "+e.getMessage(), e);
		}
	}

	/**
	 * Builds each URL by joining the product access URL to the path the integration returns for
	 * the action "login", "logout" or "metadata". On an exception the object may hold only the
	 * URLs set before the failure.
	 */
	public static JSONObject getIDPDetailsURL(String appName, String configIdentifier)
	{
		JSONObject idpUrls = new JSONObject();
		try {
			APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
			String accessURL = integrationImpl.getProductAccessURL();
			// Only the base access URL is lower-cased; the path from getSamlURLPath keeps its own
			// case.
			accessURL = accessURL.toLowerCase();
			// The generic custom application is passed to the path builder under the name
			// custom_saml_app.
			appName = appName.equals("CUSTOM_APP") ? "custom_saml_app" : appName;
			idpUrls.put("IDP_LOGIN_URL", accessURL + integrationImpl.getSamlURLPath(appName, configIdentifier, "login"));
			idpUrls.put("IDP_LOGOUT_URL", accessURL + integrationImpl.getSamlURLPath(appName, configIdentifier, "logout"));
			// The entity ID is the same string as the login URL, both built from the "login" path.
			idpUrls.put("IDP_ENTITY_ID", accessURL + integrationImpl.getSamlURLPath(appName, configIdentifier, "login"));
			idpUrls.put("METADATA_URL", accessURL + integrationImpl.getSamlURLPath(appName, configIdentifier, "metadata"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return idpUrls;
	}

	/**
	 * Saves generated key material as one temporary APFSamlCertDetails row. Each key of
	 * samlCertProps is used as a column name, and each value is stored through optString, so
	 * non-null values are written as strings.
	 */
	public static Long storeSAMLCertDetails(JSONObject samlCertProps) {
		try	{
			// Rows older than 30 minutes are purged before inserting, which keeps temporary
			// certificate rows short-lived without a separate cleanup job.
			deleteStoredSAMLCertDetails();
            DataObject obj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("APFSamlCertDetails");
			Iterator it = samlCertProps.keys();
			while(it.hasNext()) {
				String idpProp = (String) it.next();
				row.set(idpProp, samlCertProps.optString(idpProp,null));
            }
			// ADDED_TIME is the timestamp that deleteStoredSAMLCertDetails compares against its
			// 30-minute cutoff.
			row.set("ADDED_TIME", System.currentTimeMillis());
            obj.addRow(row);
            CommonUtil.getPersistence().add(obj);
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in storing idp details", e.getMessage());
		}
		return -1L;
	}

	/**
	 * Pre-fills an application form from the application's APFSamlProps row. For each name in
	 * SAML_DEFAULT_UPDATE_PROPS that has a non-null DEFAULT_<name> column, the template is
	 * expanded and <name>_FIELD_FOR is set to 1. For example, DEFAULT_ENTITY_ID "%DOMAIN_NAME%-sp"
	 * with DOMAIN_NAME "corp" puts "corp-sp" into ENTITY_ID.
	 */
	public static void fillSAMLDefaultProps(Long appId, JSONObject formData)
	{
		try
		{
			// With no APFSamlProps row for appId, samlProps is null and the loop throws into the
			// catch, leaving formData unchanged.
			JSONObject samlProps = getSamlProps(appId);
			for(String defaultReplaceableProp : SAML_DEFAULT_UPDATE_PROPS) {
				if(!samlProps.isNull("DEFAULT_"+defaultReplaceableProp))
				{
					formData.put(defaultReplaceableProp, replaceIdentifiersForSAML(samlProps.optString("DEFAULT_"+defaultReplaceableProp,null), formData));
					formData.put(defaultReplaceableProp+"_FIELD_FOR",1);
				}
			}
			// The signing, flow, SHA and canonicalization defaults are copied only for a new
			// configuration: either no APP_CONFIG_ID is in the form, or no config row exists for
			// it. Saved settings are therefore not overwritten by the application defaults.
			if(!formData.has("APP_CONFIG_ID") || getSamlConfigProps(formData.optLong("APP_CONFIG_ID", -1L)) == null) {
				// getBoolean throws when the column is absent or not boolean, which ends the
				// method through the catch and skips the remaining defaults.
				formData.put("SIGNED_SAML_RESPONSE", samlProps.getBoolean("SIGNED_SAML_RESPONSE"));
				formData.put("IS_IDP_INITIATED_FLOW", samlProps.getBoolean("IS_IDP_INITIATED_FLOW"));
				formData.put("SHA_METHOD",samlProps.optString("SHA_METHOD",null));
				formData.put("CN_METHOD",samlProps.optString("CN_METHOD", "http://www.w3.org/2001/10/xml-exc-c14n#WithComments"));
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred while filling SAML default properties :: "+e.getMessage(), e);
		}
	}


	/**
	 * Generates two independent RSA key sets into the given object. certDetails holds six entries
	 * per pass: key size, signature algorithm, then property names for the private key, public
	 * key, PEM certificate and fingerprint. Pass i reads index k+i*6; for example, pass 1 reads
	 * index 8 as "SAML_PRIVATE_KEY_256". If the second pass fails, the SHA1 entries already
	 * written stay in the object.
	 */
	public static void fillSAMLCertificateProps(JSONObject samlCertificateProps)
	{
		try
		{
			LOGGER.log(Level.INFO, "Checking for SAML SSO Certificates, if not it will be generated...");
			String[] certDetails = {"2048","SHA1withRSA","SAML_PRIVATE_KEY", "SAML_PUBLIC_KEY","SAML_RSA_CERTIFICATE","SAML_SHA_FINGERPRINT",
					"2048","SHA256withRSA","SAML_PRIVATE_KEY_256","SAML_PUBLIC_KEY_256","SAML_RSA_CERTIFICATE_256","SAML_SHA_FINGERPRINT_256"};
			for(int i=0;i<2;i++)
			{
				// addProvider leaves the provider list unchanged when a provider of the same name
				// is already installed, so repeating it each pass does not duplicate it. The "BC"
				// provider must be present for the generate call below.
				Security.addProvider(new BouncyCastleProvider());
				KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
				keyGen.initialize(Integer.parseInt(certDetails[0+i*6]));
				KeyPair key = keyGen.generateKeyPair();
				RSAPrivateKey privateKey = (RSAPrivateKey)key.getPrivate();
				RSAPublicKey publicKey = (RSAPublicKey)key.getPublic();
				byte[] privKey = privateKey.getEncoded();
				// Keys are stored as the Base64 text of their encoded byte form.
				samlCertificateProps.put(certDetails[2+i*6],  new String(Base64.encodeBase64(privKey)));
				byte[] pubKey = publicKey.getEncoded();
				samlCertificateProps.put(certDetails[3+i*6],  new String(Base64.encodeBase64(pubKey)));
				// Certificate subject and validity settings come from an optional
				// CERTIFICATE_PARAMS object in the same JSON; when it is absent, null is passed.
				X509V3CertificateGenerator x509Cert = APFSSOSAMLUtil.getX509Cert(publicKey, certDetails[1+i*6], samlCertificateProps.optJSONObject("CERTIFICATE_PARAMS"));
				X509Certificate[] cert=new X509Certificate[1];
				// The certificate is signed with the pair's own private key through the BC
				// provider.
				cert[0] = x509Cert.generate(privateKey, "BC");
				StringWriter writer = new StringWriter();
				// The certificate is written as PEM text, and the writer is flushed before its
				// buffer is read as a string.
				PEMWriter pemWriter = new PEMWriter(writer);
				pemWriter.writeObject(cert[0]);
				pemWriter.flush();
				pemWriter.close();
				samlCertificateProps.put(certDetails[4+i*6], writer.toString());
				// Pass 0 digests the certificate with SHA_1 and pass 1 with SHA_256, matching the
				// fingerprint property name chosen for that pass.
				samlCertificateProps.put(certDetails[5+i*6], APFSSOSAMLUtil.getSAMLFingerPrint(cert[0], i==0?SHA_1:SHA_256));
				String certData = certDetails[1+i*6];
				LOGGER.log(Level.INFO, "SAMLPrivate key, Public key and Public certificates have been generated successfully for {0}", certData);
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred at generateSAMLCertificates :: "+e.getMessage(), e);
		}
	}

	/**
	 * Returns the first APFSamlProps row for the application as JSON, or null when there is no row
	 * or the query fails.
	 */
	public static JSONObject getSamlProps(Long appId)
	{
		try {
            Criteria crit=new Criteria(Column.getColumn("APFSamlProps", "APP_ID"), appId ,QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("APFSamlProps", crit);
            if (!dataObj.containsTable("APFSamlProps")) {
                return null;
            }
            Row samlPropsRow = dataObj.getFirstRow("APFSamlProps");
            return JSONUtil.rowToJSON(samlPropsRow);
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "", e);
        }
        return null;
	}

	/**
	 * Generic lookup: the first APFSamlConfigProps row whose given column equals key, as JSON.
	 * Returns null when nothing matches or the query fails.
	 */
	public static JSONObject getSamlConfigProps(String columnName, Object key)
	{
		try {
            Criteria crit=new Criteria(Column.getColumn("APFSamlConfigProps", columnName), key ,QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("APFSamlConfigProps", crit);
            if (dataObj.isEmpty()) {
                return null;
            }
            return JSONUtil.rowToJSON(dataObj.getFirstRow("APFSamlConfigProps"));
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "", e);
        }
       return null;
	}

	/**
	 * Shortcut for the lookup by APP_CONFIG_ID used by most callers here.
	 */
	public static JSONObject getSamlConfigProps(Long appConfigID)
	{
		return getSamlConfigProps("APP_CONFIG_ID", appConfigID);
	}

	/**
	 * Returns true only when an enabled application config with this identifier has its SAML_SSO
	 * module mapping and its SSO capability mappings enabled. When no APFAppConfig row matches, or
	 * an error occurs, false is returned.
	 */
	public static Boolean isSSOModuleEnabledForSamlApp(String configIdentifier) {
		try {
			Criteria appsCriteria = new Criteria(Column.getColumn("APFAppConfig", "IS_ENABLED"), true, QueryConstants.EQUAL);
			appsCriteria = appsCriteria.and(new Criteria(Column.getColumn("APFSamlConfigProps", "CONFIG_IDENTIFIER"), configIdentifier, QueryConstants.EQUAL));
			appsCriteria = appsCriteria.and(new Criteria(Column.getColumn("APFModules", "MODULE_NAME"), "SAML_SSO", QueryConstants.EQUAL));
			appsCriteria = appsCriteria.and(new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), ApplicationConstants.APFCapability.SSO.getCapabilityName(), QueryConstants.EQUAL));
			List<String> appsTableList = new ArrayList<>();
			appsTableList.add("APFAppConfig");
			appsTableList.add("APFSamlConfigProps");
			appsTableList.add("APFModules");
			appsTableList.add("APFCapabilities");
			appsTableList.add("APFAppConfigVsModule");
			appsTableList.add("APFAppConfigVsCapability");
			DataObject appsDO = CommonUtil.getPersistence().get(appsTableList, appsCriteria);
			if(appsDO.containsTable("APFAppConfig")) {
				boolean isSSOEnabled = false;
				// Each module mapping row overwrites the flag, so the last row read decides the
				// starting value.
				Iterator <Row> appsRowIterator = appsDO.getRows("APFAppConfigVsModule");
				while(appsRowIterator.hasNext()) {
					Row configVsModuleRow = appsRowIterator.next();
					isSSOEnabled = (Boolean) configVsModuleRow.get("IS_ENABLED");
				}
				appsRowIterator = appsDO.getRows("APFAppConfigVsCapability");
				// Every capability mapping row is ANDed in, so one disabled capability makes the
				// result false.
				while(appsRowIterator.hasNext()) {
					Row configVsModuleRow = appsRowIterator.next();
					isSSOEnabled = isSSOEnabled && (Boolean) configVsModuleRow.get("IS_ENABLED");
				}
				return isSSOEnabled;
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Error occurred while checking SSO module is enabled or not for an application :: "+e.getMessage(), e);
		}
		return false;
	}


	/**
	 * Checks APFAppConfig rows whose IS_ENABLED equals checkEnabledApps; passing false therefore
	 * looks at disabled configs. When configId is null, the first matching config of any id is
	 * used. Only that first row is examined, and the result is the IS_ENABLED value of its
	 * SAML_SSO module mapping, or false when there is none.
	 */
	public static Boolean isSSOConfiguredForApp(Long configId, Boolean checkEnabledApps) {
		try {
			Criteria c = new Criteria(Column.getColumn("APFAppConfig", "IS_ENABLED"), checkEnabledApps, QueryConstants.EQUAL);
			if(configId != null) {
               c = c.and(new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL));
			}
			DataObject dO = CommonUtil.getPersistence().get("APFAppConfig", c);
			if(!dO.isEmpty()) {
                java.util.Iterator<Row> rowIterator = dO.getRows("APFAppConfig");
	            if(rowIterator.hasNext()) {
                    Row appConfigRow = rowIterator.next();
                    Criteria oauthEnabledCrit = new Criteria(Column.getColumn("APFAppConfigVsModule","APP_CONFIG_ID"), appConfigRow.get("APP_CONFIG_ID"), QueryConstants.EQUAL);
                    oauthEnabledCrit = oauthEnabledCrit.and(new Criteria(Column.getColumn("APFModules", "MODULE_NAME"), "SAML_SSO", QueryConstants.EQUAL));
                    List<String> appsTableList = new ArrayList<>();
                    appsTableList.add("APFModules");
                    appsTableList.add("APFAppConfigVsModule");
                    DataObject dataObject = CommonUtil.getPersistence().get(appsTableList, oauthEnabledCrit);
                    if(dataObject.containsTable("APFAppConfigVsModule")) {
						return (Boolean) dataObject.getFirstValue("APFAppConfigVsModule", "IS_ENABLED");
					}
                    return false;
				}
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Error occurred while checking SSO is configured or not for an application :: "+e.getMessage(), e);
		}
		return false;
	}


	/**
	 * Resolves a config identifier to its APP_CONFIG_ID as a string. Null is returned when no
	 * config has the identifier, or when the config is disabled or its SAML_SSO module is not
	 * enabled.
	 */
	public static String getAppConfigIdForSSOApp(String configIdentifier)
	{
		try
		{
			Criteria samlConfigCriteria = new Criteria(Column.getColumn("APFSamlConfigProps", "CONFIG_IDENTIFIER"), configIdentifier, QueryConstants.EQUAL);
			DataObject samlConfigDO = CommonUtil.getPersistence().get("APFSamlConfigProps", samlConfigCriteria);
			if(samlConfigDO.isEmpty()) {
				return null;
			}
			Row samlConfigRow = samlConfigDO.getFirstRow("APFSamlConfigProps");
			Long appConfigId = (Long) samlConfigRow.get("APP_CONFIG_ID");
			if(isSSOConfiguredForApp(appConfigId, true) == false) {
				return null;
			}
			return appConfigId.toString();
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching app config id from config identifier.", e);
		}
		return null;
	}

	/**
	 * Reads IS_IDP_INITIATED_FLOW for the config. A missing config row (a null lookup) or a
	 * non-boolean value lands in the catch and yields false.
	 */
	public static boolean isIDPInitiateSSO(Long appConfigId) {
		try {
			JSONObject samlAppProps = getSamlConfigProps(appConfigId);
			return samlAppProps.getBoolean("IS_IDP_INITIATED_FLOW");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return false;
	}

	/**
	 * Returns the SP audience (ENTITY_ID) and assertion consumer URL for the config, and also
	 * stores the URL as the SERVICE_URL request attribute. getSAMLResponse later reads the
	 * consumer URL from the same AssertionConsumerServiceURL key of the props it is given.
	 */
	public static JSONObject getSAMLIssuerProps(HttpServletRequest request, Long appConfigId)
	{
		JSONObject issuerProps = new JSONObject();
		String acs_Url = null;
		String audienceRestriction = null;
		try{
			// OpenSAML's bootstrap initializes the library's configuration; it runs on every call,
			// before the SAML properties are used.
			DefaultBootstrap.bootstrap();
			JSONObject samlProps = getSamlConfigProps(appConfigId);
			acs_Url = samlProps.optString("ACS_URL", null);
			// All commas are stripped from the stored consumer URL; for example, "host/acs,x"
			// becomes "host/acsx".
			acs_Url = acs_Url.replaceAll(",", "");
			request.setAttribute("SERVICE_URL",acs_Url);
			audienceRestriction = samlProps.optString("ENTITY_ID",null);
			issuerProps.put("Audience", audienceRestriction);
			issuerProps.put("AssertionConsumerServiceURL", acs_Url);
			LOGGER.log(Level.INFO,"Audience_restriction : {0} Consumer_service : {1}", new String[] {audienceRestriction, acs_Url});
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception :: ",e);
		}
		return issuerProps;
	}

	/**
	 * Builds and publishes the SAML response for a logged-in user. Attributes, NameID, issuer,
	 * signing keys and format flags are added to samlProps, and the response is built. The
	 * post-login hook then runs, the response and relay state are exposed as request attributes,
	 * and caching headers are set. Unlike most methods here, failures propagate to the caller.
	 */
	public static void  setSAMLResponse(HttpServletRequest request, HttpServletResponse response,
			JSONObject samlProps, String appName, Long appConfigId, String relayState, JSONObject userLoginDetails, String configIdentifier) throws Exception
	{
		// A missing USERNAME becomes an empty string, while a missing LOGIN_ID makes getLong throw
		// before any work is done.
		String userName = userLoginDetails.has("USERNAME") ? userLoginDetails.optString("USERNAME", null) : "";
		Long userId = userLoginDetails.getLong("LOGIN_ID");
		APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
		String mappedUserName =  integrationImpl.getMappedUserName(userLoginDetails);
		// Only a non-empty attribute list is attached. A null list means the attribute lookup
		// failed in a way other than the limit-exceeded case, which getUserAttribDetails rethrows.
		JSONArray userAttribDetails = getUserAttribDetails(appConfigId, userName,samlProps);
		if(userAttribDetails != null && userAttribDetails.length() > 0) {
			samlProps.put("USER_ATTRIB_DETAILS", userAttribDetails);
		}
		// A NAME_ID already supplied by the caller wins over the integration's mapped user name.
		if(!samlProps.has("NAME_ID")) {
			samlProps.put("NAME_ID", mappedUserName);
		}
		samlProps.put("ProviderName", appName);
		String accessURL = integrationImpl.getProductAccessURL();
		// The issuer is the login URL: access URL plus the "login" path for this application and
		// identifier.
		accessURL =  accessURL + integrationImpl.getSamlURLPath(appName, configIdentifier, "login");
		samlProps.put("SAML_RESPONSE_ISSUER", accessURL);
		JSONObject samlConfigProps = getSamlConfigProps(appConfigId);
		String shaMethod = samlConfigProps.optString("SHA_METHOD", null);
		// SHA1 and SHA256, case-insensitively, select the matching key set. Any other stored value
		// adds no keys or certificate here, though SHA_METHOD is still copied below.
		if(shaMethod.equalsIgnoreCase("SHA1")) {
			samlProps.put("PUBLIC_KEY", samlConfigProps.optString("SAML_PUBLIC_KEY",null));
			samlProps.put("PRIVATE_KEY", samlConfigProps.optString("SAML_PRIVATE_KEY",null));
			samlProps.put("CERTIFICATE", samlConfigProps.optString("SAML_RSA_CERTIFICATE",null));
		}
		else if(shaMethod.equalsIgnoreCase("SHA256")) {
			samlProps.put("PUBLIC_KEY", samlConfigProps.optString("SAML_PUBLIC_KEY_256", null));
			samlProps.put("PRIVATE_KEY", samlConfigProps.optString("SAML_PRIVATE_KEY_256", null));
			samlProps.put("CERTIFICATE", samlConfigProps.optString("SAML_RSA_CERTIFICATE_256", null));
		}
		samlProps.put("SHA_METHOD", shaMethod);
		samlProps.put("SIGNED_SAML_RESPONSE", samlConfigProps.getBoolean("SIGNED_SAML_RESPONSE"));
		String cnMethod = samlConfigProps.optString("CN_METHOD", "http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
		samlProps.put("CN_METHOD", cnMethod);
		// NAMEID_FORMAT holds an enum constant name, with EMAIL_ADDRESS as the default. valueOf
		// throws IllegalArgumentException for an unknown name, and that exception propagates to
		// the caller.
		samlProps.put("NAMEID_FORMAT", APFSSOSAMLMetaDataUtil.NameId.valueOf(samlConfigProps.optString("NAMEID_FORMAT",APFSSOSAMLMetaDataUtil.NameId.EMAIL_ADDRESS.name())).getStringConstant());
		JSONObject resultResponse = getSAMLResponse(samlProps);
		// The integration's post-login hook runs only after the response has been built without
		// throwing.
		integrationImpl.postActionOfSAMLLogin(request, userLoginDetails);
		request.setAttribute("RELAY_STATE", relayState);
		request.setAttribute("SAML_RESPONSE", resultResponse.optString("SAML_RESPONSE",null));
		// The service URL is passed through IAMEncoder.encodeHTMLAttribute, while the SAML
		// response and relay state are set as they are.
		request.setAttribute("SERVICE_URL", IAMEncoder.encodeHTMLAttribute(resultResponse.optString("SERVICE_URL",null)));
		String samlReqID = request.getParameter("SAML_REQ_ID");
		// Merges providerName="" into the buffered request data. If no row exists for the
		// SAML_REQ_ID parameter, a new row with a new id is stored instead.
		storeRequestData(samlReqID, "providerName", "");
		// The headers below tell browsers and proxies not to cache the page carrying the SAML
		// response.
		response.setContentType("text/html");
		response.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
		response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		response.addHeader("Cache-Control", "post-check=0, pre-check=0");
		response.setHeader("Pragma", "no-cache");
	}

	/**
	 * Wraps APFSAMLResponseBuilder. A null response is turned into CertificateExpiredException,
	 * and any CertificateExpiredException is rethrown with the message "Expired Certificate". Any
	 * other exception is logged and null is returned. The result holds ProviderName, SAML_RESPONSE
	 * and SERVICE_URL.
	 */
	public static JSONObject getSAMLResponse(JSONObject samlProps) throws CertificateExpiredException, Exception
	{
		JSONObject resultResponse = null;
		try {
			String samlResponse=APFSAMLResponseBuilder.getSAMLResponse(samlProps);
			if (samlResponse == null) {
				throw new CertificateExpiredException("Expired certificate");
			}
			resultResponse = new JSONObject();
			resultResponse.put("ProviderName", samlProps.optString("ProviderName"));
			resultResponse.put("SAML_RESPONSE", samlResponse);
			resultResponse.put("SERVICE_URL", samlProps.optString("AssertionConsumerServiceURL",null));
		} catch (CertificateExpiredException ce) {
			throw new CertificateExpiredException("Expired Certificate");
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return resultResponse;
	}

	/**
	 * Resolves the configured response attributes to values for the user. For each name in KEYS,
	 * the directory attribute name is tried first and the naming-format value second, and the
	 * result is used as a key into the user's mapped attribute data. For example, with KEYS
	 * ["mail"] and the directory map {"mail":"PRIMARY_EMAIL"}, the value is
	 * userAttrData.opt("PRIMARY_EMAIL").
	 */
	public static JSONArray getUserAttribDetails(Long appConfigId, String logonName, JSONObject samlProps)throws Exception
	{
		try
		{
			APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
			JSONArray userAttribArray = new JSONArray();
			List directoryId = new ArrayList();
			JSONObject reqSAMLAttributeList = getReqSAMLResponseAttributes(appConfigId);
			// When the config has no attribute mappings, getReqSAMLResponseAttributes returns null
			// and this line throws, so the method returns null through the catch.
			JSONObject dirAttrObj = reqSAMLAttributeList.getJSONObject(ApplicationConstants.APFAppResponseAttributeType.UD_ATTRIBUTE.getAppAttributeType().toString());
			JSONObject nfAttrObj = reqSAMLAttributeList.getJSONObject(ApplicationConstants.APFAppResponseAttributeType.NAMING_FORMAT.getAppAttributeType().toString());
			JSONObject userAttrData = APFEntityAssignmentHandler.getMappedUserAttrDetails(logonName,reqSAMLAttributeList != null ? reqSAMLAttributeList : new JSONObject());
			for(Object key :reqSAMLAttributeList.optJSONArray("KEYS", new JSONArray())) {
				String attrName = (String)key;
				// optString on the naming-format map yields an empty string when the name is in
				// neither map.
				String value  = dirAttrObj.optString(attrName, nfAttrObj.optString(attrName));
				Object attribValue = userAttrData.opt(value);
				if(attribValue != null) {
					// The integration may handle an attribute itself by writing it into samlProps.
					// When it returns true, the attribute is left out of the returned list.
					boolean isCustomAttribute = apfApplicationImpl.preProcessor(samlProps, attrName, attribValue);
					if(!isCustomAttribute) {
						JSONObject userAttribDetails = new JSONObject();
						userAttribDetails.put("ATTRIB_NAME", attrName);
						userAttribDetails.put("ATTRIB_VALUE", attribValue);
						userAttribArray.put(userAttribDetails);
					}
				}
			}
			return userAttribArray;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Error in getting Attribute Values");
			LOGGER.log(Level.SEVERE, "Exception :: ", e );
			// Only the attribute-value-limit error is rethrown, matched by its exact message key;
			// every other failure returns null.
			if("appfw.iamapps.sso.error.attribute_value_limit_exceeded".equals(e.getMessage())) {
				throw e;
			}
			return null;
		}
	}

	/**
	 * Replaces %NAME% tokens for the five listed form fields with the form's values, using an
	 * empty string for absent fields. For example, "%DOMAIN_NAME%-sp" with DOMAIN_NAME "corp"
	 * becomes "corp-sp". A null val throws into the catch and null is returned.
	 */
	public static String replaceIdentifiersForSAML(String val, JSONObject formData)
	{
		String identifiersList[] = {"DOMAIN_NAME", "SAML_IDENTIFIER_1", "SAML_IDENTIFIER_2","ACS_URL","ENTITY_ID"};
		try{
			for(int i=0;i<identifiersList.length;i++) {
				String replaceText = "%"+identifiersList[i]+"%";
				if(val.contains(replaceText)) {
					val = val.replaceAll(replaceText, formData.optString(identifiersList[i],""));
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return val;
	}

    /**
     * Parses the PEM certificate and records whether the current time is after its notAfter date;
     * a time equal to notAfter counts as not expired. The expiry date is formatted by the
     * integration. On a parse error, both keys are left unset.
     */
    public static void fillCertificateDetails(String certificate, JSONObject data) {
        try {
            X509Certificate cert=APFSSOSAMLUtil.get509Cert(certificate);
            Date sysDate = new Date();
            Date certNotAfter=cert.getNotAfter();
            data.put("IS_CERTIFICATE_EXPIRED", sysDate.compareTo(certNotAfter)>0);
    		APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            data.put("CERTIFICATE_EXPIRY_DATE", integrationImpl.getCustomizedDate(certNotAfter.getTime()));
        }
        catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Exception while getting certificate expiry date : {0}", e.getMessage());
        }
    }

    /**
     * Copies stored key, certificate and fingerprint values for an identifier into configParams as
     * strings. The saved config row is used first. When there is none, the temporary
     * APFSamlCertDetails row created by getIDPConfigDetails is used. Nothing is added when neither
     * exists.
     */
    public static void getSAMLCertProps(String configIdentifier, JSONObject configParams) {
    	try {
        	Persistence persistence = CommonUtil.getPersistence();
        	SelectQuery samlConfigQuery = new SelectQueryImpl(Table.getTable("APFSamlConfigProps"));
        	List<Column> samlConfigColumns = new ArrayList<>();
        	samlConfigColumns.add(Column.getColumn("APFSamlConfigProps", "APP_CONFIG_ID"));
        	samlConfigColumns.add(Column.getColumn("APFSamlConfigProps", "CONFIG_IDENTIFIER"));
        	samlConfigColumns.add(Column.getColumn("APFSamlConfigProps", "SAML_PRIVATE_KEY"));
        	samlConfigColumns.add(Column.getColumn("APFSamlConfigProps", "SAML_PRIVATE_KEY_256"));
        	samlConfigColumns.add(Column.getColumn("APFSamlConfigProps", "SAML_PUBLIC_KEY"));
        	samlConfigColumns.add(Column.getColumn("APFSamlConfigProps", "SAML_PUBLIC_KEY_256"));
        	samlConfigColumns.add(Column.getColumn("APFSamlConfigProps", "SAML_RSA_CERTIFICATE"));
        	samlConfigColumns.add(Column.getColumn("APFSamlConfigProps", "SAML_RSA_CERTIFICATE_256"));
        	samlConfigColumns.add(Column.getColumn("APFSamlConfigProps", "SAML_SHA_FINGERPRINT"));
        	samlConfigColumns.add(Column.getColumn("APFSamlConfigProps", "SAML_SHA_FINGERPRINT_256"));
        	samlConfigColumns.add(Column.getColumn("APFSamlConfigProps", "APP_CONFIG_ID"));
        	samlConfigColumns.add(Column.getColumn("APFSamlConfigProps", "APP_CONFIG_ID"));
        	samlConfigQuery.addSelectColumns(samlConfigColumns);
        	samlConfigQuery.setCriteria(new Criteria(Column.getColumn("APFSamlConfigProps", "CONFIG_IDENTIFIER"), configIdentifier, QueryConstants.EQUAL));
        	DataObject samlConfigDO = persistence.get(samlConfigQuery);
        	if(samlConfigDO.containsTable("APFSamlConfigProps")) {
        		JSONObject samlCertProps = JSONUtil.rowToJSON(samlConfigDO.getFirstRow("APFSamlConfigProps"));
        		Iterator certProps = samlCertProps.keys();
        		while(certProps.hasNext()) {
        			String certProp = (String) certProps.next();
        			// APP_CONFIG_ID is skipped, compared case-insensitively, so only identifier
        			// and certificate values are copied from a saved config.
        			if(certProp.equalsIgnoreCase("APP_CONFIG_ID")) {
        				continue;
        			}
        			configParams.put(certProp, String.valueOf(samlCertProps.get(certProp)));
        		}
        	}
        	else {
        		// The fallback covers identifiers whose keys were generated but not yet saved as
        		// an application config; these rows are purged after 30 minutes.
        		Criteria samlCertCriteria = new Criteria(Column.getColumn("APFSamlCertDetails", "CONFIG_IDENTIFIER"), configIdentifier, QueryConstants.EQUAL);
        		DataObject samlCertDO = persistence.get("APFSamlCertDetails", samlCertCriteria);
        		if(samlCertDO.containsTable("APFSamlCertDetails")) {
        			JSONObject samlCertProps = JSONUtil.rowToJSON(samlCertDO.getFirstRow("APFSamlCertDetails"));
        			Iterator certProps = samlCertProps.keys();
        			while(certProps.hasNext()) {
            			String certProp = (String) certProps.next();
            			configParams.put(certProp, String.valueOf(samlCertProps.get(certProp)));
            		}
        		}
        	}
        }
        catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Exception occurred while fetching SAML Cert Details using ConfigIdentifier :: "+e.getMessage(), e);
        }
    }

    /**
     * Deletes every APFSamlCertDetails row whose ADDED_TIME is earlier than 30 minutes before now;
     * the table is taken from the criteria's column.
     */
    public static void deleteStoredSAMLCertDetails() {
    	try {
    		Criteria certCriteria = new Criteria(Column.getColumn("APFSamlCertDetails", "ADDED_TIME"), getCleanUptimeStamp(30), QueryConstants.LESS_THAN);
    		CommonUtil.getPersistence().delete(certCriteria);
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception occurred while deleting stored SAML certificate details :: "+e.getMessage(), e);
    	}
    }

    /**
     * Returns epoch milliseconds for cleanUpLimit minutes before now; for example, 30 at 10:45
     * gives the millisecond value of 10:15 the same day.
     */
    public static Long getCleanUptimeStamp(int cleanUpLimit) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, -cleanUpLimit);
        return calendar.getTimeInMillis();
    }
    /**
     * Removes the buffered request data stored under the given id.
     */
    public static void deleteRequestData(String samlReqID) {
    	try
    	{
    		Criteria deleteCrit = new Criteria(Column.getColumn("APFSAMLRequestDataBuffer", "SAML_REQ_ID"), samlReqID, QueryConstants.EQUAL);
    		CommonUtil.getPersistence().delete(deleteCrit);
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception occurred while deleting request data :: "+e.getMessage(), e);
    	}
    }
    /**
     * Purges request buffer rows older than 30 minutes. Purging only happens here, when new data
     * is stored, so reads by id can still find older rows until the next store.
     */
    public static void deleteStoredSAMLReqBufferDetails() {
    	try {
    		Criteria reqBufferCriteria = new Criteria(Column.getColumn("APFSAMLRequestDataBuffer", "ADDED_TIME"), getCleanUptimeStamp(30), QueryConstants.LESS_THAN);
    		CommonUtil.getPersistence().delete(reqBufferCriteria);
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception occurred while deleting stored request buffer details :: "+e.getMessage(), e);
    	}
    }

    /**
     * Stores the JSON's text form under a new request id.
     */
    public static String storeRequestData(JSONObject samlReqData) {
    	return storeRequestData(samlReqData.toString());
    }

    /**
     * Purges stale rows, then inserts the data under a new id: a random UUID with its hyphens
     * removed, which gives 32 hex characters. Returns the id, or null when storing fails.
     */
    public static String storeRequestData(String samlReqData) {
    	try {
    		deleteStoredSAMLReqBufferDetails();
    		String requestID = UUID.randomUUID().toString().replace("-","");
            DataObject reqBufferDO = CommonUtil.getPersistence().constructDataObject();
            Row reqBufferRow = new Row("APFSAMLRequestDataBuffer");
            reqBufferRow.set("SAML_REQUEST_DATA", samlReqData);
            reqBufferRow.set("ADDED_TIME", System.currentTimeMillis());
            reqBufferRow.set("SAML_REQ_ID", requestID);
            reqBufferDO.addRow(reqBufferRow);
            CommonUtil.getPersistence().add(reqBufferDO);
            return requestID;
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception occurred while storing request buffer details :: "+e.getMessage(), e);
    		return null;
    	}
    }

    /**
     * Wraps a single key and value into JSON and merges it into the buffered data for samlReqID,
     * returning the id under which it ended up.
     */
    public static String storeRequestData(String samlReqID, String samlRequestDataKey, String samlRequestDataValue) {
    	try {
    		JSONObject samlReqDataParam = new JSONObject();
    		samlReqDataParam.put(samlRequestDataKey, samlRequestDataValue);
    		return storeRequestData(samlReqID, new JSONObject(samlReqDataParam.toString()));
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception :: ", e);
    		return null;
    	}
    }

    /**
     * Merges updateRequestData into the stored JSON for samlReqID; keys in the update overwrite
     * existing ones, and other keys are kept. When no row exists, or its data column is null, the
     * update is stored as a new row and that new id is returned instead of samlReqID. Callers must
     * use the return value. On failure, samlReqID is returned unchanged.
     */
    public static String storeRequestData(String samlReqID, JSONObject updateRequestData) {
    	try {
    		Criteria crit = new Criteria(Column.getColumn("APFSAMLRequestDataBuffer", "SAML_REQ_ID"), samlReqID, QueryConstants.EQUAL);
    		DataObject dataObj = CommonUtil.getPersistence().get("APFSAMLRequestDataBuffer", crit);
    		boolean needToAdd = true;
    		if(!dataObj.isEmpty()) {
    			Row row = dataObj.getFirstRow("APFSAMLRequestDataBuffer");
    			String samlRequestDataString = (String) row.get("SAML_REQUEST_DATA");
    			if(samlRequestDataString != null) {
    				JSONObject samlRequestData = new JSONObject(samlRequestDataString);
    				Iterator iterateKeys = updateRequestData.keys();
    				while(iterateKeys.hasNext()) {
    					String dataKey = (String) iterateKeys.next();
    					samlRequestData.put(dataKey, updateRequestData.get(dataKey));
    				}
    				row.set("SAML_REQUEST_DATA", samlRequestData.toString());
    				dataObj.updateRow(row);
    				CommonUtil.getPersistence().update(dataObj);
    				needToAdd = false;
    			}
    		}
    		if(needToAdd) {
    			return storeRequestData(updateRequestData);
    		}
    		return samlReqID;
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception :: ", e);
    		return samlReqID;
    	}
    }

    /**
     * Returns the buffered request JSON for the id, or an empty object when there is no row, the
     * data is null or parsing fails.
     */
    public static JSONObject getSAMLReqData(String requestID) {
    	JSONObject samlRequestData = new JSONObject();
    	try {
    		Criteria crit = new Criteria(Column.getColumn("APFSAMLRequestDataBuffer", "SAML_REQ_ID"), requestID, QueryConstants.EQUAL);
    		DataObject obj = CommonUtil.getPersistence().get("APFSAMLRequestDataBuffer", crit);
    		if(!obj.isEmpty()) {
    			Row row = obj.getFirstRow("APFSAMLRequestDataBuffer");
    			String samlRequestDataString = (String) row.get("SAML_REQUEST_DATA");
    			if(samlRequestDataString != null) {
    				samlRequestData = new JSONObject(samlRequestDataString);
    			}
    		}
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception :: ", e);
    	}
    	return samlRequestData;
    }

    /**
     * Replaces both key sets of an existing config with newly generated ones. It then rebuilds the
     * metadata from the certificate of the config's SHA method and returns the fingerprint,
     * metadata, certificate, URLs and expiry details. On an exception, the fields gathered so far
     * are returned.
     */
    public static JSONObject renewCertificate(String appName, String appConfigId) {
    	JSONObject renewedCertificateDetails = new JSONObject();
    	try {
			Criteria appConfigIdMatchedCrit = new Criteria(Column.getColumn("APFSamlConfigProps", "APP_CONFIG_ID"), Long.valueOf(appConfigId), QueryConstants.EQUAL);
	    	Row samlConfigPropRow = DBUtil.getRowFromTable("APFSamlConfigProps", "APP_CONFIG_ID", appConfigId);
	    	// SHA_METHOD is read before regeneration; it decides which new certificate and
	    	// fingerprint are reported.
	    	String shaMethod = (String) samlConfigPropRow.get("SHA_METHOD");
    		JSONObject samlCertDetails = new JSONObject();
    		// samlCertDetails starts empty, so getX509Cert receives no CERTIFICATE_PARAMS, and all
    		// eight generated key, certificate and fingerprint columns are written to the config
    		// row.
    		fillSAMLCertificateProps(samlCertDetails);
    		DBUtil.updateRow("APFSamlConfigProps", appConfigIdMatchedCrit, samlCertDetails);
    		String shaFingerprintType = shaMethod.equalsIgnoreCase("SHA1") ? "SAML_SHA_FINGERPRINT" : "SAML_SHA_FINGERPRINT_256";
    		String samlCertificate = samlCertDetails.optString(shaMethod.equals("SHA1") ? "SAML_RSA_CERTIFICATE" : "SAML_RSA_CERTIFICATE_256", null);
    		String samlShaFingerPrint = samlCertDetails.optString(shaFingerprintType, null);
    		String configIdentifier = (String)DBUtil.getColumnValue("APFSamlConfigProps", "CONFIG_IDENTIFIER", appConfigIdMatchedCrit);
    		JSONObject metaDetails = getIDPDetailsURL(appName, configIdentifier);
    		metaDetails.put("CERTIFICATE", samlCertificate);
    		String samlMetadata = APFSSOSAMLMetaDataUtil.getIdPMetadata(metaDetails);
    		// The fingerprint format is taken from the application-level APFSamlProps row, found
    		// by resolving appName to its APP_ID.
    		Row samlPropRow = DBUtil.getRowFromTable("APFSamlProps", "APP_ID", APFAppHandler.getAppId(appName));
            Boolean isFingerPrintFormatted = (Boolean) samlPropRow.get("IS_FORMATTED_FINGERPRINT");
            // An unformatted fingerprint has its colons removed but keeps its case; for example,
            // "AB:CD" becomes "ABCD".
            renewedCertificateDetails.put("CERTIFICATE_FINGERPRINT", isFingerPrintFormatted ? samlShaFingerPrint : samlShaFingerPrint.replaceAll(":",""));
            renewedCertificateDetails.put("METADATA", samlMetadata);
            renewedCertificateDetails.put("CERTIFICATE", samlCertificate);
            renewedCertificateDetails.put("IDP_LOGIN_URL", metaDetails.optString("IDP_LOGIN_URL",null));
       		renewedCertificateDetails.put("IDP_LOGOUT_URL", metaDetails.optString("IDP_LOGOUT_URL",null));
    		renewedCertificateDetails.put("IDP_ENTITY_ID", metaDetails.optString("IDP_ENTITY_ID",null));
            fillCertificateDetails(samlCertificate, renewedCertificateDetails);
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception occurred while renewing the SAML certificate :: "+e.getMessage(), e);
    	}
    	return renewedCertificateDetails;
    }

    /**
     * Inserts one mapping row per selected attribute, but only when the config has no mappings
     * yet. Existing mappings are left as they are, so flushMappedSamlResponseAttribDetails must
     * run first to replace them. Missing fields default to type 1 and priority 1, and a missing
     * ATTRIBUTE_ID to 0.
     */
    public static void setSAMLResponseAttribute(Long configId, JSONArray selAttributes)
    {
    	try	{
    		Persistence persistence = CommonUtil.getPersistence();
    		Criteria isExistsCriteria=new Criteria(Column.getColumn("APFSAMLResponseAttributeMapping", "APP_CONFIG_ID"),configId,QueryConstants.EQUAL);
    		if(persistence.get("APFSAMLResponseAttributeMapping", isExistsCriteria).isEmpty()) {
    			DataObject dataobject=persistence.constructDataObject();
    			for(int i=0;i<selAttributes.length();i++) {
    				JSONObject selAttrData = selAttributes.getJSONObject(i);
    				Row attrMappingRow=new Row("APFSAMLResponseAttributeMapping");
    				attrMappingRow.set("APP_CONFIG_ID",configId);
    				attrMappingRow.set("APP_ATTRIBUTE_NAME",selAttrData.optString("APP_ATTRIBUTE_NAME", null));
    				attrMappingRow.set("ATTRIBUTE_ID",selAttrData.optLong("ATTRIBUTE_ID"));
    				attrMappingRow.set("APP_ATTRIBUTE_TYPE",selAttrData.optLong("APP_ATTRIBUTE_TYPE", 1));
    				attrMappingRow.set("PRIORITY",selAttrData.optLong("PRIORITY", 1));
    				dataobject.addRow(attrMappingRow);
    			}
    			persistence.add(dataobject);
    		}
    	}
    	catch(Exception e) {
    		LOGGER.log(Level.SEVERE,"Exception while setting default source attribute details :: "+e.getMessage(), e);
    	}
    }

    public static void setReqSAMLResponseAttribute(Long configId, JSONObject reqResponseAttributes)
    {

    }

    /**
     * Builds the lookup used by getUserAttribDetails. It holds one map per attribute type, keyed
     * by the type value as a string, plus KEYS listing every app attribute name in row order.
     * Directory-attribute rows map the name to the attribute's ATTRIBUTE_NAME from the
     * integration, and naming-format rows map it to its ATTRIBUTE_ID. Null is returned when no
     * rows exist.
     */
    public static JSONObject getReqSAMLResponseAttributes(Long appConfigId) {
    	try
    	{
    		JSONObject udAttrObject = new JSONObject();
    		JSONObject namingFormatObject = new JSONObject();
    		JSONArray keys = new JSONArray();
    		APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
    		Criteria attrMappingCriteria = new Criteria(Column.getColumn("APFSAMLResponseAttributeMapping", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
    		DataObject attrMappingDO = CommonUtil.getPersistence().get("APFSAMLResponseAttributeMapping", attrMappingCriteria);
    		if(!attrMappingDO.containsTable("APFSAMLResponseAttributeMapping")) {
    			return null;
    		}
    		Iterator attrMappingItr = attrMappingDO.getRows("APFSAMLResponseAttributeMapping");
    		while(attrMappingItr.hasNext()){
    			Row attrMappingRow = (Row) attrMappingItr.next();
    			Long attribId = (Long) attrMappingRow.get("ATTRIBUTE_ID");
    			Long attributeType = (Long) attrMappingRow.get("APP_ATTRIBUTE_TYPE");
    			if(ApplicationConstants.APFAppResponseAttributeType.NAMING_FORMAT.getAppAttributeType().equals(attributeType))
    			{
    				namingFormatObject.put((String)attrMappingRow.get("APP_ATTRIBUTE_NAME"),attrMappingRow.get("ATTRIBUTE_ID"));
    				// A duplicate app attribute name replaces the earlier map entry but is listed
    				// twice in KEYS.
    				keys.put(attrMappingRow.get("APP_ATTRIBUTE_NAME"));
    			}
    			else {
    				JSONObject attributeProps = apfApplicationImpl.getAttributeProps(attribId);
    				udAttrObject.put((String)attrMappingRow.get("APP_ATTRIBUTE_NAME"), attributeProps.optString("ATTRIBUTE_NAME",null));
    				keys.put(attrMappingRow.get("APP_ATTRIBUTE_NAME"));
    			}
    		}
    		JSONObject reqAttribList = new JSONObject();
    		reqAttribList.put(ApplicationConstants.APFAppResponseAttributeType.UD_ATTRIBUTE.getAppAttributeType().toString(), udAttrObject);
    		reqAttribList.put(ApplicationConstants.APFAppResponseAttributeType.NAMING_FORMAT.getAppAttributeType().toString(), namingFormatObject);
    		reqAttribList.put("KEYS", keys);
    		return reqAttribList;
    	}
    	catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception while getting request SAML response attributes :: "+e.getMessage(), e);
    	}
    	return null;
    }

    /**
     * Lists the stored mapping rows for the config, with the name and type converted to strings;
     * an empty array is returned when there are none or on error.
     */
    public static JSONArray getSAMLResponseAttributes(Long appConfigId, Long appId)
    {
        JSONArray samlResponseAttributesList = new JSONArray();
        try {
    		Persistence persistence = CommonUtil.getPersistence();
    		APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            Criteria attrMappingCriteria = new Criteria(Column.getColumn("APFSAMLResponseAttributeMapping", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            DataObject attrMappingDO = persistence.get("APFSAMLResponseAttributeMapping", attrMappingCriteria);
            if(attrMappingDO.containsTable("APFSAMLResponseAttributeMapping")) {
            	Iterator attrMappingItr = attrMappingDO.getRows("APFSAMLResponseAttributeMapping");
            	while(attrMappingItr.hasNext()){
            		Row attrMappingRow = (Row) attrMappingItr.next();
            		JSONObject attribData = new JSONObject();
            		attribData.put("ATTRIBUTE_ID", attrMappingRow.get("ATTRIBUTE_ID"));
            		attribData.put("APP_ATTRIBUTE_NAME", attrMappingRow.get("APP_ATTRIBUTE_NAME").toString());
            		attribData.put("APP_ATTRIBUTE_TYPE", attrMappingRow.get("APP_ATTRIBUTE_TYPE").toString());
            		attribData.put("PRIORITY", attrMappingRow.get("PRIORITY"));
            		samlResponseAttributesList.put(attribData);
            	}
            }
        }
        catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Exception occurred while getting directory's SAML response attributes :: "+e.getMessage(), e);
        }
        return samlResponseAttributesList;
    }

    /**
     * Builds the initial attribute mapping for an application. An empty or null
     * DEFAULT_SAML_RESPONSE_ATTRIBUTE column falls back to the three built-in mappings; otherwise
     * the column's JSON array is used. Each entry gets the directory-attribute type and a priority
     * counting up from 1. An empty array is returned when the application has no APFSamlProps row.
     */
    public static JSONArray getDefaultSAMLResponseAttributeArray(Long appId)
    {
    	 JSONArray samlResponseAttributesList = new JSONArray();
    	 try {
    		 APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
    		 DataObject samlPropsDO = CommonUtil.getPersistence().get("APFSamlProps", new Criteria(Column.getColumn("APFSamlProps","APP_ID"), appId, QueryConstants.EQUAL));
    		 if(samlPropsDO.containsTable("APFSamlProps")) {
    			 Row samlPropRow = samlPropsDO.getFirstRow("APFSamlProps");
    			 if(samlPropRow.get("DEFAULT_SAML_RESPONSE_ATTRIBUTE") == null || samlPropRow.get("DEFAULT_SAML_RESPONSE_ATTRIBUTE").toString().equals("")) {
    				 JSONObject defaultSAMLResponseAttributes = getDefaultSAMLResponseAttributes();
    				 int priority = 1;
    				 // org.json does not keep insertion order, so the priorities given to the
    				 // three built-in names follow the key set's iteration order.
    				 for(String key : defaultSAMLResponseAttributes.keySet()) {
    					 JSONObject attribData = new JSONObject();
    					 attribData.put("APP_ATTRIBUTE_NAME", key);
    					 attribData.put("ATTRIBUTE_ID", (apfApplicationImpl.getAttributeID(apfApplicationImpl.getDirectoryId(), defaultSAMLResponseAttributes.getString(key))));
    					 attribData.put("APP_ATTRIBUTE_TYPE", ApplicationConstants.APFAppResponseAttributeType.UD_ATTRIBUTE.getAppAttributeType());
    					 attribData.put("PRIORITY", priority);
    					 samlResponseAttributesList.put(attribData);
    					 priority = priority + 1;
    				 }
    			 }
    			 else {
    				 JSONObject respList = new JSONObject (samlPropRow.get("DEFAULT_SAML_RESPONSE_ATTRIBUTE").toString());
    				 int priority = 1;
    				 // The column's JSON must hold this fixed array key; when it is missing,
    				 // getJSONArray throws and the list returned is empty.
    				 JSONArray attribList = respList.getJSONArray("ZOHO_DIRECTORY");
    				 for(int i=0;i<attribList.length();i++) {
    					 JSONObject appAttributeList = attribList.getJSONObject(i);
    					 JSONObject attribData = new JSONObject();
    					 attribData.put("ATTRIBUTE_NAME", appAttributeList.optString("ATTRIBUTE_NAME",null));
    					 attribData.put("APP_ATTRIBUTE_NAME", appAttributeList.optString("APP_ATTRIBUTE_NAME",null));
    					 attribData.put("ATTRIBUTE_ID", (apfApplicationImpl.getAttributeID(apfApplicationImpl.getDirectoryId(), appAttributeList.optString("ATTRIBUTE_NAME",null))));
    					 attribData.put("APP_ATTRIBUTE_TYPE", ApplicationConstants.APFAppResponseAttributeType.UD_ATTRIBUTE.getAppAttributeType());
    					 attribData.put("PRIORITY", priority);
    					 samlResponseAttributesList.put(attribData);
    					 priority = priority + 1;
    				 }
    			 }
    		 }
		}
        catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Exception occurred while getting directory's SAML response attributes :: "+e.getMessage(), e);
        }
        return samlResponseAttributesList;
    }

    /**
     * Built-in mapping from SAML attribute name to directory attribute name, used when an
     * application defines no default response attributes.
     */
    public static JSONObject getDefaultSAMLResponseAttributes() {
    	JSONObject defaultAttributeList = new JSONObject();
    	try {
    		defaultAttributeList.put("sn", "LAST_NAME");
    		defaultAttributeList.put("givenName", "FIRST_NAME");
    		defaultAttributeList.put("mail", "PRIMARY_EMAIL");
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception :: ", e);
    	}
    	return defaultAttributeList;
    }

    /**
     * Deletes every response-attribute mapping of the config, which lets setSAMLResponseAttribute
     * insert a fresh set afterwards.
     */
    public static void flushMappedSamlResponseAttribDetails(Long appConfigId)
    {
    	Criteria c = null;
    	try {
    		c = new Criteria(Column.getColumn("APFSAMLResponseAttributeMapping", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
    		CommonUtil.getPersistence().delete(c);
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception :: ", e);
    	}
    }
    /**
    * Gets the IdP SAML details of the application configured with the given config identifier.
    * @param configIdentifier
    * @return the IdP details, or null if no application is found
    */
    public static JSONObject getSAMLAppConfigProps(String configIdentifier)
    {
    	try
    	{
    		Criteria configIdentifierCrit = new Criteria(Column.getColumn("APFSamlConfigProps", "CONFIG_IDENTIFIER"), configIdentifier, QueryConstants.EQUAL);
    		// Joins the SAML config to its application config and then to the application, so the
    		// name passed to getSAMLConfigDetails belongs to the config matched by identifier.
    		SelectQuery appQuery = DBUtil.getJoinQuery("APFSamlConfigProps", "APFAppConfig", "APP_CONFIG_ID", "APP_CONFIG_ID", Join.INNER_JOIN, configIdentifierCrit);
    		appQuery.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
			appQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
			appQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
			appQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
			DataObject appDO = CommonUtil.getPersistence().get(appQuery);
			if(!appDO.containsTable("APFAppConfig")) {
				return null;
			}
			// getRow reads the first row of each table; the config id and application name then
			// drive the usual lookup and the IdP detail building.
			return getSAMLConfigDetails((Long) appDO.getRow("APFAppConfig").get("APP_CONFIG_ID"), (String) appDO.getRow("APFApplications").get("APP_NAME"));
    	}
    	catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "No application found for Config Identifier :: "+e.getMessage(), e);
    	}
        return null;
    }
}
