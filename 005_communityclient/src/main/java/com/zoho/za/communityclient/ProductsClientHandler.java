package com.zoho.za.communityclient;

import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.za.community.server.util.EncryptionUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;
import com.zoho.za.communityclient.util.ProductClientUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsClientHandler {
	
	
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ProductsClientHandler.class.getName());
	
	/**
	 * Fetches the license details from the community server
	 *
	 * @param params request parameters
	 *
	 * @return
	 * 		response of the community server
	 * 		(or) on failure
	 * {
	 *      "error": "community.products.license.error.no_license_available"
	 * }
	 */
	public static JSONObject fetchLicenseDetails(JSONObject params) {
		// Starts empty so that the catch block can add the error key to it. It is replaced only
		// after the response parses, so a failed parse never leaves partial data.
		JSONObject responseJson = new JSONObject();
		try {
			// This writes into the caller's object, so the caller's params keeps requestURL after
			// the call returns.
			params.put("requestURL", CommunityUtil.getApiPath("server.license_details"));
			// requestURL must be put before toString(), because the whole object is encrypted into
			// the single "params" query value.
			String url = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
			String result = CSURLConnection.getConnectionResult(url);
			responseJson = new JSONObject(result);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in getting fetchLicenseDetails:" + e.toString());
			responseJson.put("error", "community.products.license.error.no_license_available");
		}
		return responseJson;
	}
	
	/**
	 * Requests the license download from the community server
	 *
	 * @param params
	 * @return response of the community server
	 * @throws Exception
	 */
	public static JSONObject downloadLicense(JSONObject params) throws Exception {
		// No catch here. Connection and JSON parse failures reach the caller, unlike the sibling
		// methods, which return an error object.
		JSONObject responseJson=null;
			logger.log(Level.FINE, "DownloadLicense  After creating httppost in download");
			params.put("requestURL", CommunityUtil.getApiPath("server.download_license"));
			// Sent as the string "true", not as a JSON boolean.
			params.put("fromClient", String.valueOf(true));
			String url = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
			String result = CSURLConnection.getConnectionResult(url);
			logger.log(Level.FINE, "DownloadLicense  after setting uri in download");
			responseJson = new JSONObject(result);
			logger.log(Level.FINE, "downloadLicense In obj : " + responseJson);
		return responseJson;
	}

	/**
	 * Downloads the license file content from the community server
	 *
	 * @param params
	 * @return
	 * 		{
	 * 			"status":"success" / "failure",
	 * 			"content":"<content received from the server>"
	 * 		}
	 */
	public static JSONObject getLicenseFileFromServer(JSONObject params) throws Exception {
		params.put("requestURL", CommunityUtil.getApiPath("server.download_license_from_product"));
		String url = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
		// true adds a newline after every line read, so the file content keeps its line structure.
		String content=CSURLConnection.getConnectionResult(url,true);
		JSONObject response=new JSONObject();
		// Failure means either the trimmed content is one <error>...</error> element or it
		// contains "STATUS":"error". The second case also catches the connection-refused JSON that
		// CSURLConnection returns on ConnectException.
		response.put("status",content.trim().matches("<error>.*</error>") || content.trim().contains("\"STATUS\":\"error\"") ? "failure" : "success");
		response.put("content",content);
		return response;
	}

	/**
	 * Sends the renew license request to the community server
	 *
	 * @param params
	 * @return
	 * 		response of the community server, or {"error":"failed"} on failure
	 */
	public static JSONObject sendRenewLicenseMail(JSONObject params) {
		JSONObject responseJson = null;
		try {
			params.put("requestURL", CommunityUtil.getApiPath("server.product_details"));
			params.put("method", "renewLicense");

			// This overload encrypts params into the query string and also sends the same JSON as
			// the request body.
			String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(),"POST",params);
			logger.log(Level.INFO, "Result from Community Cloud : " + result);
			// A non-JSON reply throws here and ends as {"error":"failed"}.
			responseJson = new JSONObject(result);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while renewing license : ", e);
			responseJson = new JSONObject().put("error", "failed");
		}
		return responseJson;
	}

	/**
	 * Adds alternate email IDs in the community server.
	 * @param params
	 * @return
	 * 		response of the community server, or {"error":"failed"} on failure
	 */
	public static JSONObject addAlternateMailID(JSONObject params){
		JSONObject responseJson = null;
		try{
			params.put("requestURL", CommunityUtil.getApiPath("server.product_details"));
			params.put("method", "addAlternateMailID");
			String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), "POST", params);
			responseJson = new JSONObject(result);
		}catch (Exception e) {
			logger.log(Level.INFO, "Exception while adding alternate email ids : " ,e);
			responseJson = new JSONObject().put("error", "failed");
		}
		return responseJson;
	}

	/**
	 * Gets the details of a product from the community server.
	 * @param params
	 * @return
	 * 	- In case of success, the product details from the community server
	 * 	- In case of failure, {"error":"failed"}
	 */
	public static JSONObject getProductDetails(JSONObject params){
		JSONObject responseJson = null;
		try{
			params.put("requestURL", CommunityUtil.getApiPath("server.product_details"));
			params.put("method", "getProductDetails");
			String url = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
			String result = CSURLConnection.getConnectionResult(url);
			responseJson = new JSONObject(result);
		}catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting individual product details : " ,e);
			responseJson = new JSONObject().put("error", "failed");
		}
		return responseJson;
	}

	/**
	 * Returns the product name, purchased build number, license expiry date
	 * @param clientCheck when "no", the latest build is also fetched from the community server
	 * @return
	 * {
	 *     Product_name,
	 *     Purchase_build,
	 *     Expiry_date,
	 *     License_details,
	 *     Latest_build (only when found in the "latest" list of the community server)
	 * }
	 */
	public static JSONObject getLocalProductDetails(String clientCheck) {
		JSONObject responseJson = new JSONObject();
		JSONObject product = new JSONObject();
		try {
			logger.log(Level.INFO, " LocalDetails  inside try");
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			String productName = ProductClientUtil.getProductName();
			if (productName.contains("CalvoDex")){
				productName = productName.substring("CalvoDex ".length());
			}
			// MMM parsing uses the default locale's month names. Text that does not parse falls to
			// the catch and leaves the expiry empty.
			SimpleDateFormat simpleDateFormatPresent = new SimpleDateFormat("MMM dd,yyyy");
			// Example: "Mar 07," followed by a four-digit year becomes that year, then "-03-07".
			SimpleDateFormat simpleDateFormatToStore = new SimpleDateFormat("yyyy-MM-dd");
			String Expiry_dt;
			try {
				// The "never" value becomes a message key, not a date. A missing EXPIRY_DATE key
				// throws and also yields "".
				if (licenseDetails.getString("EXPIRY_DATE").equalsIgnoreCase("never")){
					Expiry_dt = "community.common.never.txt";
				}
				else{
					Date dateCheck = simpleDateFormatPresent.parse(licenseDetails.getString("EXPIRY_DATE"));
					Expiry_dt = simpleDateFormatToStore.format(dateCheck);
				}
			}catch (Exception e){
				// The expiry failure is kept local so that the name, build and country fields
				// below are still filled.
				Expiry_dt = "";
				logger.log(Level.WARNING, "LocalDetails Exception while getting expiry date from licenseDetails : "+e);
			}
			responseJson.put("Expiry_date", Expiry_dt);
			responseJson.put("Product_name", productName);
			responseJson.put("Purchase_build", CommonUtil.getBuildNumber());
			// "yes" only when the country is jp, ignoring case. Every other value, including an
			// unknown one, gives "no".
			responseJson.put("License_details", "jp".equalsIgnoreCase(CommunityUtil.getCountry())?"yes":"no");

			// A null clientCheck, or any value other than "no", skips the server lookup and
			// returns only the local fields.
			if (clientCheck != null && clientCheck.equalsIgnoreCase("no")) {
				try {
					JSONObject params = new JSONObject();
					params.put("requestURL", CommunityUtil.getApiPath("server.local_product_details"));
					String url = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
					String result = CSURLConnection.getConnectionResult(url);
					product = new JSONObject(result);
				} catch (Exception ee) {
					logger.log(Level.SEVERE, " LocalDetails Exception in try of httppost :" + ee.toString());
				}
				JSONArray latestProductDetailsArray = product.getJSONArray("latest");
				for (int i = 0; i < latestProductDetailsArray.length(); i++) {
					String productNameLower = productName.toLowerCase();
					String JSONProductNameLower = latestProductDetailsArray.getJSONObject(i).getString("Product_name").toLowerCase();
					// Case-insensitive containment, so a local name that is part of a longer
					// server name still matches.
					if(JSONProductNameLower.contains(productNameLower)){
						responseJson.put("Latest_build", latestProductDetailsArray.getJSONObject(i).getString("Latest_build"));
						// The first matching entry wins, and later entries in "latest" are
						// ignored.
						return responseJson;
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, " LocalDetails Exception:" + e.toString());
		}
		return responseJson;
	}

	/**
	 * Getting KB Data in client using the communityID
	 * @param communityID
	 * @return
	 *  knowledge base data from the community server, or an empty object on failure
	 */
	public static JSONObject getKnowledgeBaseData(String communityID) {
		// Returned empty when the request or parse fails, because it is reassigned only on
		// success.
		JSONObject responseJson = new JSONObject();
		try{
			JSONObject params = new JSONObject();

			params.put("requestURL", CommunityUtil.getApiPath("server.knowledgebase_data"));
			params.put("communityID", communityID);
			String url = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
			String result = CSURLConnection.getConnectionResult(url);
			responseJson = new JSONObject(result);
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting knowledge base details from community server :", e);
		}
		return responseJson;
	}

	/**
	 * Method invoked to fetch the user licenses status from server
	 * @param params
	 *
	 * @return
	 * 	-  response of the community server, or {"user": []} on failure
	 */
	public static JSONObject fetchUserLicensesStatus(JSONObject params){
		JSONObject responseJson;
		try{
			// A fixed path is used here instead of a getApiPath key.
			params.put("requestURL", "/api/user/licenses-status");

			String url = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
			String result = CSURLConnection.getConnectionResult(url);
			responseJson = new JSONObject(result);
		}catch (Exception ex){
			logger.log(Level.SEVERE, " Exception while fetching the user licenses status from server :: ",ex);
			responseJson = new JSONObject();
			JSONArray arr = new JSONArray();
			// Callers can read "user" as an array even after a failure.
			responseJson.put("user", arr);
		}
		return responseJson;
	}

	/**
	 * Method invoked to fetch the user licenses based on filter
	 * @param params
	 *
	 * @return
	 * 		response of the community server
	 * 		(or) on failure
	 * 		{
	 * 			STATUS: false,
	 * 			STATUS_MESSAGE: 'community.common.error_occurred.txt'
	 * 		}
	 */
	public static JSONObject fetchUserLicenses(JSONObject params){
		JSONObject responseJson;
		try{
			params.put("requestURL", "/api/user/licenses");

			String url = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
			String result = CSURLConnection.getConnectionResult(url);
			responseJson = new JSONObject(result);
		}catch (Exception ex){
			logger.log(Level.SEVERE, " Exception while fetching the user licenses based on filter :: ",ex);
			responseJson = new JSONObject().put("STATUS", false).put("STATUS_MESSAGE", "community.common.error_occurred.txt");
		}
		return responseJson;
	}

	/**
	 * Method to update the build number for the specified license in the community cloud.
	 * @param params
	 * @return
	 * 	response of the community server
	 * 	(or) on failure
	 * 	{
	 * 		STATUS: false,
	 * 		STATUS_MESSAGE: 'community.products.build_number.update.failure'
	 * 	}
	 */
	public static JSONObject updateBuildNumber(JSONObject params){
		JSONObject responseJson = null;
		try{
			params.put("requestURL", CommunityUtil.getApiPath("server.product_details"));
			params.put("method", "updateBuildNumber");

			String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(),"POST",params);
			responseJson = new JSONObject(result);
		}catch (Exception ex){
			// params must carry LICENSE_IDENTIFIER. Otherwise getString throws inside this catch
			// block, and that exception replaces the failure object.
			logger.log(Level.INFO, "Exception while updating the build number for {0} :: {1}", new Object[]{params.getString("LICENSE_IDENTIFIER"), ex});
			responseJson = new JSONObject().put("STATUS", false).put("STATUS_MESSAGE", "community.products.build_number.update.failure");
		}
		return responseJson;
	}

	/**
	 * Method to fetch the status tags of the license from the community server.
	 * @param params
	 *
	 * @return
	 * 	response of the community server, or {STATUS: false} on failure
	 */
	public static JSONObject getLicenseStatusTags(JSONObject params){
		JSONObject responseJson = null;
		try{
			params.put("requestURL", CommunityUtil.getApiPath("server.product_details"));
			params.put("method", "getLicenseStatusTags");

			String url = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
			String result = CSURLConnection.getConnectionResult(url);
			responseJson = new JSONObject(result);
		}catch (Exception ex){
			// Same precondition as updateBuildNumber. A missing LICENSE_IDENTIFIER makes this
			// catch block throw.
			logger.log(Level.INFO, "Exception while fetching the license status tags for {0} :: {1}", new Object[]{params.getString("LICENSE_IDENTIFIER"), ex});
			responseJson = new JSONObject().put("STATUS", false);
		}
		return responseJson;
	}
}
