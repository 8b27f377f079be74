/*
 * Opens HTTP(S) connections and reads their responses as strings, mostly for requests to the
 * community server. The openers choose between a proxied or direct connection and set timeouts and
 * flags. The getConnectionResult overloads lead to three readers: a typed request, a multipart
 * upload, and a request that sends JSON both encrypted in the query and plain in the body. Each
 * reader adds the community headers when the URL starts with the community API base URL, and each
 * turns a ConnectException into a JSON error string while other failures propagate.
 * trustAllCertificates changes JVM-wide HttpsURLConnection defaults, so it affects HTTPS
 * connections opened afterwards that do not set their own.
 */
package com.zoho.za.communityclient.connection;

import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.zoho.za.community.server.util.EncryptionUtil;
import com.zoho.za.community.server.util.StringUtil;
import com.zoho.za.communityclient.util.CommunityUtil;
import com.zoho.za.communityclient.util.ProductClientUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSURLConnection {

    private static Logger logger = Logger.getLogger("CSSLogger");
    /**
     * Type codes for getURLConnection; only OVERRIDE also replaces the socket factory of an HTTPS
     * connection, and openURLConnection always passes DEFAULT.
     */
    public static final int DEFAULT=0, OVERRIDE=1;

    /**
     * Builds a new one-element array holding a CSTrustManager, in the form SSLContext.init
     * expects.
     */
    public static TrustManager[] getADSTrustManager() {
        TrustManager[] trustAllCerts = new TrustManager[]
                {
                        new CSTrustManager()
                };
        return trustAllCerts;
    }

    /**
     * Sets the socket factory of an SSLContext initialised with getADSTrustManager, and a
     * CSHostVerifier, as the process-wide HttpsURLConnection defaults; any exception is only
     * logged, so the earlier defaults stay in effect.
     */
    public static void trustAllCertificates() {
        SSLContext sc;
        try {
            sc = SSLContext.getInstance("SSL");
            sc.init(null, getADSTrustManager(), new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            HostnameVerifier hostVerifier = new CSHostVerifier();
            HttpsURLConnection.setDefaultHostnameVerifier(hostVerifier);

        } catch (Exception exp) {
            logger.log(Level.INFO, "Exception in trustAllCertificates " + exp.getMessage());
        }
        return;
    }

    /**
     * Opens a direct connection with no proxy lookup, a 60 second read timeout and the DEFAULT
     * type.
     */
    public static URLConnection openURLConnection(String url) throws Exception {

        URL connectionURL = new URL(url);
        return getURLConnection(connectionURL, DEFAULT);
    }

    /**
     * To open URL Connection with proxy configuration if available, else it will open normal URLConnection
     *
     * @param connectionURL
     * @return HttpURLConnection
     */
    public static HttpURLConnection openURLConnectionWithProxy(URL connectionURL) {

        HttpURLConnection urlConnection = null;
        try {
            JSONObject proxySettings = ProxyHandler.getProxySettings();

            // An empty settings object means no proxy is configured, so the connection goes out
            // directly.
            if (proxySettings.length() != 0) {/* For Proxy Connection */

                // SERVER_NAME and PORT must be present and held as strings; a missing key, a
                // non-string value or an unparseable port throws, and the catch below then opens a
                // direct connection instead.
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress((String) proxySettings.get("SERVER_NAME"), Integer.parseInt((String) proxySettings.get("PORT"))));
                urlConnection = (HttpURLConnection) connectionURL.openConnection(proxy);

                // Only USER_NAME is checked; if PASSWORD is absent, get throws and the request
                // falls back to a direct connection without proxy credentials.
                if (proxySettings.has("USER_NAME")) {
                    // Basic authentication expects Base64 encoded "user:password"
                    String encodedUserPwd = Base64.getEncoder().encodeToString(((String) proxySettings.get("USER_NAME") + ":" + (String) proxySettings.get("PASSWORD")).getBytes(StandardCharsets.UTF_8));
                    urlConnection.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
                }
            } else {/* For Non-Proxy Connection */
                urlConnection = (HttpURLConnection) connectionURL.openConnection();
            }

        } catch (Exception ex) {
            // Any failure while applying proxy settings falls back to a plain connection; if that
            // also throws, the method returns null.
            try {
                urlConnection = (HttpURLConnection) connectionURL.openConnection();
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception in Creating URL Connections " + ex.getMessage());
            }
        }
        return urlConnection;
    }

    /**
     * Proxy-aware connection used by all three readers: 10 second connect and 90 second read
     * timeouts, and Connection: close so each request uses a fresh connection. The request method
     * is left for the caller to set.
     */
    public static HttpURLConnection openCSURLConnection(String url) throws Exception {

        HttpURLConnection urlConnection = null;
        URL connectionURL = new URL(url);

        urlConnection = CSURLConnection.openURLConnectionWithProxy(connectionURL);

        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setReadTimeout(90000);
        urlConnection.setConnectTimeout(10000);
        urlConnection.setRequestProperty("Connection", "close");

        return urlConnection;
    }

    /**
     * Sets only the GET method, with none of the timeouts or flags that openCSURLConnection
     * applies.
     */
    public static HttpURLConnection openCSURLGetConnection(URL connectionURL) throws Exception {

        HttpURLConnection urlConnection = CSURLConnection.openURLConnectionWithProxy(connectionURL);
        urlConnection.setRequestMethod("GET");

        return urlConnection;
    }

    /**
     * Opens without any proxy, unlike openCSURLConnection, and applies a 60 second read timeout.
     */
    private static URLConnection getURLConnection(URL url, int type) throws Exception {

        URLConnection urlConnection = url.openConnection();

        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setReadTimeout(60000);
        urlConnection.setConnectTimeout(10000);
        urlConnection.setRequestProperty("Connection", "close");

        // The protocol check ignores case, and every HTTPS connection gets its own CSHostVerifier
        // whatever the type.
        if(url.getProtocol().equalsIgnoreCase("HTTPS")) {
            ((HttpsURLConnection)urlConnection).setHostnameVerifier(new CSHostVerifier());

            if(type == OVERRIDE) {
                ((HttpsURLConnection)urlConnection).setSSLSocketFactory(CSTrustStoreUtil.getADSSSLSocketFactory());
            }
        }

        return urlConnection;
    }

    public static String getConnectionResult(String url) throws Exception {
        return getConnectionResult(url, "GET", false);
    }

    public static String getConnectionResult(String url, String requestType) throws Exception {
        return getConnectionResult(url, requestType, false);
    }

    /**
     * addNewLine keeps line breaks in the response body, which getLicenseFileFromServer-style
     * callers need when the content is file text.
     */
    public static String getConnectionResult(String url, Boolean addNewLine) throws Exception {
        return getConnectionResult(url, "GET", addNewLine);
    }

    /**
     * Reads the whole response body into one string, for any request method, without writing a
     * request body.
     */
    public static String getConnectionResult(String url, String requestType, Boolean addNewLine) throws Exception {

        String result = "";
        BufferedReader reader = null;
        HttpURLConnection conn = null;

        try {
            conn = openCSURLConnection(url);
            setCommunityRequestHeader(conn);
            conn.setRequestMethod(requestType);
            // HttpURLConnection throws from getInputStream for 4xx and 5xx statuses, so those
            // never reach the code check; the check below rejects the remaining non-200 statuses
            // with a bare Exception.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));

            int code = conn.getResponseCode();

            if(code != HttpURLConnection.HTTP_OK ) {
                throw new Exception();
            }

            String line;
            while((line= reader.readLine()) != null) {
                // Lines are joined without separators unless addNewLine is set: a body of "a", "b"
                // becomes "ab", or "a\nb\n" with the flag.
                result += line;

                if(addNewLine) {
                    result += "\n";
                }
            }
        }
        catch(ConnectException ex) {
            // A refused or unreachable connection becomes a JSON error string rather than an
            // exception, so callers that parse the result as JSON still get an object with STATUS
            // error.
            result = "{\"STATUS\":\"error\",\"STATUS_MESSAGE\":\"Connection refused\"}";
        }
        catch(Exception ex) {
            // All other failures propagate to the caller; the finally block still closes the
            // reader.
            throw ex;
        }
        finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (Exception exp) {
                    logger.log(Level.INFO, "Exception in getConnectionResult: close reader");
                }
            }
        }

        return result;
    }

    /**
     * Multipart upload: the params string is one part, and an optional file comes from the first
     * element of filesObject, read from its FILE (a java.io.File) and FILE_NAME keys. An empty
     * array sends only the params part.
     */
    public static String getConnectionResult(String url,String params,JSONArray filesObject) throws Exception {

        String result = "";
        BufferedReader reader = null;

        // The boundary is the current time in hexadecimal, so it changes on every call.
        String boundary =  Long.toHexString(System.currentTimeMillis());
        String CRLF = "\r\n";
        String charset = StandardCharsets.UTF_8.name();

        try {
            JSONObject fileObject=filesObject.optJSONObject(0);
            File attachment = null;
            String filename = null;
            if(fileObject!=null) {
                attachment = (File) fileObject.opt("FILE");
                filename = fileObject.optString("FILE_NAME");
            }
            HttpURLConnection conn = openCSURLConnection(url);
            setCommunityRequestHeader(conn);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream output = conn.getOutputStream();
            // PrintWriter autoflush only reacts to println, printf and format, not append, so each
            // section is flushed explicitly.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, charset), true);
            writer.append("--" + boundary).append(CRLF);
            writer.append("Content-Disposition: form-data; name=\"params\"").append(CRLF);
            writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
            writer.append(CRLF).append(params).append(CRLF).flush();
            // The file part is written only when both a non-empty file name and a File object are
            // present.
            if (!StringUtil.isNullorEmpty(filename) && attachment!=null) {
                writer.append("--" + boundary).append(CRLF);
                writer.append("Content-Disposition: form-data; name=\"ticket-attachment\"; filename=\"" + filename + "\"").append(CRLF);
                writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(filename)).append(CRLF);
                // The header text must be flushed before Files.copy writes raw bytes to the same
                // stream, or the bytes would come before their part header.
                writer.append(CRLF).flush();
                Files.copy(attachment.toPath(), output);
                output.flush();
                writer.append(CRLF).flush();
            }
            // The closing boundary ends in an extra "--" and must be written before getInputStream
            // sends the request.
            writer.append("--" + boundary).append("--").append(CRLF).flush();
            reader= new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));

            int code = conn.getResponseCode();

            if(code != HttpURLConnection.HTTP_OK ) {
                throw new Exception();
            }

            String line;
            while((line= reader.readLine()) != null) {
                result += line;
            }
        }
        catch(ConnectException ex) {
            result = "{\"STATUS\":\"error\",\"STATUS_MESSAGE\":\"Connection refused\"}";
        }
        finally {
            if(reader != null) {
                reader.close();
            }
        }

        return result;
    }

    /**
     * Sends params twice: encrypted in the params query argument and as plain JSON in the request
     * body.
     */
    public static String getConnectionResult(String baseUrl, String method, JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        BufferedReader reader = null;
        try {
            String url = baseUrl + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
            HttpURLConnection connection = openCSURLConnection(url);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setRequestProperty("Accept", "application/json");
            setCommunityRequestHeader(connection);

            // Closing the output stream completes the body before the response code is requested.
            try(OutputStream os = connection.getOutputStream()) {
                byte[] input = params.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            int responseCode = connection.getResponseCode();

            InputStream conStream;
            // Unlike the other readers, a non-2xx status does not throw; the error stream body is
            // read and returned as the result.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT){
                conStream = connection.getInputStream();
            }
            else {
                conStream = connection.getErrorStream();
            }
            reader = new BufferedReader(new InputStreamReader(conStream));
            String output;

            while ((output = reader.readLine()) != null) {
                result.append(output);
            }
            logger.log(Level.INFO, "Response received for url :: "+baseUrl);
        }
        catch(ConnectException ex) {
            result = new StringBuilder("{\"STATUS\":\"error\",\"STATUS_MESSAGE\":\"Connection refused\"}");
        }
        catch(Exception ex) {
            throw ex;
        }
        finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (Exception exp) {
                    logger.log(Level.INFO, "Exception in getConnectionResult: close reader");
                }
            }
        }
        return result.toString();
    }

    public static String postConnectionResult(String url) throws Exception {
        return postConnectionResult(url,null);
    }

    /**
     * Used for POST requests; the same params object supplies both the query value and the body.
     */
    public static String postConnectionResult(String baseUrl, JSONObject params) throws Exception {
        return getConnectionResult(baseUrl, "POST", params);
    }

    /**
     * Check if the URL matches with the Community Cloud APIs. If yes, then add additional request header for Community validations.
     *
     * @param url - the identified URL
     * @return boolean
     */
    private static boolean isCommunityAPIURL(String url) {
        // A prefix match on the configured base URL, so a URL built as the base plus "?params=..."
        // counts as a community URL.
        return url.startsWith(CommunityUtil.getCommunityAPIUrl());
    }

    /**
     * Add additional request header for Community validations (version, build, product name)
     *
     * @param connection - connection object to add request headers
     */
    public static void setCommunityRequestHeader(HttpURLConnection connection) {
        // Request properties must be set before the connection is made, so every caller invokes
        // this before reading the response. The fixed version and build values and the product
        // name are sent only to the community API base URL, not to other hosts.
        if (isCommunityAPIURL(connection.getURL().toString())) {
            connection.setRequestProperty("community-version-number", "4.0.51");
            connection.setRequestProperty("community-build-number", "4051");
            connection.setRequestProperty("client-product-name", ProductClientUtil.getProductName());
        }
    }

    /**
     * Returns an unconnected GET connection carrying the community headers; the caller reads the
     * response and closes it.
     */
    public static HttpURLConnection getURLConnection(String url) throws Exception {
        HttpURLConnection conn = openCSURLConnection(url);
        setCommunityRequestHeader(conn);
        conn.setRequestMethod("GET");
        return conn;
    }
    
}
