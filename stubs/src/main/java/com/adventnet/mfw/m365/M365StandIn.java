// Stand-in for the Microsoft 365 endpoints that the product calls (Azure AD sign-in, Microsoft Graph and the older
// Azure AD Graph forms, and any other service under the same base), which can't be reached here. One small HTTP server on
// the JDK's com.sun.net.httpserver; the host stand-in (com.adventnet.mfw.Starter) starts it on the port of o365.ms.url
// when o365.ms.standin is true. URLs are those of msrestapi.Environment: <base>/<cloud>/<service>/<path>, e.g.
//   POST /AzureCloud/login/{tenant}/oauth2/token   grants password, client_credentials (secret or client assertion);
//        a wrong tenant, user, password, application or secret gets {"error", "error_description": "AADSTSnnnn: ..."}
//   /AzureCloud/graph/v1.0|beta/<path>  (a leading tenant segment or "myorganization" is dropped; ?api-version=1.6 answers
//        in the Azure AD Graph form: objectId, odata.type, odata.nextLink); any other service: <service>/<path> with its
//        tenant segment dropped (e.g. "outlook/adminapi/beta/Mailbox").
// Every call but the token call needs "Authorization: Bearer <token from the token call>", else 401
// InvalidAuthenticationToken. Tokens are JWTs (tid, oid, upn, wids = role template ids of the user's directory roles,
// roles = the application's requiredResourceAccess ids of type Role) signed with a key of this process.
//
// DATA: one JSON file, <o365.data.dir>/m365/tenants.json, created on first use from m365/sample-tenants.json (in stubs,
// its date-times moved on by the time since its "sampleTakenAt");
// every write is saved to it. Layout: {"tenants": [ {"id": "<tenant guid>", "cloud": "AzureCloud", "resources": {
//     "<resource path>": [ {"id": "...", ...}, ... ]   a collection (path without the version, e.g. "users", "groups",
//                                                       "domains", "admin/serviceAnnouncement/healthOverviews")
//     "<resource path>": {...}                          a single object
//     "<resource path>": "text"                         served as text/csv (report downloads); "reports/getX(period='D7')"
//                                                       is looked up as written, then without its "(...)"
// } } ]}
// To serve a new path, add data: a collection under its path. Then GET <path> lists it ($filter, $select, $orderby,
// $search, $top with @odata.nextLink, $count=true, <path>/$count, <path>/delta; "auditLogs/..." newest first unless
// $orderby is given), GET/PATCH/DELETE <path>/{id} (id,
// userPrincipalName or appId), POST <path> adds (id made when missing); an array or object property of an item is
// served as <path>/{id}/<property>. Conventions: a user's password is "passwordProfile": {"password": ...}; the tenant is
// found by its id or any verified domain; links are id arrays "members" / "owners" on groups, directoryRoles (and any
// other container), which give {id}/members, {id}/owners, {id}/memberOf, {id}/transitiveMemberOf, users/{id}/joinedTeams
// (groups whose resourceProvisioningOptions hold "Team"), members/$ref, members/{id}/$ref and "members@odata.bind" (a
// member may be named by its id or user name, or by a URL ending in either).
// "accountEnabled": false refuses the sign-in; "passwordProfile", "members" and "owners" are never shown. Special
// handlers: users/{id}/assignLicense (subscribedSkus consumedUnits), $batch, me, directoryRoles POST (from
// directoryRoleTemplates), servicePrincipals POST (from applications), applications POST (empty passwordCredentials and
// keyCredentials; the older form shows web.redirectUris as replyUrls), applications/{id}/addPassword; organization's
// directorySizeQuota.used counts the tenant's users, groups, contacts, devices, applications, servicePrincipals and directoryRoles.
//
// The Management Activity API (<manage>/api/v1.0/{tenant}/activity/feed/subscriptions/start|list|content) serves the
// records of "activity/<contentType>" (e.g. "activity/Audit.Exchange", each with its CreationTime) once subscribed.
// The Exchange admin API (<outlook>/adminapi/beta/{tenant}/InvokeCommand, POST {"CmdletInput": {"CmdletName", "Parameters"}})
// answers {"value": [rows]} for Search-UnifiedAuditLog (the records of every "activity/<contentType>" whose CreationTime
// lies in [StartDate, EndDate], of the RecordType asked (its name, or the API's number the records carry), newest first,
// ResultSize of them, each with ResultIndex and ResultCount) and Get-MailFlowStatusReport (the "mailFlowStatus" rows whose
// Date lies in it); dates as "MM/dd/yyyy HH:mm:ss Z". Any other cmdlet: 400 BadRequest.
// The password sign-in is also refused for "passwordProfile": {"forceChangePasswordNextSignIn": true} (AADSTS50055)
// and for a non-empty "strongAuthenticationRequirements" (multi-factor, AADSTS50076).
package com.adventnet.mfw.m365;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class M365StandIn {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");
    private static final List<String> HIDDEN = Arrays.asList("passwordProfile", "members", "owners");
    private static final List<String> LINKS = Arrays.asList("members", "owners");
    private static final List<String> DIRECTORY_OBJECTS = Arrays.asList("users", "groups", "contacts", "devices", "applications", "servicePrincipals", "directoryRoles");
    private static final int PAGE_SIZE = 100;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(8);
    private final File dataFile;
    private final JSONObject data;
    /**
     * Tokens are signed with HS256 under this key, which is drawn at random for each process, so a
     * token from an earlier run fails with 401 after a restart. Azure AD instead signs its access
     * tokens with RS256 keys that it publishes.
     */
    private final byte[] key = new byte[32];

    /** A reply: status, content type and body (a JSON object or array, text, or null for none). */
    private static final class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    /** A failed call, answered in Graph's error form. */
    private static final class GraphError extends RuntimeException {
        final int status;
        final String code;

        GraphError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private M365StandIn(int port, File dataFile) throws IOException {
        this.dataFile = dataFile;
        new SecureRandom().nextBytes(key);
        if (!dataFile.isFile()) {
            dataFile.getParentFile().mkdirs();
            try (InputStream in = M365StandIn.class.getClassLoader().getResourceAsStream("m365/sample-tenants.json")) {
                Files.writeString(dataFile.toPath(), movedToNow(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }
        data = new JSONObject(Files.readString(dataFile.toPath()));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        LOGGER.log(Level.INFO, "Microsoft 365 stand-in listening on port {0}, tenants in {1}", new Object[]{getPort(), dataFile});
    }

    /** The sample's times, moved on by the time passed since its "sampleTakenAt", so its records stay as recent as they were. */
    private static String movedToNow(String sample) {
        java.time.Duration passed = java.time.Duration.between(Instant.parse(new JSONObject(sample).getString("sampleTakenAt")), Instant.now());
        java.util.regex.Matcher time = java.util.regex.Pattern.compile("\"(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)(Z?)\"").matcher(sample);
        StringBuilder moved = new StringBuilder();
        while (time.find()) {
            java.time.LocalDateTime at = java.time.LocalDateTime.parse(time.group(1)).plus(passed).withNano(0);
            time.appendReplacement(moved, "\"" + at + (at.getSecond() == 0 ? ":00" : "") + time.group(2) + "\"");
        }
        return time.appendTail(moved).toString();
    }

    /** Starts the stand-in on the given port (0: a free one) with its tenants in the given file. */
    public static M365StandIn start(int port, File dataFile) throws IOException {
        return new M365StandIn(port, dataFile);
    }

    /** Starts it on the port of o365.ms.url, tenants under o365.data.dir, when o365.ms.standin is true; else null. */
    public static M365StandIn startFromSettings() throws IOException {
        if (!Boolean.parseBoolean(System.getProperty("o365.ms.standin", "false"))) {
            return null;
        }
        URI base = URI.create(System.getProperty("o365.ms.url", "http://localhost:8400"));
        return start(base.getPort() < 0 ? 80 : base.getPort(), new File(new File(System.getProperty("o365.data.dir", "./data"), "m365"), "tenants.json"));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        LOGGER.log(Level.INFO, "Microsoft 365 stand-in stopped");
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            List<String> segments = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    segments.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (segments.size() >= 3 && segments.get(1).equals("login")) {
                reply = token(segments.get(0), segments.get(2), decodeQuery(body));
            } else if (segments.size() < 3) {
                throw new GraphError(404, "Request_ResourceNotFound", "Resource not found for the segment ''.");
            } else {
                String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + segments.get(0) + "/";
                reply = call(ex.getRequestHeaders().getFirst("Authorization"), segments.get(1), base, ex.getRequestMethod(),
                        segments.subList(2, segments.size()), decodeQuery(ex.getRequestURI().getRawQuery()), body);
            }
        } catch (GraphError e) {
            reply = error(e);
        } catch (JSONException | IllegalArgumentException | java.time.DateTimeException e) {
            reply = error(new GraphError(400, "BadRequest", e.getMessage()));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Microsoft 365 stand-in failed on " + ex.getRequestURI(), e);
            reply = error(new GraphError(500, "InternalServerError", "Internal server error: " + e));
        }
        byte[] bytes = reply.body == null ? new byte[0] : reply.body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", reply.body instanceof String ? "text/plain" : "application/json");
        ex.sendResponseHeaders(reply.status, reply.status == 204 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Reply error(GraphError e) {
        return new Reply(e.status, new JSONObject().put("error", new JSONObject().put("code", e.code).put("message", e.getMessage())));
    }

    /** Query or form parameters; Graph's system options are keyed "$name" in lower case, with or without the '$' sent. */
    private static Map<String, String> decodeQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                String k = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
                String lower = k.toLowerCase().startsWith("$") ? k.toLowerCase() : "$" + k.toLowerCase();
                if (Arrays.asList("$select", "$filter", "$top", "$count", "$expand", "$orderby", "$search", "$skiptoken", "$deltatoken").contains(lower)) {
                    k = lower;
                }
                map.put(k, kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    // ---- sign-in ----

    private JSONObject findTenant(String name, String cloud) {
        for (Object t : data.getJSONArray("tenants")) {
            JSONObject tenant = (JSONObject) t;
            boolean match = tenant.getString("id").equalsIgnoreCase(name);
            for (Object d : tenant.getJSONObject("resources").optJSONArray("domains", new JSONArray())) {
                match |= ((JSONObject) d).optString("id").equalsIgnoreCase(name) && ((JSONObject) d).optBoolean("isVerified");
            }
            if (match) {
                if (cloud != null && !tenant.optString("cloud", "AzureCloud").equals(cloud)) {
                    throw new GraphError(400, "invalid_request", "AADSTS90038: Tenant '" + name + "' request is being sent to the wrong cloud (" + cloud + ").");
                }
                return tenant;
            }
        }
        return null;
    }

    private static Reply signInError(int status, String error, String description) {
        return new Reply(status, new JSONObject().put("error", error).put("error_description", description + "\r\nTrace ID: " + UUID.randomUUID())
                .put("error_codes", new JSONArray().put(Integer.parseInt(description.substring(6, description.indexOf(':'))))));
    }

    private synchronized Reply token(String cloud, String tenantName, Map<String, String> form) throws Exception {
        String grant = form.getOrDefault("grant_type", "");
        String user = form.get("username");
        JSONObject tenant;
        try {
            tenant = findTenant(("common".equals(tenantName) || "organizations".equals(tenantName)) && user != null ? user.substring(user.indexOf('@') + 1) : tenantName, cloud);
        } catch (GraphError e) {
            return signInError(400, e.code, e.getMessage());
        }
        if (tenant == null) {
            return signInError(400, "invalid_request", "AADSTS90002: Tenant '" + tenantName + "' not found. Check to make sure you have the correct tenant ID and are signing into the correct cloud.");
        }
        JSONObject claims = new JSONObject().put("tid", tenant.getString("id")).put("aud", form.getOrDefault("resource", form.getOrDefault("scope", "")))
                .put("iss", "https://sts.windows.net/" + tenant.getString("id") + "/");
        if (grant.equals("password")) {
            JSONObject account = find(list(tenant, "users"), user);
            if (account == null) {
                return signInError(400, "invalid_grant", "AADSTS50034: The user account " + user + " does not exist in the " + tenantName + " directory. To sign into this application, the account must be added to the directory.");
            }
            if (!account.optBoolean("accountEnabled", true)) {
                return signInError(400, "invalid_grant", "AADSTS50057: The user account is disabled.");
            }
            if (!String.valueOf(ODataQuery.path(account, "passwordProfile/password")).equals(form.get("password"))) {
                return signInError(400, "invalid_grant", "AADSTS50126: Error validating credentials due to invalid username or password.");
            }
            if (Boolean.TRUE.equals(ODataQuery.path(account, "passwordProfile/forceChangePasswordNextSignIn"))) {
                return signInError(400, "user_password_expired", "AADSTS50055: The password is expired.");
            }
            if (!account.optJSONArray("strongAuthenticationRequirements", new JSONArray()).isEmpty()) {
                return signInError(400, "interaction_required", "AADSTS50076: Due to a configuration change made by your administrator, or because you moved to a new location, you must use multi-factor authentication to access the resource.");
            }
            JSONArray wids = new JSONArray();
            for (JSONObject role : memberOf(tenant, account.getString("id"), false)) {
                wids.put(role.optString("roleTemplateId", null));
            }
            // The delegated scopes are this fixed pair for any client. Azure AD instead puts in
            // the scopes consented for the calling application.
            claims.put("oid", account.getString("id")).put("upn", account.getString("userPrincipalName")).put("unique_name", account.getString("userPrincipalName"))
                    .put("appid", form.get("client_id")).put("scp", "Directory.AccessAsUser.All User.Read").put("wids", wids);
        } else if (grant.equals("client_credentials")) {
            JSONObject app = null;
            for (JSONObject a : list(tenant, "applications")) {
                app = a.optString("appId").equalsIgnoreCase(form.get("client_id")) ? a : app;
            }
            if (app == null) {
                return signInError(400, "unauthorized_client", "AADSTS700016: Application with identifier '" + form.get("client_id") + "' was not found in the directory '" + tenantName + "'.");
            }
            String failure = form.containsKey("client_assertion") ? checkAssertion(app, form.get("client_assertion")) : checkSecret(app, form.get("client_secret"));
            if (failure != null) {
                return signInError(401, "invalid_client", failure);
            }
            JSONArray roles = new JSONArray();
            for (Object r : app.optJSONArray("requiredResourceAccess", new JSONArray())) {
                for (Object access : ((JSONObject) r).optJSONArray("resourceAccess", new JSONArray())) {
                    if ("Role".equals(((JSONObject) access).optString("type"))) {
                        roles.put(((JSONObject) access).getString("id"));
                    }
                }
            }
            JSONObject principal = null;
            for (JSONObject sp : list(tenant, "servicePrincipals")) {
                principal = sp.optString("appId").equalsIgnoreCase(app.getString("appId")) ? sp : principal;
            }
            claims.put("appid", app.getString("appId")).put("oid", principal == null ? null : principal.getString("id"));
            if (!roles.isEmpty()) {
                claims.put("roles", roles);
            }
        } else if (grant.equals("authorization_code") || grant.equals("refresh_token")) {
            // Neither success reply of this method carries a refresh_token, so these two grants
            // are always refused here. Azure AD redeems a valid authorization code or refresh
            // token.
            return signInError(400, "invalid_grant", "AADSTS70000: The provided authorization code or refresh token is invalid or was issued for another client.");
        } else {
            return signInError(400, "unsupported_grant_type", "AADSTS70003: The app requested an unsupported grant type '" + grant + "'.");
        }
        long now = Instant.now().getEpochSecond();
        // Every token lives a fixed 3599 seconds from its issue time. Azure AD's access token
        // lifetime varies from token to token.
        claims.put("iat", now).put("nbf", now).put("exp", now + 3599);
        return new Reply(200, new JSONObject().put("token_type", "Bearer").put("expires_in", 3599).put("ext_expires_in", 3599)
                .put("expires_on", now + 3599).put("resource", claims.get("aud")).put("access_token", sign(claims)));
    }

    private static String checkSecret(JSONObject app, String secret) {
        for (Object c : app.optJSONArray("passwordCredentials", new JSONArray())) {
            JSONObject credential = (JSONObject) c;
            if (secret != null && (secret.equals(credential.optString("secretText", null)) || secret.equals(credential.optString("value", null)))) {
                String end = credential.optString("endDateTime", credential.optString("endDate", "9999"));
                return end.compareTo(Instant.now().toString()) < 0 ? "AADSTS7000222: The provided client secret keys for app '" + app.getString("appId") + "' are expired." : null;
            }
        }
        return "AADSTS7000215: Invalid client secret provided. Ensure the secret being sent in the request is the client secret value, not the client secret ID, for a secret added to app '" + app.getString("appId") + "'.";
    }

    /** Checks the assertion's signature with the certificate of keyCredentials whose SHA-1 thumbprint its x5t names. */
    private static String checkAssertion(JSONObject app, String assertion) throws Exception {
        String[] parts = assertion.split("\\.");
        String x5t = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8)).optString("x5t");
        for (Object k : app.optJSONArray("keyCredentials", new JSONArray())) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(((JSONObject) k).getString("key"))));
            if (Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())).equals(x5t)) {
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initVerify(cert);
                signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
                // Only the signature and the certificate's end date are checked; the assertion's
                // own aud, exp and nbf claims are never read. Azure AD refuses an assertion
                // outside its lifetime or made out for another audience.
                if (cert.getNotAfter().before(new java.util.Date())) {
                    return "AADSTS700024: Client assertion is not within its valid time range; the certificate with identifier used to sign the client assertion is expired on application.";
                }
                return signature.verify(Base64.getUrlDecoder().decode(parts[2])) ? null : "AADSTS700027: Client assertion contains an invalid signature.";
            }
        }
        return "AADSTS700027: The certificate with identifier used to sign the client assertion is not registered on application '" + app.getString("appId") + "'.";
    }

    private String sign(JSONObject claims) throws Exception {
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        String unsigned = enc.encodeToString("{\"typ\":\"JWT\",\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "." + enc.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + enc.encodeToString(mac(unsigned));
    }

    private byte[] mac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The claims of a valid bearer token of this process, else a 401 error. */
    private JSONObject claims(String authorization) throws Exception {
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() < 8) {
            throw new GraphError(401, "InvalidAuthenticationToken", "Access token is empty.");
        }
        String token = authorization.substring(7).trim();
        int dot = token.lastIndexOf('.');
        if (dot < 0 || !Arrays.equals(mac(token.substring(0, dot)), Base64.getUrlDecoder().decode(token.substring(dot + 1)))) {
            throw new GraphError(401, "InvalidAuthenticationToken", "Access token validation failure. Invalid audience.");
        }
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.substring(token.indexOf('.') + 1, dot)), StandardCharsets.UTF_8));
        // Only the signature and exp are checked, not aud, so a token got for any resource works
        // on every service here. Microsoft Graph refuses a token made out for another audience.
        if (claims.getLong("exp") < Instant.now().getEpochSecond()) {
            throw new GraphError(401, "InvalidAuthenticationToken", "Lifetime validation failed, the token is expired.");
        }
        return claims;
    }

    // ---- resources ----

    private synchronized Reply call(String authorization, String service, String base, String method, List<String> path, Map<String, String> query, String body) throws Exception {
        // Calls are never throttled: no 429 or Retry-After is ever sent, unlike Microsoft Graph.
        // Because this method and token are synchronized, requests run one at a time despite the
        // pool of 8 threads.
        JSONObject claims;
        try {
            claims = claims(authorization);
        } catch (IllegalArgumentException | JSONException e) {
            throw new GraphError(401, "InvalidAuthenticationToken", "Access token validation failure. " + e.getMessage());
        }
        JSONObject tenant = null;
        for (Object t : data.getJSONArray("tenants")) {
            tenant = ((JSONObject) t).getString("id").equals(claims.getString("tid")) ? (JSONObject) t : tenant;
        }
        if (tenant == null) {
            throw new GraphError(401, "InvalidAuthenticationToken", "Access token validation failure: unknown tenant.");
        }
        List<String> segs = new ArrayList<>(path);
        for (int i = 0; i < (service.equals("graph") ? Math.min(1, segs.size()) : segs.size()); i++) {
            if (segs.get(i).equalsIgnoreCase("myorganization") || tenant.equals(findTenant(segs.get(i), null))) {
                segs.remove(i);
                break;
            }
        }
        String self = base;
        String version = "";
        if (service.equals("graph")) {
            version = !segs.isEmpty() && (segs.get(0).equals("v1.0") || segs.get(0).equals("beta")) ? segs.remove(0) : "";
            self += "graph/" + (version.isEmpty() ? "" : version + "/");
        } else if (service.equals("manage") && segs.contains("feed")) {
            return activity(tenant, base, segs.subList(segs.indexOf("feed") + 1, segs.size()), method, query);
        } else if (service.equals("outlook") && method.equals("POST") && !segs.isEmpty() && segs.get(segs.size() - 1).equals("InvokeCommand")) {
            return invokeCommand(tenant, new JSONObject(body).getJSONObject("CmdletInput"));
        } else {
            segs.add(0, service);
        }
        boolean legacy = query.containsKey("api-version");
        query.remove("api-version");
        if (segs.size() == 1 && segs.get(0).equals("$batch")) {
            return batch(claims, service, base, version, new JSONObject(body));
        }
        return dispatch(tenant, claims, self, method, segs, query, body.isBlank() ? null : new JSONObject(body), legacy);
    }

    /**
     * The Office 365 Management Activity API: subscriptions per content type ("activity/subscriptions"), and for a
     * window [startTime, endTime) one content blob whose URI lists the records of "activity/<contentType>" whose
     * CreationTime falls in it.
     */
    private Reply activity(JSONObject tenant, String base, List<String> path, String method, Map<String, String> query) throws Exception {
        String type = query.get("contentType");
        JSONObject resources = tenant.getJSONObject("resources");
        JSONArray subscriptions = resources.optJSONArray("activity/subscriptions");
        if (subscriptions == null) {
            resources.put("activity/subscriptions", subscriptions = new JSONArray());
        }
        int subscribed = -1;
        for (int i = 0; i < subscriptions.length(); i++) {
            subscribed = subscriptions.getJSONObject(i).optString("contentType").equalsIgnoreCase(type) ? i : subscribed;
        }
        // A missing startTime or endTime leaves that end open, since "" sorts before and "~" after
        // any ISO time. With neither given, all records are listed. The Management Activity API
        // instead defaults to the last 24 hours and refuses a window longer than 24 hours.
        String start = query.getOrDefault("startTime", ""), end = query.getOrDefault("endTime", "~");
        JSONArray records = new JSONArray();
        for (JSONObject record : list(tenant, "activity/" + (path.size() == 2 && path.get(0).equals("audit") ? path.get(1) : type))) {
            String created = record.optString("CreationTime");
            if (created.compareTo(start) >= 0 && created.compareTo(end) < 0) {
                records.put(record);
            }
        }
        switch (String.join("/", path)) {
            case "subscriptions/start":
                if (subscribed < 0) {
                    subscriptions.put(new JSONObject().put("contentType", type).put("status", "enabled").put("webhook", JSONObject.NULL));
                    save();
                }
                return new Reply(200, subscriptions.getJSONObject(subscribed < 0 ? subscriptions.length() - 1 : subscribed));
            case "subscriptions/stop":
                if (subscribed >= 0) {
                    subscriptions.remove(subscribed);
                    save();
                }
                return new Reply(204, null);
            case "subscriptions/list":
                return new Reply(200, subscriptions);
            case "subscriptions/content":
                if (subscribed < 0) {
                    throw new GraphError(400, "AF20022", "No subscription found for the specified content type");
                }
                JSONArray blobs = new JSONArray();
                if (!records.isEmpty()) {
                    // The whole window becomes a single blob with no NextPageUri paging. The
                    // Management Activity API may split content over several blobs and page
                    // through them with a NextPageUri header.
                    blobs.put(new JSONObject().put("contentType", type).put("contentId", type + "$" + start + "$" + end)
                            .put("contentUri", base + "manage/api/v1.0/" + tenant.getString("id") + "/activity/feed/audit/" + type + "?startTime="
                                    + URLEncoder.encode(start, StandardCharsets.UTF_8) + "&endTime=" + URLEncoder.encode(end, StandardCharsets.UTF_8))
                            .put("contentCreated", Instant.now().toString()).put("contentExpiration", Instant.now().plusSeconds(7 * 86400).toString()));
                }
                return new Reply(200, blobs);
            default:
                if (path.size() == 2 && path.get(0).equals("audit")) {
                    return new Reply(200, records);
                }
                throw new GraphError(404, "AF20001", "Unknown operation " + String.join("/", path));
        }
    }

    /** Search-UnifiedAuditLog record type names by the numbers of the Management Activity API's RecordType. */
    private static final Map<String, String> RECORD_TYPES = new LinkedHashMap<>();

    static {
        String[] pairs = ("1 ExchangeAdmin 2 ExchangeItem 3 ExchangeItemGroup 4 SharePoint 6 SharePointFileOperation 7 OneDrive 8 AzureActiveDirectory"
                + " 9 AzureActiveDirectoryAccountLogon 10 DataCenterSecurityCmdlet 11 ComplianceDLPSharePoint 13 ComplianceDLPExchange"
                + " 14 SharePointSharingOperation 15 AzureActiveDirectoryStsLogon 18 SecurityComplianceCenterEOPCmdlet 20 PowerBIAudit 22 Yammer"
                + " 24 Discovery 25 MicrosoftTeams 30 MicrosoftFlow 32 MicrosoftStream 36 SharePointListOperation 37 SharePointCommentOperation"
                + " 45 PowerAppsApp 50 ExchangeItemAggregated 54 SharePointListItemOperation 55 SharePointContentTypeOperation"
                + " 56 SharePointFieldOperation 66 MicrosoftForms 82 SensitivityLabelPolicyMatch 83 SensitivityLabelAction 84 SensitivityLabeledFileAction").split(" ");
        for (int i = 0; i < pairs.length; i += 2) {
            RECORD_TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    /** The two cmdlets of the Exchange admin API's InvokeCommand that the product sends, over the tenant's data. */
    private Reply invokeCommand(JSONObject tenant, JSONObject input) {
        String cmdlet = input.getString("CmdletName");
        if (!cmdlet.equals("Search-UnifiedAuditLog") && !cmdlet.equals("Get-MailFlowStatusReport")) {
            throw new GraphError(400, "BadRequest", "The term '" + cmdlet + "' is not recognized as a name of a cmdlet, function, script file, or executable program.");
        }
        JSONObject parameters = input.optJSONObject("Parameters", new JSONObject());
        java.time.format.DateTimeFormatter format = java.time.format.DateTimeFormatter.ofPattern("M/d/yyyy H:mm:ss[ X]");
        java.time.LocalDateTime start = java.time.LocalDateTime.parse(parameters.getString("StartDate"), format);
        java.time.LocalDateTime end = java.time.LocalDateTime.parse(parameters.getString("EndDate"), format);
        List<JSONObject> rows = new ArrayList<>();
        if (cmdlet.equals("Get-MailFlowStatusReport")) {
            for (JSONObject row : list(tenant, "mailFlowStatus")) {
                java.time.LocalDateTime date = java.time.LocalDateTime.parse(row.getString("Date").replace("Z", ""));
                if (!date.isBefore(start) && !date.isAfter(end)) {
                    rows.add(row);
                }
            }
        } else {
            for (String key : tenant.getJSONObject("resources").keySet()) {
                if (!key.startsWith("activity/") || key.equals("activity/subscriptions")) {
                    continue;
                }
                for (JSONObject record : list(tenant, key)) {
                    java.time.LocalDateTime created = java.time.LocalDateTime.parse(record.getString("CreationTime"));
                    String type = RECORD_TYPES.getOrDefault(String.valueOf(record.opt("RecordType")), String.valueOf(record.opt("RecordType")));
                    if (!created.isBefore(start) && !created.isAfter(end) && parameters.optString("RecordType", type).equals(type)) {
                        rows.add(new JSONObject().put("RecordType", type).put("CreationDate", record.getString("CreationTime")).put("UserIds", record.opt("UserId"))
                                .put("Operations", record.opt("Operation")).put("AuditData", record.toString()).put("Identity", record.opt("Id")));
                    }
                }
            }
            rows.sort((a, b) -> b.getString("CreationDate").compareTo(a.getString("CreationDate")));
            int total = rows.size();
            // SessionId and SessionCommand are ignored, so each call starts again from the newest
            // record and nothing past ResultSize can be paged through. Exchange Online pages
            // through a session using those two parameters.
            rows = rows.subList(0, Math.min(total, parameters.optInt("ResultSize", 100)));
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).put("ResultIndex", i + 1).put("ResultCount", total);
            }
        }
        return new Reply(200, new JSONObject().put("value", new JSONArray(rows)));
    }

    private Reply batch(JSONObject claims, String service, String base, String version, JSONObject body) throws Exception {
        JSONArray responses = new JSONArray();
        // Requests run one by one in array order, with no limit on their number, and dependsOn is
        // not read. Graph takes at most 20 requests per batch and may run them in any order unless
        // dependsOn chains them.
        for (Object r : body.getJSONArray("requests")) {
            JSONObject request = (JSONObject) r;
            String url = request.getString("url").replaceFirst("^/", "");
            List<String> path = new ArrayList<>();
            for (String s : url.split("\\?", 2)[0].split("/")) {
                if (!s.isEmpty()) {
                    path.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
                }
            }
            Map<String, String> query = decodeQuery(url.contains("?") ? url.substring(url.indexOf('?') + 1) : null);
            Reply reply;
            try {
                JSONObject requestBody = request.optJSONObject("body");
                if (!version.isEmpty()) {
                    path.add(0, version);
                }
                reply = call("Bearer " + sign(claims), service, base, request.optString("method", "GET"), path, query, requestBody == null ? "" : requestBody.toString());
            } catch (GraphError e) {
                reply = error(e);
            }
            Object answer = reply.body instanceof String && ((String) reply.body).matches("\\d+") ? Long.valueOf((String) reply.body) : reply.body;
            responses.put(new JSONObject().put("id", request.opt("id")).put("status", reply.status)
                    .put("headers", new JSONObject().put("Content-Type", reply.body instanceof String ? "text/plain" : "application/json")).put("body", answer));
        }
        return new Reply(200, new JSONObject().put("responses", responses));
    }

    private static List<JSONObject> list(JSONObject tenant, String key) {
        List<JSONObject> items = new ArrayList<>();
        Object value = tenant.getJSONObject("resources").opt(key);
        if (value instanceof JSONArray) {
            for (Object o : (JSONArray) value) {
                items.add((JSONObject) o);
            }
        }
        return items;
    }

    private static JSONObject find(List<JSONObject> items, String key) {
        for (JSONObject o : items) {
            for (String field : new String[]{"id", "userPrincipalName", "appId"}) {
                if (key != null && key.equalsIgnoreCase(o.optString(field, null))) {
                    return o;
                }
            }
        }
        return null;
    }

    /** Any object of the tenant's collections with that id, with the name of its collection. */
    private static Object[] findAnywhere(JSONObject tenant, String id) {
        JSONObject resources = tenant.getJSONObject("resources");
        for (String key : resources.keySet()) {
            JSONObject o = find(list(tenant, key), id);
            if (o != null && !key.contains("/")) {
                return new Object[]{o, key};
            }
        }
        return null;
    }

    private static String typeOf(String collection, boolean legacy) {
        String single = collection.substring(collection.lastIndexOf('/') + 1).replaceFirst("s$", "");
        return legacy ? "Microsoft.DirectoryServices." + Character.toUpperCase(single.charAt(0)) + single.substring(1) : "#microsoft.graph." + single;
    }

    private Reply dispatch(JSONObject tenant, JSONObject claims, String self, String method, List<String> segs, Map<String, String> query, JSONObject body, boolean legacy) throws Exception {
        if (!segs.isEmpty() && segs.get(0).equals("me")) {
            if (!claims.has("upn")) {
                throw new GraphError(400, "BadRequest", "/me request is only valid with delegated authentication flow.");
            }
            segs.set(0, claims.getString("oid"));
            segs.add(0, "users");
        }
        JSONObject resources = tenant.getJSONObject("resources");
        for (int n = segs.size(); n > 0; n--) {
            String key = String.join("/", segs.subList(0, n));
            String bare = key.replaceFirst("\\([^/]*\\)$", "");
            String found = resources.has(key) ? key : resources.has(bare) ? bare : null;
            if (found != null) {
                Object value = resources.get(found);
                List<String> rest = segs.subList(n, segs.size());
                if (value instanceof String && rest.isEmpty()) {
                    // Report text is answered directly with status 200. Graph answers a report
                    // download with a 302 redirect to the file.
                    return new Reply(200, value);
                }
                if (value instanceof JSONObject && rest.isEmpty()) {
                    return object(tenant, (JSONObject) value, found, method, query, body, legacy);
                }
                if (value instanceof JSONArray) {
                    return collection(tenant, (JSONArray) value, found, self + key, method, new ArrayList<>(rest), query, body, legacy);
                }
            }
        }
        throw new GraphError(400, "BadRequest", "Resource not found for the segment '" + (segs.isEmpty() ? "" : segs.get(0)) + "'.");
    }

    private Reply object(JSONObject tenant, JSONObject item, String collection, String method, Map<String, String> query, JSONObject body, boolean legacy) throws Exception {
        switch (method) {
            case "GET":
                return new Reply(200, show(tenant, item, collection, query, legacy, false));
            case "PATCH":
            case "PUT":
                update(tenant, item, body, legacy);
                return new Reply(204, null);
            default:
                throw new GraphError(405, "Request_BadRequest", "The HTTP method '" + method + "' is not allowed here.");
        }
    }

    private Reply collection(JSONObject tenant, JSONArray array, String collection, String self, String method, List<String> rest, Map<String, String> query, JSONObject body, boolean legacy) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (Object o : array) {
            items.add((JSONObject) o);
        }
        if (rest.isEmpty() || rest.get(0).equals("delta") || rest.get(0).equals("$count")) {
            if (method.equals("POST") && rest.isEmpty()) {
                return new Reply(201, show(tenant, create(tenant, array, collection, body, legacy), collection, new LinkedHashMap<>(), legacy, false));
            }
            return page(tenant, items, collection, self, rest, query, legacy, false);
        }
        JSONObject item = find(items, rest.get(0));
        if (item == null) {
            throw new GraphError(404, "Request_ResourceNotFound", "Resource '" + rest.get(0) + "' does not exist or one of its queried reference-property objects are not present.");
        }
        if (rest.size() == 1) {
            if (method.equals("DELETE")) {
                // The object is removed at once, and its id is dropped from every members and
                // owners list. Microsoft Graph instead keeps deleted users, groups and
                // applications restorable for 30 days.
                array.remove(items.indexOf(item));
                for (String key : tenant.getJSONObject("resources").keySet()) {
                    for (JSONObject o : list(tenant, key)) {
                        for (String link : LINKS) {
                            unlink(o, link, item.getString("id"));
                        }
                    }
                }
                save();
                return new Reply(204, null);
            }
            return object(tenant, item, collection, method, query, body, legacy);
        }
        String relation = rest.get(1);
        List<String> tail = rest.subList(2, rest.size());
        String id = item.getString("id");
        if (relation.equals("memberOf") || relation.equals("transitiveMemberOf") || relation.equals("joinedTeams")) {
            List<JSONObject> groups = memberOf(tenant, id, relation.equals("transitiveMemberOf"));
            if (relation.equals("joinedTeams")) {
                groups.removeIf(g -> !g.optJSONArray("resourceProvisioningOptions", new JSONArray()).toList().contains("Team"));
            }
            return page(tenant, groups, null, self + "/" + id + "/" + relation, new ArrayList<>(tail), query, legacy, true);
        }
        if (LINKS.contains(relation)) {
            if (!tail.isEmpty() && tail.get(tail.size() - 1).equals("$ref") && !method.equals("GET")) {
                String member = tail.size() == 2 ? tail.get(0) : body.getString("@odata.id").replaceFirst(".*/", "");
                Object[] target = findAnywhere(tenant, URLDecoder.decode(member, StandardCharsets.UTF_8));
                member = target == null ? member : ((JSONObject) target[0]).getString("id");
                if (method.equals("POST")) {
                    link(tenant, item, relation, member);
                } else if (!unlink(item, relation, member)) {
                    throw new GraphError(404, "Request_ResourceNotFound", "Resource '" + member + "' does not exist or one of its queried reference-property objects are not present.");
                }
                save();
                return new Reply(204, null);
            }
            List<JSONObject> members = new ArrayList<>();
            for (Object m : item.optJSONArray(relation, new JSONArray())) {
                Object[] found = findAnywhere(tenant, m.toString());
                if (found != null) {
                    members.add(typed((JSONObject) found[0], (String) found[1], legacy));
                }
            }
            return page(tenant, members, null, self + "/" + id + "/" + relation, new ArrayList<>(tail), query, legacy, true);
        }
        if (relation.equals("assignLicense") && method.equals("POST")) {
            assignLicense(tenant, item, body);
            return new Reply(200, show(tenant, item, collection, query, legacy, false));
        }
        if (relation.equals("addPassword") && method.equals("POST")) {
            // A new secret always ends in 2299, whatever endDateTime the body asks for. Graph
            // takes the requested end date and otherwise defaults to two years.
            JSONObject credential = new JSONObject().put("keyId", UUID.randomUUID().toString()).put("secretText", UUID.randomUUID().toString())
                    .put("displayName", body == null ? null : ODataQuery.path(body, "passwordCredential/displayName"))
                    .put("startDateTime", Instant.now().toString()).put("endDateTime", "2299-12-31T00:00:00Z");
            item.put("passwordCredentials", item.optJSONArray("passwordCredentials", new JSONArray()).put(credential));
            save();
            return new Reply(200, credential);
        }
        Object nested = item.opt(relation);
        if (nested instanceof JSONArray) {
            return collection(tenant, (JSONArray) nested, relation, self + "/" + id + "/" + relation, method, new ArrayList<>(tail), query, body, legacy);
        }
        if (nested instanceof JSONObject && tail.isEmpty()) {
            return object(tenant, (JSONObject) nested, relation, method, query, body, legacy);
        }
        throw new GraphError(400, "BadRequest", "Resource not found for the segment '" + relation + "'.");
    }

    /** One page of a list: $filter, $search, $orderby, a type cast segment, $count, $top and $skiptoken. */
    private Reply page(JSONObject tenant, List<JSONObject> items, String collection, String self, List<String> rest, Map<String, String> query, boolean legacy, boolean typed) throws Exception {
        // On each round, delta lists every matching item again, including on the deltaLink, with
        // no @removed entries. Graph's delta returns only what changed since the token.
        boolean delta = !rest.isEmpty() && rest.get(0).equals("delta");
        if (!rest.isEmpty() && rest.get(0).startsWith("microsoft.graph.")) {
            String type = "#" + rest.remove(0);
            items.removeIf(o -> !type.equalsIgnoreCase(o.optString("@odata.type")));
        }
        // $search and $count are served without the ConsistencyLevel: eventual header. Graph
        // demands that header for them on directory objects.
        List<JSONObject> kept = new ArrayList<>(ODataQuery.search(ODataQuery.filter(items, query.get("$filter")), query.get("$search")));
        // Graph serves audit logs newest first.
        ODataQuery.orderBy(kept, query.getOrDefault("$orderby", collection != null && collection.startsWith("auditLogs/") ? "activityDateTime desc, createdDateTime desc" : null));
        if (!rest.isEmpty() && rest.get(rest.size() - 1).equals("$count")) {
            return new Reply(200, String.valueOf(kept.size()));
        }
        // $skiptoken is a plain item offset: with $top at 100, the second page's link carries
        // $skiptoken=100 and the third carries 200. Graph's skip tokens are opaque strings.
        int skip = Integer.parseInt(query.getOrDefault("$skiptoken", "0"));
        // $top has no upper bound here. Graph caps a page, at 999 for users.
        int top = Integer.parseInt(query.getOrDefault("$top", String.valueOf(PAGE_SIZE)));
        JSONArray value = new JSONArray();
        for (JSONObject o : kept.subList(Math.min(skip, kept.size()), Math.min(skip + top, kept.size()))) {
            value.put(show(tenant, o, collection, query, legacy, typed));
        }
        JSONObject answer = new JSONObject().put(legacy ? "odata.metadata" : "@odata.context", self.replaceFirst("/[^/]*/?$", "/") + "$metadata#" + (collection == null ? "directoryObjects" : collection));
        if ("true".equalsIgnoreCase(query.get("$count"))) {
            answer.put("@odata.count", kept.size());
        }
        answer.put("value", value);
        if (skip + top < kept.size()) {
            StringBuilder next = new StringBuilder(self + (delta ? "/delta" : "") + "?");
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (!e.getKey().equals("$skiptoken")) {
                    next.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).append('&');
                }
            }
            answer.put(legacy ? "odata.nextLink" : "@odata.nextLink", next.append(legacy ? "api-version=1.6&" : "").append("$skiptoken=").append(skip + top).toString());
        } else if (delta) {
            answer.put("@odata.deltaLink", self + "/delta?$deltatoken=" + Instant.now().toEpochMilli());
        }
        return new Reply(200, answer);
    }

    /** The object as Graph shows it: no hidden properties, only the $select ones, $expand links, the older form's keys. */
    private JSONObject show(JSONObject tenant, JSONObject o, String collection, Map<String, String> query, boolean legacy, boolean typed) {
        JSONObject out = new JSONObject();
        if ("organization".equals(collection) && o.has("directorySizeQuota")) {
            int used = 0;
            for (String objects : DIRECTORY_OBJECTS) {
                used += list(tenant, objects).size();
            }
            o.getJSONObject("directorySizeQuota").put("used", used);
        }
        String select = query.get("$select");
        if (select != null && !select.isBlank()) {
            for (String wanted : select.split(",")) {
                String name = wanted.trim();
                for (String key : o.keySet()) {
                    name = key.equalsIgnoreCase(wanted.trim()) ? key : name;
                }
                Object v = ODataQuery.path(o, name);
                if (v != null || !typed) { // a mixed list (memberOf ...) leaves out what its object's type lacks
                    out.put(name, v == null ? JSONObject.NULL : v);
                }
            }
            out.put("id", o.opt("id"));
        } else {
            for (String key : o.keySet()) {
                if (!HIDDEN.contains(key)) {
                    out.put(key, o.get(key));
                }
            }
        }
        if (typed || legacy) {
            String type = o.optString("@odata.type", collection == null ? null : typeOf(collection, false));
            if (type != null) {
                out.put(legacy ? "odata.type" : "@odata.type", legacy ? "Microsoft.DirectoryServices." + Character.toUpperCase(type.charAt(17)) + type.substring(18) : type);
            }
        }
        if (legacy) {
            out.put("objectId", o.opt("id"));
            if ("applications".equals(collection) && ODataQuery.path(o, "web/redirectUris") != null) {
                out.put("replyUrls", ODataQuery.path(o, "web/redirectUris")); // the older form's name of web.redirectUris
            }
        }
        for (String link : query.getOrDefault("$expand", "").split(",")) {
            link = link.replaceFirst("\\(.*", "").trim();
            if (LINKS.contains(link)) {
                JSONArray expanded = new JSONArray();
                for (Object m : o.optJSONArray(link, new JSONArray())) {
                    Object[] found = findAnywhere(tenant, m.toString());
                    if (found != null) {
                        expanded.put(show(tenant, typed((JSONObject) found[0], (String) found[1], false), null, new LinkedHashMap<>(), legacy, true));
                    }
                }
                out.put(link, expanded);
            }
        }
        return out;
    }

    private static JSONObject typed(JSONObject o, String collection, boolean legacy) {
        return o.has("@odata.type") ? o : new JSONObject(o.toMap()).put("@odata.type", typeOf(collection, false));
    }

    /** The containers (groups, directory roles ...) whose "members" hold the id; with transitive, theirs too. */
    private static List<JSONObject> memberOf(JSONObject tenant, String id, boolean transitive) {
        List<JSONObject> result = new ArrayList<>();
        List<String> ids = new ArrayList<>(List.of(id));
        for (int i = 0; i < ids.size(); i++) {
            for (String key : tenant.getJSONObject("resources").keySet()) {
                for (JSONObject o : list(tenant, key)) {
                    if (o.optJSONArray("members", new JSONArray()).toList().contains(ids.get(i)) && !ids.contains(o.getString("id"))) {
                        result.add(typed(o, key, false));
                        if (transitive) {
                            ids.add(o.getString("id"));
                        }
                    }
                }
            }
        }
        return result;
    }

    private static void link(JSONObject tenant, JSONObject item, String relation, String member) {
        Object[] found = findAnywhere(tenant, URLDecoder.decode(member, StandardCharsets.UTF_8));
        if (found == null) {
            throw new GraphError(404, "Request_ResourceNotFound", "Resource '" + member + "' does not exist or one of its queried reference-property objects are not present.");
        }
        member = ((JSONObject) found[0]).getString("id");
        JSONArray links = item.optJSONArray(relation, new JSONArray());
        if (links.toList().contains(member)) {
            throw new GraphError(400, "Request_BadRequest", "One or more added object references already exist for the following modified properties: '" + relation + "'.");
        }
        item.put(relation, links.put(member));
    }

    private static boolean unlink(JSONObject item, String relation, String member) {
        JSONArray links = item.optJSONArray(relation);
        int index = links == null ? -1 : links.toList().indexOf(member);
        if (index >= 0) {
            links.remove(index);
        }
        return index >= 0;
    }

    private JSONObject create(JSONObject tenant, JSONArray array, String collection, JSONObject body, boolean legacy) throws Exception {
        String sentId = body == null ? "" : body.optString("id");
        JSONObject item = new JSONObject().put("id", sentId.isEmpty() ? UUID.randomUUID().toString() : sentId);
        if (collection.equals("directoryRoles")) {
            JSONObject template = find(list(tenant, "directoryRoleTemplates"), body.optString("roleTemplateId"));
            if (template == null) {
                throw new GraphError(404, "Request_ResourceNotFound", "Resource '" + body.optString("roleTemplateId") + "' does not exist or one of its queried reference-property objects are not present.");
            }
            for (JSONObject role : list(tenant, collection)) {
                if (role.optString("roleTemplateId").equals(template.getString("id"))) {
                    throw new GraphError(400, "Request_BadRequest", "A conflicting object with one or more of the specified property values is present in the directory.");
                }
            }
            item.put("displayName", template.opt("displayName")).put("description", template.opt("description"));
        } else if (collection.equals("applications")) {
            item.put("appId", UUID.randomUUID().toString()).put("passwordCredentials", new JSONArray()).put("keyCredentials", new JSONArray());
        } else if (collection.equals("servicePrincipals")) {
            JSONObject app = find(list(tenant, "applications"), body.optString("appId"));
            item.put("displayName", app == null ? null : app.opt("displayName"));
        } else if (collection.equals("users")) {
            String upn = body.optString("userPrincipalName");
            JSONObject domain = find(list(tenant, "domains"), upn.substring(upn.indexOf('@') + 1));
            if (domain == null || !domain.optBoolean("isVerified")) {
                throw new GraphError(400, "Request_BadRequest", "The domain portion of the userPrincipalName property is invalid. You must use one of the verified domain names in your organization.");
            }
        }
        for (String unique : new String[]{"userPrincipalName", "mailNickname"}) {
            for (Object o : array) {
                if (body.has(unique) && collection.matches("users|groups") && body.getString(unique).equalsIgnoreCase(((JSONObject) o).optString(unique))) {
                    throw new GraphError(400, "Request_BadRequest", "Another object with the same value for property " + unique + " already exists.");
                }
            }
        }
        item.put("createdDateTime", Instant.now().toString());
        update(tenant, item, body, legacy);
        array.put(item);
        save();
        return item;
    }

    /** Merges the body's properties into the item; "rel@odata.bind" adds links, a new password is checked. */
    private void update(JSONObject tenant, JSONObject item, JSONObject body, boolean legacy) throws Exception {
        if (body == null) {
            return;
        }
        Object password = ODataQuery.path(body, "passwordProfile/password");
        // Only a length of at least 8 is checked. Azure AD also wants characters of at least three
        // kinds among upper case, lower case, digits and symbols.
        if (password != null && password.toString().length() < 8) {
            throw new GraphError(400, "Request_BadRequest", "The specified password does not comply with password complexity requirements. Please provide a different password.");
        }
        for (String key : body.keySet()) {
            if (key.endsWith("@odata.bind")) {
                for (Object ref : body.optJSONArray(key, new JSONArray().put(body.get(key)))) {
                    link(tenant, item, key.substring(0, key.indexOf('@')), ref.toString().replaceFirst(".*/", ""));
                }
            } else if (legacy && key.equals("replyUrls")) {
                item.put("web", item.optJSONObject("web", new JSONObject()).put("redirectUris", body.get(key)));
            } else if (!(legacy && (key.equals("objectId") || key.equals("odata.type"))) && !key.equals("id")) {
                item.put(key, body.get(key));
            }
        }
        if (password != null) {
            item.put("lastPasswordChangeDateTime", Instant.now().toString());
        }
        save();
    }

    private void assignLicense(JSONObject tenant, JSONObject user, JSONObject body) throws Exception {
        if (user.optString("usageLocation", "").isEmpty()) {
            throw new GraphError(400, "Request_BadRequest", "License assignment cannot be done for user with invalid usage location.");
        }
        JSONArray assigned = user.optJSONArray("assignedLicenses", new JSONArray());
        List<JSONObject> skus = list(tenant, "subscribedSkus");
        for (Object r : body.optJSONArray("removeLicenses", new JSONArray())) {
            for (int i = assigned.length() - 1; i >= 0; i--) {
                if (assigned.getJSONObject(i).optString("skuId").equalsIgnoreCase(r.toString())) {
                    assigned.remove(i);
                    JSONObject sku = skuOf(skus, r.toString());
                    sku.put("consumedUnits", Math.max(0, sku.optInt("consumedUnits") - 1));
                }
            }
        }
        for (Object a : body.optJSONArray("addLicenses", new JSONArray())) {
            JSONObject license = (JSONObject) a;
            JSONObject sku = skuOf(skus, license.optString("skuId"));
            boolean has = false;
            for (Object l : assigned) {
                has |= ((JSONObject) l).optString("skuId").equalsIgnoreCase(license.optString("skuId"));
            }
            if (!has && sku.optInt("consumedUnits") >= sku.getJSONObject("prepaidUnits").optInt("enabled")) {
                throw new GraphError(400, "Request_BadRequest", "Subscription " + sku.optString("skuPartNumber") + " does not have any available licenses.");
            }
            for (int i = assigned.length() - 1; i >= 0; i--) {
                if (assigned.getJSONObject(i).optString("skuId").equalsIgnoreCase(license.optString("skuId"))) {
                    assigned.remove(i);
                }
            }
            assigned.put(new JSONObject().put("skuId", license.getString("skuId")).put("disabledPlans", license.optJSONArray("disabledPlans", new JSONArray())));
            if (!has) {
                sku.put("consumedUnits", sku.optInt("consumedUnits") + 1);
            }
        }
        user.put("assignedLicenses", assigned);
        save();
    }

    private static JSONObject skuOf(List<JSONObject> skus, String skuId) {
        for (JSONObject sku : skus) {
            if (sku.optString("skuId").equalsIgnoreCase(skuId)) {
                return sku;
            }
        }
        throw new GraphError(400, "Request_BadRequest", "License " + skuId + " does not correspond to a valid company License.");
    }

    private void save() throws IOException {
        File temp = new File(dataFile.getPath() + ".tmp");
        Files.writeString(temp.toPath(), data.toString(2));
        Files.move(temp.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
