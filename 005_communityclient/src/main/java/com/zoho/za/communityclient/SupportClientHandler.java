/*
 * Forwards the signed-in user's support-ticket actions to the community server's "server.support"
 * API. Reads and ticket closing go through CommunityHandler.callServer, while creating a ticket
 * and replying to one send a multipart request that carries the attachments. Attachment downloads
 * open a raw connection whose body the servlet response copies. Every path except the download
 * reports failures as a status object.
 */
package com.zoho.za.communityclient;

import com.zoho.za.community.server.util.EncryptionUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The support tickets of the signed-in community user, kept by the community server.
 */
public class SupportClientHandler {

    private static Logger logger = Logger.getLogger(SupportClientHandler.class.getName());
    private static final String SUPPORT_API = "server.support";

    /** The platform choices for which the user names the installation's operating system himself. */
    public static final List<String> OTHER_INSTALLATION_OS = Arrays.asList("Others", "Other");

    public static JSONObject loadSupportData(String communityID) {
        return CommunityHandler.callServer(SUPPORT_API, "loadSupportData", new JSONObject().put("communityID", communityID));
    }

    public static JSONObject getUserTickets(JSONObject params) {
        return CommunityHandler.callServer(SUPPORT_API, "getUserTickets", params);
    }

    public static JSONObject getSupportTicketDetails(JSONObject params) {
        return CommunityHandler.callServer(SUPPORT_API, "getSupportTicketDetails", params);
    }

    public static JSONObject getSupportTicketThreads(JSONObject params) {
        return CommunityHandler.callServer(SUPPORT_API, "getSupportTicketThreads", params);
    }

    public static JSONObject closeSupportTicket(JSONObject params) {
        // The server method is "closeTicket", not the Java method's name.
        return CommunityHandler.callServer(SUPPORT_API, "closeTicket", params);
    }

    public static JSONObject replyToSupportTicket(JSONObject params) {
        return submitWithFiles("replyToTicket", params);
    }

    public static JSONObject createSupportTicket(JSONObject params) {
        return submitWithFiles("createTicket", params);
    }

    /** The ticket fields go sealed as the "params" part of a multipart request that carries the attachment. */
    private static JSONObject submitWithFiles(String method, JSONObject params) {
        try {
            // The attachments are taken out of params before it is sealed, so they travel as
            // separate multipart parts rather than inside the encrypted text. The caller's object
            // is changed: it loses "files" and gains "requestURL" and "method". A "files" value
            // that is not a JSONArray throws ClassCastException, which ends in the error status
            // below.
            JSONArray files = (JSONArray) params.remove("files");
            CommunityUtil.getCommunityLinksProperties();
            params.put("requestURL", CommunityUtil.getApiPath(SUPPORT_API));
            params.put("method", method);
            // The same "server.support" request path is sent whichever method is called; the
            // server tells the actions apart by "method".
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(),
                    EncryptionUtil.getEncryptedString(params.toString()), files == null ? new JSONArray() : files);
            // A reply that is not JSON throws here and is turned into the same error shape that
            // callServer returns.
            return new JSONObject(result);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while sending the ticket to the community server: " + method, e);
            return new JSONObject().put("STATUS", "error").put("STATUS_MESSAGE", "community.common.error_occurred.txt");
        }
    }

    /** A GET connection to the attachment that params (with "method") names; the server sends the file name as header "fileName". */
    public static HttpURLConnection getSupportTicketAttachment(JSONObject params) throws Exception {
        // No method is added here, so params must already name the server method; the connection
        // is returned unopened and the caller must disconnect it, as fillFileResponse does.
        return CSURLConnection.getURLConnection(CommunityHandler.getServerURL(SUPPORT_API, null, params));
    }

    /** Copies the attachment the connection delivers into the response. */
    public static void fillFileResponse(HttpServletResponse response, HttpURLConnection connection, String contentDisposition) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            // The content type and disposition are set before any bytes are written, because the
            // headers can no longer change once the response body is committed.
            response.setContentType(connection.getContentType());
            response.setHeader("Content-Disposition", contentDisposition);
            OutputStream out = response.getOutputStream();
            in.transferTo(out);
            out.flush();
        } finally {
            // The connection is disconnected even when copying fails midway.
            connection.disconnect();
        }
    }
}
