/*
 * Configures OAuth single sign-on for an application through a set of module hooks, storing
 * settings in the APFOAuthProps, APFOAuthConfigProps and APFOAuthConfigParams tables. preAdd turns
 * incoming values into stored bit values and seeds per-app default rows. validateFormDetails
 * checks lifetimes, redirect URIs and PKCE, and for private-key JWT clients fetches a JWKS and
 * writes the derived public key back into configParams. postAdd saves the config props and the
 * account-linking defaults. The read hooks copy stored props into caller-supplied JSON objects,
 * and clearAppConfigCache evicts the cache entry keyed by OAUTH_CONFIG_IDENTIFIER.
 */
package com.calvodex.wsmfw.apf.module.oauth.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.integration.client.APFIntegrationAPI;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.APFBaseModuleImpl;
import com.calvodex.wsmfw.apf.module.oauth.APFOAuthConstants;
import com.calvodex.wsmfw.apf.module.oauth.APFOAuthErrorCode;
import com.calvodex.wsmfw.apf.module.oauth.handler.APFOAuthHandler;
import com.calvodex.wsmfw.apf.module.oauth.util.APFOAuthUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.validator.routines.UrlValidator;
import org.apache.http.entity.ContentType;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state apart from the logger; each hook reads or writes through the persistence layer or
 * the handler, and several change the JSONObject passed in.
 */
public class APFOAuthModuleImpl extends APFBaseModuleImpl {
	private static final Logger LOGGER = Logger.getLogger(APFOAuthModuleImpl.class.getName());

	@Override
	public void preAdd(JSONObject configParams, boolean isUpdateConfig, boolean isCustomApp) throws Exception {
		APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
		// OAuth SSO is refused when the access URL is not HTTPS; this check runs outside the try,
		// before any lookup is made.
		if (integrationImpl.isHttpsEnabledInAccessUrl() == false) {
			throw new Exception("idm.configuration.application.sso.https_enabled");
		}
		try {
			Persistence persistence = CommonUtil.getPersistence();
			DataObject dataObject = null;
			// getLong throws when APP_ID is absent; the outer catch logs that and rethrows it.
			Long appId = configParams.getLong("APP_ID");
			if (!isCustomApp) {
				if (configParams.has("SCOPE")) {
					Long scopeBitValue = APFOAuthHandler.getOAuthScopeBitValue(configParams.get("SCOPE"));
					configParams.put("OAUTH_SCOPE", scopeBitValue);
				} else if (isUpdateConfig) {
					// On update without a new SCOPE, the stored scope is copied back into
					// OAUTH_SCOPE; if the row is missing, getRow returns nothing and the
					// dereference throws, which the outer catch logs and rethrows.
					dataObject = persistence.get("APFOAuthConfigProps",
						new Criteria(
								Column.getColumn("APFOAuthConfigProps", "APP_CONFIG_ID"),
								configParams.optLong("APP_CONFIG_ID",-1), QueryConstants.EQUAL));
					configParams.put("OAUTH_SCOPE", dataObject.getRow("APFOAuthConfigProps").get("SCOPE"));
				}
				// Reuses the DataObject already fetched in the update branch so the same row is
				// not queried twice; -1 is the lookup key when APP_CONFIG_ID is absent.
				dataObject = dataObject != null ? dataObject : persistence.get("APFOAuthConfigProps",
						new Criteria(
								Column.getColumn("APFOAuthConfigProps", "APP_CONFIG_ID"),
								configParams.optLong("APP_CONFIG_ID",-1), QueryConstants.EQUAL));
				// Defaults are filled on every add, but on update only when no config row exists
				// yet, so existing settings are not overwritten.
				if(!isUpdateConfig || !dataObject.containsTable("APFOAuthConfigProps")) {
					APFOAuthHandler.fillOAuthDefaultProps(appId, configParams);
				}
			} else {
				if(configParams.has("OAUTH_GRANT_TYPES")) {
					Long implicitConfigBitValue=APFOAuthHandler.getImplicitConfigBitValue(configParams.get("OAUTH_GRANT_TYPES"));
					configParams.put("IMPLICIT_CONFIG_BITS", implicitConfigBitValue);
				}
				if(configParams.has("CLIENT_AUTHENTICATION_METHOD")) {
					// The value may arrive as text or as a number; toString plus parseLong makes
					// it a Long so the bitmask test below can use getLong, and non-numeric text
					// throws NumberFormatException.
					configParams.put("CLIENT_AUTHENTICATION_METHOD", Long.parseLong(configParams.opt("CLIENT_AUTHENTICATION_METHOD").toString()));
				}
                Criteria critoauthAppProps = new Criteria(
                        Column.getColumn("APFOAuthProps", "APP_ID"), appId,
                        QueryConstants.EQUAL, false);
                DataObject oauthAppPropsDo = persistence.get("APFOAuthProps", critoauthAppProps);
				
				Row oauthAppPropsRow;
				// The stored row is reused only on update; otherwise a new row is built with
				// default account-linking and attribute mappings.
				if (isUpdateConfig && oauthAppPropsDo.containsTable("APFOAuthProps")) {
					oauthAppPropsRow = oauthAppPropsDo.getFirstRow("APFOAuthProps");
				}else {
					oauthAppPropsRow =new Row("APFOAuthProps");
					oauthAppPropsRow.set("APP_ID", appId);
					oauthAppPropsRow.set("ACCOUNT_LINKING_ATTRIBUTE_MAPPING", integrationImpl.getDefaultDirSrcAttributesforApp());
					oauthAppPropsRow.set("DEFAULT_APP_ATTRIB_MAPPING", APFOAuthHandler.getDefaultOAuthMappingAttribute());
				}

				if(configParams.has("IMPLICIT_CONFIG_BITS")) {
					oauthAppPropsRow.set("DEFAULT_IMPLICIT_CONFIG_BITS",
							configParams.get("IMPLICIT_CONFIG_BITS"));
				}

				if (configParams.has("CLIENT_AUTHENTICATION_METHOD")) {
					oauthAppPropsRow.set("DEFAULT_CLIENT_AUTHENTICATION_METHOD",
							configParams.get("CLIENT_AUTHENTICATION_METHOD"));
					Long tokenAuthMethodBitValue = configParams.getLong("CLIENT_AUTHENTICATION_METHOD");
					
					// A bit test, so the check fires whenever the PRIVATE_KEY_JWT bit is set, even
					// if other method bits are set too; such a client must supply JWKS_URL.
					if((tokenAuthMethodBitValue & APFOAuthConstants.TokenConfiguredClientAuthType.PRIVATE_KEY_JWT) == APFOAuthConstants.TokenConfiguredClientAuthType.PRIVATE_KEY_JWT) {
						if(!configParams.has("JWKS_URL")) {
							throw new Exception("appfw.iamapps.sso.oauth.error.no_jwks_url_found");
						}
					}
				}
				// The row is inserted only on a first add when the app has no APFOAuthProps row.
				if(!isUpdateConfig && !oauthAppPropsDo.containsTable("APFOAuthProps")) {
					oauthAppPropsDo.addRow(oauthAppPropsRow);
					persistence.add(oauthAppPropsDo);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in preAdd :: " + e.getMessage(), e);
			// Rethrown as is, so the caller gets the original message key and exception type.
			throw e;
		}
	}

	@Override
	public void validateFormDetails(JSONObject configParams) throws Exception {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			if(configParams.optBoolean("IS_CUSTOM_APP", false)) {
				if(configParams.has("ACCESS_TOKEN_LIFE_TIME")) {
					Long accessTokenLifeTime = configParams.getLong("ACCESS_TOKEN_LIFE_TIME");
					// Bounds are in seconds and inclusive: 59 is rejected, while 60 and 86400 (one
					// day) pass.
					if(accessTokenLifeTime < 60L || accessTokenLifeTime > 86400L) {
						throw new Exception(APFOAuthErrorCode.INVALID_ACCESSTOKEN_LIFETIME.getI18nMsg());
					}
				}
				if(configParams.optString("SELECTED_OAUTH_FLOW").equalsIgnoreCase("IDP") && !UrlValidator.getInstance().isValid(configParams.optString("IDP_INITIATE_URL"))) {
					throw new Exception(APFOAuthErrorCode.INVALID_IDP_INITIATE_URL.getI18nMsg());
				}
				// optLong gives 0 when the key is missing; PKCE must be on whenever the NONE bit
				// is set.
				if((Long.valueOf(configParams.optLong("CLIENT_AUTHENTICATION_METHOD")) & APFOAuthConstants.TokenConfiguredClientAuthType.NONE) == APFOAuthConstants.TokenConfiguredClientAuthType.NONE && !configParams.optBoolean("IS_PKCE_ENABLED", false)) {
					throw new Exception(APFOAuthErrorCode.PKCE_ENABLE_FOR_NONE_AUTH.getI18nMsg());
				}
			}else {
				// Non-custom apps need at least one scope bit; a missing key and 0 fail the same
				// way.
				if(!configParams.has("OAUTH_SCOPE") || configParams.getLong("OAUTH_SCOPE") == 0 ) {
					throw new Exception("appfw.iamapps.sso.oauth.error.no_scopes_found");
				}
			}
			// Each entry needs a non-blank URL valid under http or https, with local hosts
			// allowed; tempRedirecturls keys on the trimmed URL to find repeats.
			if (configParams.has("LOGIN_REDIRECT_URI")) {
				JSONArray loginRedirecturls = configParams.getJSONArray("LOGIN_REDIRECT_URI");
				JSONObject tempRedirecturls = new JSONObject();
				for (int i = 0; i < loginRedirecturls.length(); i++) {
					JSONObject urlObj = loginRedirecturls.getJSONObject(i);
					String[] schemes = { "http", "https" };
					UrlValidator urlValidator = new UrlValidator(schemes, UrlValidator.ALLOW_LOCAL_URLS);
					if (!urlObj.has("URL") || urlObj.getString("URL").trim().equals("")
							|| !urlValidator.isValid(urlObj.getString("URL"))) {
						throw new Exception(APFOAuthErrorCode.INVALID_CALLBACK_URL.getI18nMsg());
					}
					// Duplicates are compared after trimming, so two entries that differ only by
					// surrounding spaces count as the same and the second throws.
					if (tempRedirecturls.length() > 0
							&& tempRedirecturls.has(urlObj.getString("URL").trim())) {
						throw new Exception(APFOAuthErrorCode.DUPLICATE_REDIRECT_URL.getI18nMsg());
					}
					tempRedirecturls.put(urlObj.getString("URL").trim(), true);
				}
			}
			// Read for custom and non-custom apps alike, so a missing CLIENT_AUTHENTICATION_METHOD
			// fails validation through the outer catch.
			Long tokenAuthMethodBitValue = configParams.getLong("CLIENT_AUTHENTICATION_METHOD");
			if((tokenAuthMethodBitValue & APFOAuthConstants.TokenConfiguredClientAuthType.PRIVATE_KEY_JWT) == APFOAuthConstants.TokenConfiguredClientAuthType.PRIVATE_KEY_JWT) {
				if(configParams.has("JWKS_URL")) {
					JSONObject headerProperties = new JSONObject();
					headerProperties.put("Content-Type", ContentType.APPLICATION_JSON.toString());
					headerProperties.put("Accept", ContentType.WILDCARD.toString());
					String jwksString = "";
					try {
						// The literal "%developer_tool%" takes the key set from getJWKS instead of
						// making an HTTP GET.
						if(!configParams.getString("JWKS_URL").equalsIgnoreCase("%developer_tool%")) {
							jwksString = HttpUtil.processHttpRequest(configParams.getString("JWKS_URL"), "GET", headerProperties,null).getContent();
						}else {
							jwksString = getJWKS().toString();
						}
					} catch (Exception e) {
						// Any fetch failure becomes NOT_REACHABLE_JWKS_URI; unlike the checks
						// above, this message is resolved through the resource bundle rather than
						// passed as a key.
						throw new Exception(rb.getString(APFOAuthErrorCode.NOT_REACHABLE_JWKS_URI.getI18nMsg()));
					}
					// The body must parse as JSON and contain a "keys" member.
					if(!JSONUtil.isJSONValid(jwksString) || !(new JSONObject(jwksString).has("keys"))) {
						throw new Exception(rb.getString(APFOAuthErrorCode.INVALID_JWKS.getI18nMsg()));
					}
						JSONObject jwksObject = new JSONObject(jwksString);
						JSONArray keys = jwksObject.getJSONArray("keys");
						boolean isValidKeyFound = false;
						if (keys.length() > 0) {
							// The loop never breaks, so each RSA key overwrites the previous one
							// and the last wins: for keys [RSA kid a, EC, RSA kid b],
							// TOKEN_ENDPOINT_KID ends as b. Non-RSA keys are skipped.
							for (int i = 0; i < keys.length(); i++) {
								JSONObject key = (JSONObject) keys.get(i);
								if (key.getString("kty").equalsIgnoreCase("RSA")) {
									KeyFactory kf = KeyFactory.getInstance(key.getString("kty"));
									// n and e are base64url, and signum 1 makes them read as
									// unsigned big-endian integers, so a leading high bit does not
									// give a negative modulus.
									BigInteger modulus = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("n")));
									BigInteger exponent = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("e")));
									PublicKey publicKey = kf.generatePublic(new RSAPublicKeySpec(modulus, exponent));
									// Stores the X.509-encoded key in standard Base64, not the
									// base64url used by the JWKS; a key without "kid" throws at
									// the next line.
									String publicKeyString = Base64.getEncoder().encodeToString(publicKey.getEncoded());
									configParams.put("TOKEN_ENDPOINT_KEY",publicKeyString);
									configParams.put("TOKEN_ENDPOINT_KID", key.getString("kid"));
									isValidKeyFound = true;
								}
							}
						}
						// Also reached when "keys" is an empty array.
						if(!isValidKeyFound) {
							throw new Exception(rb.getString(APFOAuthErrorCode.NO_KEY_FOUND_JWKS.getI18nMsg()));
						}
				}

			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
			// Only the message survives; the original type and cause are dropped after logging.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Returns an empty object, so the developer-tool path fails the "keys" check unless a subclass
	 * overrides this public method.
	 */
	public JSONObject getJWKS(){
		return new JSONObject();
	}
	
	@Override
	public void postAdd(JSONObject configParams, boolean isUpdateConfig, Long configId) {
		try {
			APFOAuthHandler.addOrUpdateOauthConfigProps(configId, configParams, isUpdateConfig);
			APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
			integrationImpl.setDefaultAccountLinkingSettings(configId);
			super.postAdd(configParams, isUpdateConfig, configId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Error occurred in postAdd of the Application : " + e.getMessage(), e);
		}
	}

	@Override
	public void clearAppConfigCache(Long configId) {
		// The cache is keyed by OAUTH_CONFIG_IDENTIFIER; JSONObject.get throws when that key is
		// missing, and this method does not catch it.
		JSONObject oauthConfigProps = APFOAuthHandler.getOauthConfigProps(configId);
		String oauthConfigIdentifier = (String) oauthConfigProps.get("OAUTH_CONFIG_IDENTIFIER");
		if (CacheHandler.containsKey(oauthConfigIdentifier, false)) {
			CacheHandler.removeCache(oauthConfigIdentifier, false, false, false);
		}
	}

	@Override
	public void getModuleAppConfigProps(Long configId, String appName, JSONObject attributes, Boolean isModuleEnabled, Boolean isClientProps) {
		try {
			Persistence persistence = CommonUtil.getPersistence();
			Criteria oauthConfigPropsCriteria = new Criteria(Column.getColumn("APFOAuthConfigProps", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL);
			DataObject oauthConfigPropsDO = persistence.get("APFOAuthConfigProps",
					oauthConfigPropsCriteria);
			if (oauthConfigPropsDO.containsTable("APFOAuthConfigProps")) {
				JSONObject oauthProps = new JSONObject();
				APFOAuthHandler.getOauthConfigProps(oauthConfigPropsDO, oauthProps);
				List<String> oauthConfigUpdatePropsList = Arrays.asList(isClientProps
						? APFOAuthConstants.APP_CONFIG_CLIENT_PROPS
						: APFOAuthConstants.APP_CONFIG_PROPS);
				Iterator<String> oauthKeys = oauthProps.keys();
				while (oauthKeys.hasNext()) {
					String key = oauthKeys.next();
					if (oauthConfigUpdatePropsList.contains(key)) {
						attributes.put(key, oauthProps.get(key));
					}
				}
				JSONObject idpDetails = APFOAuthHandler.getOauthIdpDetails(oauthProps);
				Iterator<String> idpKeys = idpDetails.keys();
				while (idpKeys.hasNext()) {
					String key = idpKeys.next();
					attributes.put(key, idpDetails.get(key));
				}
				List<String> oauthConfigParams = Arrays.asList(APFOAuthConstants.OAUTH_CONFIG_PARAMS);
				DataObject oauthConfigDO = persistence.get("APFOAuthConfigParams",
						new Criteria(Column.getColumn("APFOAuthConfigParams", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL));
				if (oauthConfigDO.containsTable("APFOAuthConfigParams")) {
					Iterator<Row> paramsItr = oauthConfigDO.getRows("APFOAuthConfigParams");
					while (paramsItr.hasNext()) {
						Row paramsRow = paramsItr.next();
						String paramName = paramsRow.get("PARAM_NAME").toString();
						if (oauthConfigParams.contains(paramName)) {
							attributes.put(paramName, paramsRow.get("PARAM_VALUE"));
						}
					}
					// SCOPE stored as text is turned into an array: text that is valid JSON is
					// parsed as an array, and a plain value such as openid becomes ["openid"];
					// Long values are left as they are.
					if(attributes.has("SCOPE") && !(attributes.opt("SCOPE") instanceof Long)) {
						attributes.put("SCOPE", APFIntegrationAPI.isJSONValid(attributes.getString("SCOPE")) ? new JSONArray(attributes.getString("SCOPE")) : new JSONArray().put(attributes.getString("SCOPE")));
					}
				}
			}
			// Set even when no config row exists, but skipped if an exception occurs above.
			attributes.put("IS_OAUTH_SSO_ENABLED", isModuleEnabled);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Error occurred while getting OAuth module configuration :: " + e.getMessage(), e);
		}
	}

	@Override
	public void getIDPConfigDetails(JSONObject request, JSONObject idpDetails) {
		try {
			// A missing identifier falls back to the text "null", which is used as the lookup
			// value.
			String oauthConfigIdentidier = request.optString("OAUTH_CONFIG_IDENTIFIER", "null");
			DataObject dataObject=CommonUtil.getPersistence().get("APFOAuthConfigProps",
				new Criteria(
						Column.getColumn("APFOAuthConfigProps", "OAUTH_CONFIG_IDENTIFIER"),
						oauthConfigIdentidier, QueryConstants.EQUAL));
			// With no matching config row, generic IdP details are filled in; otherwise the app's
			// IdP details are merged in and the identifier is echoed back.
			if(!dataObject.containsTable("APFOAuthConfigProps")) {
				APFOAuthHandler.fillOAuthIDPDetails(idpDetails);

			}else{
				// A second lookup through the handler supplies APP_CONFIG_ID, which the
				// IdP-details call needs.
				JSONObject oauthConfigProps = APFOAuthHandler.getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", oauthConfigIdentidier);
				Long oauthConfigId = oauthConfigProps.getLong("APP_CONFIG_ID");
				JSONObject oauthIdpDetails = APFOAuthHandler.getOauthIdpDetails(oauthConfigId);
				JSONUtil.mergeJSON(oauthIdpDetails,idpDetails,false);
				idpDetails.put("OAUTH_CONFIG_IDENTIFIER", oauthConfigIdentidier);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
	}

	/**
	 * OAuth needs no advanced configuration step, so this hook does nothing.
	 */
	@Override
	public void handleAdvConfiguration(long appId, long appConfigId) {

	}

	@Override
	public String getDefaultAttribForModule(long appId, String defaultAttribColumn) {
		try {
			DataObject dO =
					DBUtil.getDataObject("APFOAuthProps", "APP_ID", appId);
			if(dO.isEmpty())
				return null;
			Row r = dO.getFirstRow("APFOAuthProps");
			if(r.get(defaultAttribColumn) == null)
				return null;
			return (String) r.get(defaultAttribColumn);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
			return null;
		}
	}

	@Override
	public void constructIdpLoginUrl(Long appConfigId, JSONObject appConfigProps, String mapperUsername) {
		try {
			JSONObject oauthConfigProps = APFOAuthHandler.getOauthConfigProps(appConfigId);
			// Only the IDP-initiated flow gets a login URL, built as the issuer for the identifier
			// plus "/idpinit"; a missing SELECTED_OAUTH_FLOW throws and is only logged.
			if (oauthConfigProps.getString("SELECTED_OAUTH_FLOW").equals("IDP")) {
				String oauthLoginurl = APFOAuthUtils
						.getIssuer(oauthConfigProps.getString("OAUTH_CONFIG_IDENTIFIER")) + "/"
						+ "idpinit";
				appConfigProps.put("SSO_OAUTH_URL", oauthLoginurl);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}

	}

	@Override
	public boolean isAppAllowedForUserAccess(Long appConfigId) {
		// The OAuth module puts no limit on user access, whatever the config ID.
		return true;
	}
}
