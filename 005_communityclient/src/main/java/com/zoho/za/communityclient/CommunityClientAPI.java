/*
 * Serves a community and support web client by turning each HTTP request into a call on one of
 * this class's public handler methods, chosen by name from the "methodToCall" parameter in
 * unspecified. Most handlers follow the same path. They copy named request parameters into a
 * JSONObject and add a community ID read from the cookies. They pass that to a handler class such
 * as SupportClientHandler or ProductsClientHandler, run CommunityUtil.checkSession on the result,
 * and then write JSON or text to the response. Attachment and license downloads stream a file, and
 * the license download reports its outcome through a "download" cookie. The login endpoints check
 * demo mode and any existing session before they delegate.
 */
package com.zoho.za.communityclient;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FileUtil;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The only fields are the logger and the singleton reference, so each handler keeps its
 * per-request data in locals and no state carries over between requests through this class.
 */
public class CommunityClientAPI {

	private static final Logger LOGGER = Logger.getLogger(CommunityClientAPI.class.getName());

	/**
	 * Declared volatile so that double-checked locking in getInstance never hands another thread a
	 * reference to an instance whose construction it cannot yet see.
	 */
	private static volatile CommunityClientAPI instance = null;

	/**
	 * Private so that getInstance is the only way to get an instance.
	 */
	private CommunityClientAPI() {
	}

	/**
	 * The first null check skips the lock once the instance exists. The second check, inside the
	 * lock, makes sure that two threads which both passed the first check still create only one
	 * instance.
	 */
	public static CommunityClientAPI getInstance() {
		if (instance == null) {
			synchronized (CommunityClientAPI.class) {
				if (instance == null) {
					instance = new CommunityClientAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * getClass().getMethod matches only public methods with exactly the (HttpServletRequest,
	 * HttpServletResponse) signature, so any handler added here must be public and take those two
	 * arguments. A missing parameter (getMethod throws NullPointerException on a null name), an
	 * unknown name, or an exception thrown inside the handler (wrapped in
	 * InvocationTargetException) is logged at INFO and swallowed. In those cases nothing further
	 * is written by this method.
	 */
	public void unspecified(HttpServletRequest request, HttpServletResponse response) {
		try {
			String methodToCall = request.getParameter("methodToCall");
			Method method = getClass().getMethod(methodToCall, HttpServletRequest.class, HttpServletResponse.class);
			method.invoke(this, request, response);
		} catch (Exception exc) {
			LOGGER.log(Level.INFO, "Exception while invoking method ", exc);
		}
	}

	/**
	 * Builds the reply from whatever CommunityUtil.getFormSubmitUrlProperties returns and marks it
	 * with error 0. On any exception the whole object is replaced by {"error":1}, so partial data
	 * never reaches the client.
	 */
	public void getFormSubmitUrls(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseJson = null;
		try {
			// A failure here is caught below, so this handler always writes some JSON body.
			responseJson = new JSONObject(CommunityUtil.getFormSubmitUrlProperties());
			responseJson.put("error", 0);
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Exception while getting form submit links", ex);
			responseJson = new JSONObject().put("error", 1);
		}

		CommonUtil.setResponseJSON(response, responseJson.toString());
	}

	/**
	 * Unlike its neighbours this handler catches nothing, so a failure in CommunityHandler or
	 * SecurityUtil propagates up to unspecified, where it is logged and no body is written.
	 */
	public void getCommunityProperties(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseJson = CommunityHandler.getCommunityProperties();

		// The attribute is filled only when absent, so a value set earlier in the same request is
		// kept, and it is set before the two SecurityUtil calls below run.
		if (request.getAttribute("ZSEC_CONTEXT_PATH") == null) {
			request.setAttribute("ZSEC_CONTEXT_PATH", request.getServletContext().getRealPath(""));
		}

		// Adds the CSRF parameter and cookie names to the reply so the client can learn which
		// names to use for its CSRF token.
		responseJson.put("csrf_param_name", SecurityUtil.getCSRFParamName(request));
		responseJson.put("csrf_cookie_name", SecurityUtil.getCSRFCookieName(request));

		CommonUtil.setResponseJSON(response, responseJson.toString());
	}

	/**
	 * linksJson starts as an empty object so the catch block always has something to mark. If the
	 * constructor throws, the reply is just {"error":1}. If a later put throws, the already parsed
	 * links go out with error 1 instead of 0.
	 */
	public void getCommunityLink(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject linksJson = new JSONObject();

		try {
			linksJson = new JSONObject(CommunityUtil.getCommunityLinksProperties());
			// buildNo is a fixed string sent with every successful reply.
			linksJson.put("buildNo", "4051");
			linksJson.put("error", 0);

		} catch (Exception exc) {
			linksJson.put("error", 1);
			// Only exc.toString() is logged here, so the stack trace of this failure is not
			// recorded.
			LOGGER.log(Level.SEVERE, "  Exception while sending link : " + exc.toString());
		}
		CommonUtil.setResponseJSON(response, linksJson.toString());
	}

	/**
	 * Both inputs are read from the HTTP session, so they must have been stored there earlier
	 * under "communityResourceBundle" and "communityParams". getJSONObject throws if the result
	 * has no "Community" object, and that exception goes up to unspecified.
	 */
	public void supportLinks(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseJson = CommunityHome.getSupportLinks(
				(ResourceBundle) request.getSession().getAttribute("communityResourceBundle"),
				(JSONObject) request.getSession().getAttribute("communityParams"));
		JSONObject communityJSON = responseJson.getJSONObject("Community");

		// When the country is "jp", customName is forced to "enable". Otherwise it is rewritten
		// with its own value, and getString throws if that key is missing or not a string.
		communityJSON.put("customName",
				"jp".equals(CommunityUtil.getCountry()) ? "enable" : communityJSON.getString("customName"));

		CommonUtil.setResponseJSON(response, responseJson.toString());
	}

	public void getInitData(HttpServletRequest request, HttpServletResponse response) {
		// The whole request is handed to CommunityClientHandler, which picks what it needs from
		// it.
		CommonUtil.setResponseJSON(response, CommunityClientHandler.getInitData(request).toString());
	}

	/**
	 * The community ID comes only from cookies. request.getCookies() returns null when the browser
	 * sent none, and that null is passed through unchanged.
	 */
	public void getUserProducts(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseJson = CommunityClientHandler
				.getUserProducts(CommunityUtil.getCommunityID(request.getCookies()));
		// checkSession receives the response before the body is written, so anything it adds to
		// the headers can still be sent. This order is kept in every handler that calls it.
		CommunityUtil.checkSession(responseJson, response);
		// This overload takes the JSONObject itself rather than its string form, as do several
		// later handlers.
		CommonUtil.setResponseJSON(response, responseJson);
	}

	public void checkNet(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// getUserPrincipal returns null for a request with no authenticated user, and that null is
		// passed on as is.
		CommonUtil.setResponseJSON(response,
				CommunityClientHandler.checkNetworkConnection(request.getUserPrincipal()).toString());
	}

	public void checkUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// getSession() creates a new HTTP session when none exists, so this call always has a
		// session id to pass.
		CommonUtil.setResponseJSON(response, UserClientHandler.checkUser(request.getCookies(),
				request.getSession().getId(), response).toString());
	}

	/**
	 * The email comes from a request parameter, while the community ID comes from the cookies. The
	 * response is passed along as well.
	 */
	public void signOut(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String userEmail = request.getParameter("email");
		String communityID = CommunityUtil.getCommunityID(request.getCookies());
		CommonUtil.setResponseJSON(response,
				UserClientHandler.signOutFromCommunity(userEmail, communityID, response).toString());
	}

	public void loadSupportData(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// This handler sends only the community ID with no request parameters.
		JSONObject responseJson = SupportClientHandler
				.loadSupportData(CommunityUtil.getCommunityID(request.getCookies()));
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseJSON(response, responseJson.toString());
	}

	public void getUserTickets(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// getAsJSONParams copies only the listed parameter names. communityID is added afterwards
		// from cookies and is never taken from a request parameter.
		JSONObject params = CommunityUtil.getAsJSONParams(request, "offset", "status", "departmentID",
				"departmentDisplayName", "tab", "start", "limit");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		JSONObject responseJson = SupportClientHandler.getUserTickets(params);
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseJSON(response, responseJson.toString());
	}

	public void getSupportTicketDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// ticketId and departmentID identify which ticket's details are fetched.
		JSONObject params = CommunityUtil.getAsJSONParams(request, "offset", "ticketId", "departmentID");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		JSONObject responseJson = SupportClientHandler.getSupportTicketDetails(params);
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseJSON(response, responseJson.toString());
	}

	public void getSupportTicketThreads(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// threadId is added to the ticket fields so that a single thread can be selected.
		JSONObject params = CommunityUtil.getAsJSONParams(request, "offset", "ticketId", "departmentID", "threadId");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		JSONObject responseJson = SupportClientHandler.getSupportTicketThreads(params);
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseJSON(response, responseJson.toString());
	}

	public void closeTicket(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Closing a ticket sends a subject and CC list with the ticket ID, as replyToTicket does,
		// but attaches no files.
		JSONObject params = CommunityUtil.getAsJSONParams(request, "subject-txt", "departmentID", "ccMails", "ticketId");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		JSONObject responseJson = SupportClientHandler.closeSupportTicket(params);
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseJSON(response, responseJson.toString());
	}

	public void replyToTicket(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject params = CommunityUtil.getAsJSONParams(request, "subject-txt", "description-txt", "departmentID",
				"ccMails", "ticketId");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		// Attachments are read from the multipart field "ticket-attachment" through
		// SecurityRequestWrapper and sent as a JSONArray under "files".
		JSONArray files = FileUtil.getFilesFromRequest(SecurityRequestWrapper.getInstance(request),
				"ticket-attachment");
		params.put("files", files);
		JSONObject responseJson = SupportClientHandler.replyToSupportTicket(params);
		CommunityUtil.checkSession(responseJson, response);
		// This reply is written with setResponseText rather than setResponseJSON, as in
		// createTicket, renewLicense and addAlternateMailID.
		CommonUtil.setResponseText(response, responseJson.toString());
	}

	public void createTicket(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject params = CommunityUtil.getAsJSONParams(request, "LICENSE_ID", "SUPPORT_PRODUCT_NAME",
				"DATABASE_USED_DROPDOWN", "PLATFORM_DROPDOWN", "BUILD_NUMBER_USED", "ALTERNATE_MAIL_ID", "subject-txt",
				"description-txt", "departmentID", "PREFERRED_LANGUAGE", "REMOTE_SESSION_DROPDOWN");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));

		/**
		 * Browser related details
		 */
		JSONArray browserList = new JSONArray();
		// Each selected browser adds its own note field. For example, a browser value "Chrome"
		// copies the parameter "Chrome_NOTE_INP" into params.
		String[] browsersUsed = request.getParameterValues("BROWSER_LIST");
		if (browsersUsed != null) {
			for (String browserUsed : browsersUsed) {
				browserList.put(browserUsed);
				params.put(browserUsed + "_NOTE_INP", request.getParameter(browserUsed + "_NOTE_INP"));
			}
		}
		// BROWSER_LIST is always present, and it is an empty array when no browser was selected.
		params.put("BROWSER_LIST", browserList);

		String platformUsed = request.getParameter("PLATFORM_DROPDOWN");
		// INSTALLATION_OS is sent only for platforms listed in
		// SupportClientHandler.OTHER_INSTALLATION_OS, and it is left out for all others.
		if (SupportClientHandler.OTHER_INSTALLATION_OS.contains(platformUsed)) {
			params.put("INSTALLATION_OS", request.getParameter("INSTALLATION_OS"));
		}

		/**
		 * Component product build numbers
		 */
		String[] componentProducts = request.getParameterValues("COMPONENT_PRODUCTS_LIST");
		if (componentProducts != null && componentProducts.length > 0) {
			for (String componentProduct : componentProducts) {
				// Spaces in a component name become underscores to form the parameter name. For
				// example, "Foo Bar" reads "Foo_Bar_BUILD_NUMBER".
				String buildNumParam = componentProduct.replaceAll(" ", "_") + "_BUILD_NUMBER";
				params.put(buildNumParam, request.getParameter(buildNumParam));
			}
			// The list is added only when at least one component was sent, so an empty or absent
			// selection leaves the key out entirely.
			params.put("COMPONENT_PRODUCTS_LIST", componentProducts);
		}

		JSONArray files = FileUtil.getFilesFromRequest(SecurityRequestWrapper.getInstance(request),
				"ticket-attachment");
		params.put("files", files);

		JSONObject responseJson = SupportClientHandler.createSupportTicket(params);
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseText(response, responseJson.toString());

	}

	/**
	 * View, download and zip download differ only in the "method" value sent to
	 * SupportClientHandler and the Content-Disposition they build. All three log and swallow
	 * failures, so a failed fetch writes no error body.
	 */
	public void viewTicketAttachment(HttpServletRequest request, HttpServletResponse response) {
		JSONObject params = CommunityUtil.getAsJSONParams(request, "ticketId", "threadId", "attachmentId",
				"departmentID");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		params.put("method", "viewTicketAttachment");
		try {
			HttpURLConnection httpConnection = SupportClientHandler.getSupportTicketAttachment(params);
			// The file name comes from the "fileName" header of the remote response and is placed
			// between quotes in an inline disposition, so the browser may display the file instead
			// of saving it.
			String fileName = httpConnection.getHeaderField("fileName");
			String contentDisposition = "inline;filename=\"" + fileName + "\"";
			SupportClientHandler.fillFileResponse(response, httpConnection, contentDisposition);
		} catch (Exception exc) {
			LOGGER.log(Level.INFO, "Exception while processing the viewTicketAttachment :: ", exc);
		}
	}

	public void downloadTicketAttachment(HttpServletRequest request, HttpServletResponse response) {
		JSONObject params = CommunityUtil.getAsJSONParams(request, "ticketId", "threadId", "attachmentId",
				"departmentID");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		params.put("method", "downloadTicketAttachment");
		try {
			HttpURLConnection httpConnection = SupportClientHandler.getSupportTicketAttachment(params);
			String fileName = httpConnection.getHeaderField("fileName");
			// The "attachment" disposition asks the browser to save the file rather than show it.
			String contentDisposition = "attachment;filename=\"" + fileName + "\"";
			SupportClientHandler.fillFileResponse(response, httpConnection, contentDisposition);
		} catch (Exception exc) {
			LOGGER.log(Level.INFO, "Exception while processing the DownloadTicketAttachment :: ", exc);
		}
	}

	public void downloadTicketAttachmentsAsZip(HttpServletRequest request, HttpServletResponse response) {
		// attachmentIds, unlike the single attachmentId of the other two, names the set of files
		// to bundle.
		JSONObject params = CommunityUtil.getAsJSONParams(request, "ticketId", "threadId", "attachmentIds",
				"departmentID");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		params.put("method", "downloadTicketAttachmentsAsZip");
		try {
			HttpURLConnection httpConnection = SupportClientHandler.getSupportTicketAttachment(params);
			// The zip is named after the thread, so threadId "123" gives "123.zip". getString
			// throws if threadId was not sent, and the catch below logs it.
			String contentDisposition = "attachment;filename=\"" + params.getString("threadId") + ".zip\"";
			SupportClientHandler.fillFileResponse(response, httpConnection, contentDisposition);
		} catch (Exception exc) {
			LOGGER.log(Level.INFO, "Exception while processing the downloadTicketAttachmentsAsZip :: ", exc);
		}
	}

	public void fetchLicenseDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// isDownload is passed through along with the product and license identifier.
		JSONObject params = CommunityUtil.getAsJSONParams(request, "product", "license_identifier", "isDownload");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		JSONObject responseJson = ProductsClientHandler.fetchLicenseDetails(params);
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseJSON(response, responseJson.toString());
	}

	/**
	 * On failure the client gets {"status":"failed"} plus a "download=failed" cookie. checkSession
	 * runs on both the real result and this fallback.
	 */
	public void downloadLicense(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseJson = null;
		JSONObject params = CommunityUtil.getAsJSONParams(request, "pid", "product", "license_identifier");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		LOGGER.log(Level.FINE, "Inside downloadLicense response.isCommited : " + response.isCommitted());
		try {
			responseJson = ProductsClientHandler.downloadLicense(params);
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Inside outer catch response.isCommited : " + response.isCommitted());
			LOGGER.log(Level.SEVERE, "Inside outer catch since : " + ex.getMessage(), ex);
			LOGGER.log(Level.SEVERE,
					"   Exception in http client request in DownloadLicense:" + ex.toString()
							+ System.getProperty("line.separator"));
			responseJson = new JSONObject();
			responseJson.put("status", "failed");
			Cookie downloadStatus = new Cookie("download", "failed");
			// Path "/" makes the cookie visible to every page under the host, not only to this
			// endpoint's path.
			downloadStatus.setPath("/");
			response.addCookie(downloadStatus);
		}
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseJSON(response, responseJson.toString());
	}

	/**
	 * The remote result must hold a "content" and a "status" string. A missing key makes getString
	 * throw, which is handled the same way as status "failure". Success and failure are told apart
	 * by the "download" cookie. A failure writes no body.
	 */
	public void getLicenseFromServer(HttpServletRequest request, HttpServletResponse response) throws Exception {

		OutputStream out = null;
		JSONObject params = CommunityUtil.getAsJSONParams(request, "filename", "pid", "product", "license_identifier");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		LOGGER.log(Level.FINE, "Inside getLicense response.isCommited : " + response.isCommitted());
		try {
			LOGGER.log(Level.FINE, "DownloadLicense  After creating httppost in download");
			JSONObject result = ProductsClientHandler.getLicenseFileFromServer(params);
			// content is read before status is checked, so on failure it becomes the exception
			// message logged below.
			String content = result.getString("content");
			if (result.getString("status").equals("failure")) {
				throw new Exception(content);
			}
			LOGGER.log(Level.FINE, "DownloadLicense  after setting uri in download");

			// The cookie and headers are set before getOutputStream is written to, because once
			// the body starts the response may be committed and headers can no longer change.
			Cookie downloadStatus = new Cookie("download", "success");
			downloadStatus.setPath("/");
			response.addCookie(downloadStatus);

			response.setContentType("application/xml");
			// The download name is taken directly from the "filename" request parameter.
			response.setHeader("Content-Disposition", "attachment; filename=" + request.getParameter("filename"));
			out = response.getOutputStream();
			// getBytes() with no argument encodes with the platform default charset.
			out.write(content.getBytes());
			LOGGER.log(Level.FINE, "downloaded License");
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Inside outer catch response.isCommited : " + response.isCommitted());
			LOGGER.log(Level.SEVERE, "Inside outer catch since : " + ex.getMessage(), ex);
			LOGGER.log(Level.SEVERE,
					"   Exception in http client request in DownloadLicense:" + ex.toString()
							+ System.getProperty("line.separator"));
			Cookie downloadStatus = new Cookie("download", "failed");
			downloadStatus.setPath("/");
			response.addCookie(downloadStatus);
			// The return still runs the finally block. There out is null if the failure came
			// before getOutputStream, so the flush is skipped.
			return;
		} finally {
			if (out != null) {
				out.flush();
			}
			LOGGER.log(Level.FINE,
					"   After executing close of streams in getLicenseFromServer" + System.getProperty("line.separator"));
		}
	}

	public void renewLicense(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The renewal mail subject and message come from the request, while the license and
		// product identify what is being renewed.
		JSONObject params = CommunityUtil.getAsJSONParams(request, "LICENSE_IDENTIFIER", "PRODUCT_NAME",
				"RENEW_SUBJECT", "RENEW_MESSAGE");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		JSONObject responseJson = ProductsClientHandler.sendRenewLicenseMail(params);
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseText(response, responseJson.toString());
	}

	public void addAlternateMailID(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// RENEWAL_MAIL_ID is sent together with the support ID, license and product it applies to.
		JSONObject params = CommunityUtil.getAsJSONParams(request, "SUPPORT_ID", "LICENSE_IDENTIFIER", "PRODUCT_NAME",
				"RENEWAL_MAIL_ID");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		JSONObject responseJson = ProductsClientHandler.addAlternateMailID(params);
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseText(response, responseJson.toString());
	}

	public void getProductDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The license identifier is the only request parameter this lookup sends.
		JSONObject params = CommunityUtil.getAsJSONParams(request, "LICENSE_IDENTIFIER");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		JSONObject responseJson = ProductsClientHandler.getProductDetails(params);
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseJSON(response, responseJson.toString());
	}

	public void fetchUserLicensesStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Only the community ID is sent, because this lookup takes no request parameters.
		JSONObject params = new JSONObject();
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		JSONObject responseJson = ProductsClientHandler.fetchUserLicensesStatus(params);
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseJSON(response, responseJson);
	}

	public void fetchUserLicenses(HttpServletRequest request, HttpServletResponse response) {
		// status is passed through unchanged to filter the returned licenses.
		JSONObject params = CommunityUtil.getAsJSONParams(request, "status");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		JSONObject responseJson = ProductsClientHandler.fetchUserLicenses(params);
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseJSON(response, responseJson);
	}

	public void updateBuildNumber(HttpServletRequest request, HttpServletResponse response) {
		// Sends the new build number for the given license.
		JSONObject params = CommunityUtil.getAsJSONParams(request, "LICENSE_IDENTIFIER", "BUILD_NUMBER");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		JSONObject responseJson = ProductsClientHandler.updateBuildNumber(params);
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseJSON(response, responseJson);
	}

	public void getLicenseStatusTags(HttpServletRequest request, HttpServletResponse response) {
		// Status tags are fetched for a single license.
		JSONObject params = CommunityUtil.getAsJSONParams(request, "LICENSE_IDENTIFIER");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		JSONObject responseJson = ProductsClientHandler.getLicenseStatusTags(params);
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseJSON(response, responseJson);
	}

	public void localDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		CommonUtil.setResponseJSON(response,
				ProductsClientHandler.getLocalProductDetails(request.getParameter("present")).toString());
	}

	public void homeCustomization(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Home customization takes no request input and no community ID.
		CommonUtil.setResponseJSON(response, CommunityHome.getHomeCustomizationData().toString());
	}

	public void forumData(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Forum data needs only "type", with no community ID or session check.
		JSONObject params = CommunityUtil.getAsJSONParams(request, "type");
		CommonUtil.setResponseJSON(response, CommunityHome.getForumData(params).toString());
	}

	public void getProductInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Product info takes no request input at all.
		CommonUtil.setResponseJSON(response, CommunityHome.getProductInfo().toString());
	}

	public void getEventKey(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// toLowerCase throws NullPointerException when "key" is missing, and unspecified then logs
		// it with no reply written. The same holds in promotionData.
		CommonUtil.setResponseText(response,
				CommunityUtil.getIntegratedProductsKey(request.getParameter("key").toLowerCase()));
	}

	public void promotionData(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The lower-cased key selects the promotion data to return.
		CommonUtil.setResponseJSON(response,
				EventsClientHandler.getPromotionData(request.getParameter("key").toLowerCase()).toString());
	}

	public void getCommunityFields(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The community fields take no request input.
		CommonUtil.setResponseJSON(response, CommunityClientHandler.getCommunityFields().toString());
	}

	public void getKnowledgeBaseData(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Like loadSupportData, this sends only the cookie community ID.
		JSONObject responseJson = ProductsClientHandler
				.getKnowledgeBaseData(CommunityUtil.getCommunityID(request.getCookies()));
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseJSON(response, responseJson.toString());
	}

	public void complianceCustomization(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Compliance customization takes no request input.
		CommonUtil.setResponseJSON(response, CommunityHome.getComplianceCustomizationData().toString());
	}

	/**
	 * The request body is parsed before any check runs. Demo mode is tested first and then an
	 * existing session, and either one stops the login with "no":1. Demo mode puts a message key
	 * under "error", while an existing session puts "SESSION_EXIST" under "errorTitle".
	 */
	public void initializeLoginTxn(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseJson = new JSONObject();
		JSONObject params = CommunityUtil.getRequestBodyAsJson(request);
		if (CommonUtil.isDemo()) {
			responseJson.put("no", 1).put("error", "community.common.error.demo_mode");
		} else if (CommunityUtil.isUserSessionExist(request)) {
			responseJson.put("no", 1).put("errorTitle", "SESSION_EXIST");
		} else {
			responseJson = UserClientHandler.initializeLoginTxn(params);
		}
		CommonUtil.setResponseJSON(response, responseJson.toString());
	}

	public void invalidateLoginTxn(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// This handler has no demo or session check, so it can run for a request that already has
		// a session.
		JSONObject params = CommunityUtil.getRequestBodyAsJson(request);
		JSONObject responseJson = UserClientHandler.invalidateLoginTxn(params);
		CommonUtil.setResponseJSON(response, responseJson.toString());
	}

	public void sendLoginOTP(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseJson = new JSONObject();
		JSONObject params = CommunityUtil.getRequestBodyAsJson(request);
		// Only an existing session blocks this call, because demo mode is not checked here.
		if (CommunityUtil.isUserSessionExist(request)) {
			responseJson.put("no", 1).put("errorTitle", "SESSION_EXIST");
		} else {
			responseJson = UserClientHandler.sendLoginOTP(params);
		}
		CommonUtil.setResponseJSON(response, responseJson.toString());
	}

	public void verifyLoginOTP(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseJson = new JSONObject();
		JSONObject params = CommunityUtil.getRequestBodyAsJson(request);
		if (CommunityUtil.isUserSessionExist(request)) {
			responseJson.put("no", 1).put("errorTitle", "SESSION_EXIST");
		} else {
			// The request and response are passed along, unlike the other login calls, so
			// UserClientHandler can act on them directly when verification succeeds.
			responseJson = UserClientHandler.verifyLoginOTP(request, response, params);
		}
		CommonUtil.setResponseJSON(response, responseJson.toString());
	}

	public void getBannerNotificationStatus(HttpServletRequest request, HttpServletResponse response) {
		JSONObject params = new JSONObject();
		// Only the community ID is sent for the banner status.
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		JSONObject responseJson = NotificationClientHandler.getBannerNotificationStatus(params);
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseJSON(response, responseJson);
	}

	public void setNotificationReminder(HttpServletRequest request, HttpServletResponse response) {
		// "days" is sent with the community ID to set the reminder.
		JSONObject params = CommunityUtil.getAsJSONParams(request, "days");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		JSONObject responseJson = NotificationClientHandler.setNotificationReminder(params);
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseJSON(response, responseJson);
	}

}
