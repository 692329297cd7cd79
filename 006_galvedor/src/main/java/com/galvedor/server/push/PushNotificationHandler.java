/*
 * Serves a small POST-only JSON API under a fixed URI prefix for Web Push subscriptions kept in
 * the IZS.SUBSCRIPTIONS table. Devices use it to fetch VAPID public keys and to register, cancel,
 * list, count or reset subscriptions, and authenticated users use it to send a message to every
 * subscription of an app and topic. handle checks the prefix, the method and a device UUID header,
 * parses the body as one JSON object and dispatches on the path suffix to one handler. Each
 * handler writes its own JSON reply or HTTP error and returns true. Handlers share
 * authenticateBasic for credentials, writeJsonResponse for output, and
 * querySubscriptions/deleteSubscriptions for table access through DBFunctions. An app ID that is
 * empty or starts with "*" maps to the system app's keys, and any other ID is resolved through the
 * server shell to the push properties of the app's first module project.
 */
package com.galvedor.server.push;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.prop.PushProps;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.SystemApp;
import com.galvedor.server.db.DBFunctions;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.web.ICommonServletInterface;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import nl.martijndwars.webpush.Encoding;
import nl.martijndwars.webpush.Notification;
import nl.martijndwars.webpush.PushService;
import nl.martijndwars.webpush.Subscription;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements the common servlet interface. The constructor is package-private, so instances are
 * created from within this package with the server shell they look apps up in.
 */
public class PushNotificationHandler implements ICommonServletInterface {

    /**
     * A request is handled only when its URI starts with this prefix and has at least one more
     * character, which handle uses as the action name.
     */
    public static final String BASE_REQUEST_URI = "/iizi-push/";
    /**
     * Carries the device ID on every request. It must parse as a UUID, or the request is answered
     * with 400 before the body is read.
     */
    public static final String HEADER = "X-iizi";
    public static final String AUTH_REALM = "Push Notifications";
    /**
     * These action names must match the text after the prefix exactly, including case, in the
     * switch of handle.
     */
    public static final String KEYS = "keys";
    public static final String SUBSCRIPTION_COUNT = "count";
    public static final String GET_SUBSCRIPTIONS = "get_subs";
    public static final String RESET = "reset";
    public static final String SUBSCRIPTIONS_LIST = "list";
    public static final String SUBSCRIBE = "subscribe";
    public static final String UNSUBSCRIBE = "unsubscribe";
    public static final String PUSH = "push";
    
    /**
     * Every handler that validates an app ID sends these three messages with status 410, and no
     * JSON body follows them.
     */
    public static final String APP_ID_NOT_FOUND = "App ID not found"; // HTTP Code 410
    public static final String SERVER_NO_KEYS = "Server is not configured for push notification"; // HTTP Code 410
    public static final String APP_ERR_NO_KEYS = "Application is not configured for push notification"; // HTTP Code 410
    /**
     * Sent with 400 by subscribe and unsubscribe when the body has no "s" member that is a JSON
     * object.
     */
    public static final String NO_SUBSCRIPTIONS_ERR = "Missing subscriptions";
    public static final String INVALID_SUBSCRIPTION_ERR = "Invalid subscription";

    /**
     * Used both to require text after the prefix and to cut out the action name. For example,
     * "/iizi-push/count" gives "count".
     */
    private static final int prefixLength = BASE_REQUEST_URI.length();

    /**
     * Supplies the application lookup by ID and the external base URL used as the VAPID subject
     * when pushing.
     */
    private final ServerShell serverShell;

    private int requestCounter;

    PushNotificationHandler(final ServerShell serverShell) {
        this.serverShell = serverShell;
        // The Web Push service encrypts and signs with the BouncyCastle provider
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Returns false for a wrong prefix, a non-POST method or an unknown action, which leaves the
     * request to the caller. A missing or non-UUID device header is answered with 400 and returns
     * true. JSONExceptions raised while parsing the body or inside any handler are logged and
     * rethrown as IOException.
     */
    @Override
    public boolean handle(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // Stays false unless one of the action handlers below runs.
        boolean handled = false;
        final String uri = req.getRequestURI();
        // De: /iizi-push/keys
        // à:            keys
        if (uri.startsWith(BASE_REQUEST_URI) && uri.length() > prefixLength) {
            // Jusqu'ici : le préfixe est ok
            System.out.println("WS-Request = " + req.getRequestURL());
            // Only POST is handled. GET and every other method fall through with false, even on a
            // matching URI.
            if ("POST".equals(req.getMethod())) {
                // Tous nos services sont POST
                final String device = req.getHeader(HEADER);
                if (device == null) {
                    // Cet entête est requis
                    ILog.WARNING(getClass(), "REST push notification request " + uri + " from " + req.getRemoteAddr() + " does not specify the '" + HEADER + "' header for the Device ID");
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return true;
                }
                try {
                    // Used only for its exception, to reject headers that are not UUIDs.
                    // getSubscriptionCount(String) adds a check for 36 characters on top of this.
                    UUID.fromString(device);
                } catch (final IllegalArgumentException wid) {
                    // String pas un UUID
                    ILog.WARNING(getClass(), "REST push notification request " + uri + " from " + req.getRemoteAddr() + " has an invalid '" + HEADER + "' header, invalid UUID: '" + device + "'");
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return true;
                }
                try {
                    // The reader is closed when dispatch ends. The body must be a single JSON
                    // object; an array or empty text makes JSONTokener throw a JSONException,
                    // which is caught below.
                    try (final BufferedReader reader = req.getReader()) {
                        final JSONObject data = new JSONObject(new JSONTokener(reader));
                        final Enumeration<String> headerNames = req.getHeaderNames();
                        while (headerNames.hasMoreElements()) {
                            final String headerName = headerNames.nextElement();
                            // The Authorization header is left out of the header dump, so Basic
                            // credentials are not printed with the request.
                            if ("Authorization".equalsIgnoreCase(headerName)) {
                                continue;
                            }
                            final Enumeration<String> headers = req.getHeaders(headerName);
                            while (headers.hasMoreElements()) {
                                System.out.println(" - " + headerName + " = " + headers.nextElement());
                            }
                        }
                        System.out.println("WS-Request from " + req.getRemoteAddr() + ", device = " + device + ", JSON =\n" + data.toString(2) + "\n");
                        // A suffix with anything extra, such as "keys/" from "/iizi-push/keys/",
                        // matches no case and leaves handled false.
                        switch (uri.substring(prefixLength)) {
                            case KEYS:
                                handled = handleKeys(device, data, req, resp);
                                break;
                            case RESET:
                                handled = handleReset(device, data, req, resp);
                                break;
                            case SUBSCRIPTION_COUNT:
                                handled = handleCount(device, data, req, resp);
                                break;
                            case SUBSCRIPTIONS_LIST:
                                handled = handleList(device, data, req, resp);
                                break;
                            case SUBSCRIBE:
                                handled = handleSubscribe(device, data, req, resp);
                                break;
                            case UNSUBSCRIBE:
                                handled = handleUnsubscribe(device, data, req, resp);
                                break;
                            case GET_SUBSCRIPTIONS:
                                handled = handleGetSubscriptions(device, data, req, resp);
                                break;
                            case PUSH:
                                handled = handlePush(device, data, req, resp);
                                break;
                            // Ignorer les autres
                        }
                    }
                } catch (final JSONException jsone) {
                    // The exception is logged with the request and then rethrown, so the container
                    // produces the error response, not this handler.
                    final String msg = "Failed parsing request data, device UUID = " + device;
                    ILog.SEVERE(getClass(), msg, req, jsone);
                    throw new IOException(msg, jsone);
                }
            }
        }
        return handled;
    }

    /**
     * Scans every Authorization header for the first one whose scheme is "Basic", compared without
     * case. It decodes the rest as UTF-8 "user:password" and splits at the first colon, so a
     * password may itself contain colons. The user is trimmed and lowercased but the password is
     * kept as sent. For example, a decoded "Admin : p:w" gives {"admin", " p:w"}. On any failure
     * it sends 401 and returns null, so callers must return at once without writing anything more.
     */
    private String[] authenticateBasic(final String device, final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        try {
            String basicAuth;
            for (final Enumeration<String> typeEnum = req.getHeaders("Authorization"); typeEnum.hasMoreElements();) {
                basicAuth = typeEnum.nextElement().trim();
                final int type = basicAuth.indexOf(' ');
                // type > 0 requires a non-empty scheme before the first space. Headers with other
                // schemes are skipped and the loop goes on to the next one.
                if (type > 0) {
                    if (basicAuth.substring(0, type).equalsIgnoreCase("Basic")) {
                        basicAuth = new String(Utilities.decodeBase64(basicAuth.substring(type + 1).trim()), Utilities.UTF8);
                        final int colonOffset = basicAuth.indexOf(':');
                        if (colonOffset >= 0) {
                            return new String[]{basicAuth.substring(0, colonOffset).trim().toLowerCase(Locale.ENGLISH), basicAuth.substring(colonOffset + 1)};
                        }
                        // A decoded value without a colon ends the search, so later Authorization
                        // headers are not examined.
                        ILog.SEVERE(getClass(), "Basic Authorization (\"" + basicAuth + "\") does not specify password for request " + req.getRequestURL() + " from " + req.getRemoteAddr(), typeEnum);
                        break; // Le mot de passe n'est pas spécifié - comme si l'utilisateur n'était pas fourni
                    }
                }
            }
            ILog.SEVERE(getClass(), "Request " + req.getRequestURL() + " from " + req.getRemoteAddr() + " is not authenticated");
        } catch (final IllegalArgumentException iae) {
            ILog.SEVERE(getClass(), "Basic Authorization Base64 decoding failed for request " + req.getRequestURL() + " from " + req.getRemoteAddr(), iae);
        }
        sendUnauthorized(resp);
        return null; // L'utilisateur ne peut pas être authentifié
    }

    /**
     * The WWW-Authenticate header asks the client for Basic credentials in this realm. It is sent
     * both when no usable header exists and when the credentials match no user.
     */
    private static void sendUnauthorized(final HttpServletResponse resp) throws IOException {
        // Send 'Unauthorized'
        resp.setHeader("WWW-Authenticate", "Basic realm=\"" + AUTH_REALM + "\"");
        resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
    }

    private static void writeJsonResponse(final JSONObject data, final HttpServletResponse resp) throws IOException {
        resp.setCharacterEncoding("UTF-8");
        resp.setContentType("application/json;charset=utf-8");
        resp.setHeader("Pragma", "no-cache");
        resp.setHeader("Cache-Control", "no-cache");
        final byte[] bytes = data.toString().getBytes(StandardCharsets.UTF_8);
        resp.setContentLength(bytes.length);
        try (final OutputStream out = resp.getOutputStream()) {
            out.write(bytes);
        }
    }

    /**
     * Replies {"v": publicKey} with the VAPID public key that clients need to subscribe. The key
     * is the system key for an empty or "*"-prefixed app ID, and the app's own key otherwise.
     * Every outcome, including each 410 error, returns true.
     */
    private boolean handleKeys(final String device, final JSONObject data, final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        final String appID = data.optString("a", "");
        JSONObject jsonResp = null;
        if (appID.isEmpty() || appID.startsWith("*")) {
            // APP ID sans clés
            final String sysAppID = "*";
            final String key = SystemApp.getPublicVAPIDKey();
            if (key == null) {
                resp.sendError(410, SERVER_NO_KEYS);
                return true;// L'identifiant ne peut être authentifié
            }
            jsonResp = new JSONObject();
            jsonResp.put("v", key);
        } else {
            // APP ID with keys
            final AppFactory app = serverShell.getApplication(appID);
            if (app == null) {
                resp.sendError(410, APP_ID_NOT_FOUND);
                return true; // L'identifiant de l'application ne peut être authentifié
            }
            // Only the first module project of the app is consulted for push properties.
            final PushProps pushProps = app.getModuleProjects()[0].getPushProps();
            if (pushProps != null) {
                final String key = pushProps.getPublicVAPIDKey();
                if (key != null) {
                    jsonResp = new JSONObject();
                    jsonResp.put("v", key);
                }
            }
            // jsonResp is still null here when either the push properties or their public key are
            // missing, and both cases get the same 410 message.
            if (jsonResp == null) {
                // App found but VAPID keys not configured
                resp.sendError(410, APP_ERR_NO_KEYS);
                return true;
            }
        }
        // Ok, respond
        writeJsonResponse(jsonResp, resp);
        return true;
    }

    /**
     * Deletes every subscription of the device UUID given in the body member "u", not the one in
     * the header, and replies {"c": rowsDeleted}. A missing "u" makes getString throw, which gives
     * 400, and a database failure gives 500.
     */
    private boolean handleReset(final String device, final JSONObject data, final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // Remove all subscriptions for the given device
        String domain = "???";
        ILog.INFO(getClass(), "REST request: reset push notification subscriptions from domain " + domain + " for device: " + data.toString());
        String deviceUUID = null;
        try {
            // Device UUID
            deviceUUID = data.getString("u");
            JSONObject jsonResp = new JSONObject();
            // reset runs before the response is written, so a failed delete never produces a
            // partial JSON reply.
            jsonResp.put("c", reset(deviceUUID));
            writeJsonResponse(jsonResp, resp);
        } catch (final JSONException je) {
            ILog.SEVERE(getClass(), "Failed retrieving the device UUID to reset all its push notification subscriptions", je);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } catch (final SQLException sqle) {
            ILog.SEVERE(getClass(), "Failed removing push notification subscriptions for device UUID " + deviceUUID, sqle);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return true;
    }

    /**
     * Deletes across all apps and topics for the device and returns how many rows went, 0 when
     * there were none. A NotFoundException from DBFunctions is wrapped in SQLException so callers
     * handle a single type.
     */
    public int reset(final String deviceUUID) throws SQLException {
        try {
            return DBFunctions.getInstance().execute((conn) -> {
                try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM IZS.SUBSCRIPTIONS WHERE device_uuid=?")) {
                    stmt.setString(1, deviceUUID);
                    return stmt.executeUpdate();
                }
            });
        } catch (final NotFoundException nfe) {
            throw new SQLException(nfe);
        }
    }

    /**
     * Counts subscriptions in one of two modes chosen by the boolean "d", which is false when
     * absent. With "d" true, it counts by the header device UUID alone and needs no credentials.
     * Otherwise it requires Basic credentials and counts the user's rows for app "a" and topic
     * "t". Here an app ID such as "*x" is kept as given and not mapped to "*". The reply is {"c":
     * count}.
     */
    private boolean handleCount(final String device, final JSONObject data, final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        ILog.INFO(getClass(), "REST request " + req.getRemoteAddr() + ": get push notification subscriptions count: " + data.toString());
        final boolean reset = data.optBoolean("d");
        String userID = null;
        String password = null;
        String appID = null;
        String topic = null;
        JSONObject jsonResp;
        try {
            if (reset) {
                // we can only use the device UUID
                jsonResp = new JSONObject();
                jsonResp.put("c", getSubscriptionCount(device));
            } else {
                final String[] credentials = authenticateBasic(device, req, resp);
                if (credentials == null) {
                    return true; // erreur d'authentification déjà signalée
                }
                userID = credentials[0];
                password = credentials[1];
                // optString returns an empty string for a missing "a", which becomes "*". A
                // missing "t" stays empty and so matches rows stored with the empty default topic
                // of handleSubscribe.
                appID = data.optString("a");
                if (appID == null || appID.isEmpty()) {
                    appID = "*";
                }
                topic = data.optString("t");
                jsonResp = new JSONObject();
                jsonResp.put("c", getSubscriptionCount(userID, password, appID, topic));
            }
        } catch (final NotFoundException nfe) {
            sendUnauthorized(resp);
            return true;
        } catch (final SQLException sqle) {
            // userID is still null in the device mode, which picks the device wording for both the
            // log and the error message.
            final String params = userID == null ? "for device UUID " + device : "user " + userID + ", app ID " + appID + ", topic " + topic;
            ILog.SEVERE(getClass(), "Failed getting the count of push notification subscriptions count (reset mode = " + reset + ") for " + params + " from " + req.getRequestURL() + " requested from device " + device, sqle);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, params);
            return true;
        }
        writeJsonResponse(jsonResp, resp);
        return true;
    }

    /**
     * Rejects anything that is not exactly 36 characters, then any text that is not a UUID, both
     * with IllegalArgumentException. COUNT(*) always yields one row, so the 0 fallback only covers
     * an empty result set.
     */
    public int getSubscriptionCount(final String deviceUUID) throws SQLException, NotFoundException {
        if (deviceUUID.length() != 36) {
            throw new IllegalArgumentException("deviceUUID must be 36 characters long");
        }
        UUID.fromString(deviceUUID);
        return ((Integer) DBFunctions.getInstance().execute((conn) -> {
            try (PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM IZS.SUBSCRIPTIONS WHERE device_uuid=?")) {
                stmt.setString(1, deviceUUID);
                try (final ResultSet rs = stmt.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        }));
    }

    /**
     * Rejects null arguments with a NullPointerException that names the argument. The user lookup
     * and the count run in one execute call and so share a connection. A failed lookup throws
     * NotFoundException out of the lambda. Rows stored without a user never match uid=?, because
     * an SQL NULL equals no value.
     */
    public int getSubscriptionCount(final String userID, final String password, final String appID, final String topic) throws SQLException, NotFoundException {
        if (userID == null) {
            throw new NullPointerException("userID is null");
        }
        if (password == null) {
            throw new NullPointerException("password is null");
        }
        if (appID == null) {
            throw new NullPointerException("appID is null");
        }
        if (topic == null) {
            throw new NullPointerException("topic is null");
        }
        return ((Integer) DBFunctions.getInstance().execute((conn) -> {
            // Récupérer l'id de l'utilisateur
            final AuthenticatedUser user = UserAuthentication.getInstance().getUser(conn, userID, password);
            if (user == null) {
                throw new NotFoundException("User ID not found or password doesn't match");
            }
            final long uid = user.getBasicUserInfo().id;
            try (PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM IZS.SUBSCRIPTIONS WHERE uid=? AND app_id=? AND topic=?")) {
                stmt.setLong(1, uid);
                stmt.setString(2, appID);
                stmt.setString(3, topic);
                try (final ResultSet rs = stmt.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        }));
    }

    /**
     * Lists, without credentials, every row of the header device as {"a": appID, "t": topic, "s":
     * providers}, ordered by sid. A device with no rows gets {"subscriptions": []}. Stored text
     * that is not a JSON object throws a JSONException, which handle turns into an IOException.
     */
    private boolean handleList(final String device, final JSONObject data, final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        JSONObject jsonResp = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        jsonResp.put("subscriptions", jsonArray);
        // The subscriptions of the device: app ID, topic and subscriptions by provider
        try {
            for (final String[] row : querySubscriptions("device_uuid=?", device)) {
                jsonArray.put(new JSONObject().put("a", row[0]).put("t", row[1]).put("s", new JSONObject(row[2])));
            }
        } catch (final SQLException | NotFoundException e) {
            ILog.SEVERE(getClass(), "Failed listing the push notification subscriptions of device UUID " + device, e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return true;
        }
        writeJsonResponse(jsonResp, resp);
        return true;
    }

    /**
     * Checks that the app has VAPID keys and that "s" maps each provider name to a JSON object. It
     * then replaces the device's rows for that app and topic with one row that holds all of "s".
     * When an Authorization header is present, the row is tied to the authenticated user;
     * otherwise its uid is NULL. The reply is the request body with "ok": true added.
     */
    private boolean handleSubscribe(final String device, final JSONObject data, final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        String appID = data.optString("a", "");
        final String topic = data.optString("t", "");
        final String subject = "Request register push subscriptions for " + req.getRemoteAddr() + ", appID = '" + appID + "', topic = '" + topic + "'";
        ILog.INFO(getClass(), subject + " received");
        if (appID.isEmpty() || appID.startsWith("*")) {
            // APP ID sans clés
            appID = "*";
            final String publicKey = SystemApp.getPublicVAPIDKey();
            if (publicKey == null) {
                resp.sendError(410, SERVER_NO_KEYS);
                return true; // L'identifiant ne peut être authentifié
            }
        } else {
            // APP ID with keys
            final AppFactory app = serverShell.getApplication(appID);
            if (app == null) {
                resp.sendError(410, APP_ID_NOT_FOUND);
                return true; // L'identifiant de l'application ne peut être authentifié
            }
            String publicKey = null;
            final PushProps pushProps = app.getModuleProjects()[0].getPushProps();
            // The assignment inside the condition only feeds the null test; the key itself is not
            // used further in this method.
            if (pushProps == null || ((publicKey = pushProps.getPublicVAPIDKey()) == null)) {
                resp.sendError(410, APP_ERR_NO_KEYS);
                return true;
            }
        }
        final JSONObject subs = data.optJSONObject("s");
        if (subs == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, NO_SUBSCRIPTIONS_ERR);
            return true;
        }
        // On teste maintenant toutes les souscriptions
        System.out.println("=====\nRegister subscriptions for " + req.getRemoteAddr() + ", appID = '" + appID + "', topic = '" + topic + "':");
        // One provider whose value is not an object rejects the whole request with 400 before
        // anything is stored.
        for (final String provider : subs.keySet()) {
            final JSONObject sub = subs.optJSONObject(provider);
            if (sub == null) {
                final String text = INVALID_SUBSCRIPTION_ERR + ": provider " + provider + " data not present";
                ILog.WARNING(getClass(), text + ": " + subject + " failed: " + text);
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, text);
                return true;
            }
            // Souscription valide
            System.out.println(" - provider '" + provider + "' => " + sub.toString(2));
        }
        System.out.println("=====\n");
        // The subscriptions replace those of the device for the app and topic, under the user of the credentials if given
        final String[] credentials = req.getHeader("Authorization") != null ? authenticateBasic(device, req, resp) : null;
        if (credentials == null && req.getHeader("Authorization") != null) {
            return true; // erreur d'authentification déjà signalée
        }
        // appID is reassigned above, so the lambda needs this final copy.
        final String subscriptionAppID = appID;
        try {
            DBFunctions.getInstance().execute((conn) -> {
                final Long uid;
                if (credentials != null) {
                    final AuthenticatedUser user = UserAuthentication.getInstance().getUser(conn, credentials[0], credentials[1]);
                    if (user == null) {
                        throw new NotFoundException("User ID not found or password doesn't match");
                    }
                    uid = user.getBasicUserInfo().id;
                } else {
                    uid = null;
                }
                // Deleting before inserting leaves one row per device, app and topic. For example,
                // subscribing twice to topic "news" ends with a single row holding the later "s".
                deleteSubscriptions(conn, device, subscriptionAppID, topic);
                try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO IZS.SUBSCRIPTIONS (device_uuid, uid, app_id, topic, subscription) VALUES (?,?,?,?,?)")) {
                    stmt.setString(1, device);
                    // The explicit BIGINT type lets a null uid be bound as SQL NULL for anonymous
                    // subscriptions.
                    stmt.setObject(2, uid, Types.BIGINT);
                    stmt.setString(3, subscriptionAppID);
                    stmt.setString(4, topic);
                    stmt.setString(5, subs.toString());
                    return stmt.executeUpdate();
                }
            });
        } catch (final NotFoundException nfe) {
            sendUnauthorized(resp);
            return true;
        } catch (final SQLException sqle) {
            ILog.SEVERE(getClass(), subject + " failed", sqle);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return true;
        }
        // The request body object itself is reused as the reply, so the client gets back what it
        // sent plus "ok".
        data.put("ok", true);
        writeJsonResponse(data, resp);
        return true;
    }

    /**
     * Applies the same app and "s" checks as subscribe, then deletes every row of the header
     * device for that app and topic, whatever providers "s" lists. No credentials are asked for.
     * The reply is {"ok": true} even when no row matched.
     */
    private boolean handleUnsubscribe(final String device, final JSONObject data, final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        String appID = data.optString("a", "");
        final String topic = data.optString("t", "");
        final String subject = "Request cancel push subscriptions for " + req.getRemoteAddr() + ", appID = '" + appID + "', topic = '" + topic + "'";
        ILog.INFO(getClass(), subject + "  received");
        if (appID.isEmpty() || appID.startsWith("*")) {
            // APP ID sans clés
            appID = "*";
            final String publicKey = SystemApp.getPublicVAPIDKey();
            if (publicKey == null) {
                resp.sendError(410, SERVER_NO_KEYS);
                return true; // L'identifiant ne peut etre authentifie
            }
        } else {
            // APP ID with keys
            final AppFactory app = serverShell.getApplication(appID);
            if (app == null) {
                resp.sendError(410, APP_ID_NOT_FOUND);
                return true; // L'identifiant de l'application ne peut etre authentifie
            }
            String publicKey = null;
            final PushProps pushProps = app.getModuleProjects()[0].getPushProps();
            if (pushProps == null || ((publicKey = pushProps.getPublicVAPIDKey()) == null)) {
                resp.sendError(410, APP_ERR_NO_KEYS);
                return true; // L'identifiant de l'application ne peut etre authentifie
            }
        }
        final JSONObject subs = data.optJSONObject("s");
        if (subs == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, NO_SUBSCRIPTIONS_ERR);
            return true;
        }
        System.out.println("=====\nCancel subscriptions for " + req.getRemoteAddr() + ", appID = '" + appID + "', topic = '" + topic + "':");
        for (final String provider : subs.keySet()) {
            final JSONObject sub = subs.optJSONObject(provider);
            if (sub == null) {
                final String text = INVALID_SUBSCRIPTION_ERR + ": provider " + provider + " data not present";
                ILog.WARNING(getClass(), text + ": " + subject + " failed: " + text);
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, text);
                return true;
            }
            // Souscription valide
            System.out.println(" - provider '" + provider + "' => " + sub.toString(2));
        }
        System.out.println("=====\n");
        // appID is reassigned above, so the lambda needs this final copy.
        final String subscriptionAppID = appID;
        try {
            DBFunctions.getInstance().execute((conn) -> deleteSubscriptions(conn, device, subscriptionAppID, topic));
        } catch (final SQLException | NotFoundException e) {
            ILog.SEVERE(getClass(), subject + " failed", e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return true;
        }
        final JSONObject jsonResp = new JSONObject();
        jsonResp.put("ok", true);
        writeJsonResponse(jsonResp, resp);
        return true;
    }

    /**
     * Requires Basic credentials before reading the body. It reads the members "app_id" and
     * "topic", not "a" and "t" as the other handlers do, and replies {"c": flag, "s":
     * [providers...]} with the user's subscriptions for that app and topic.
     */
    private boolean handleGetSubscriptions(final String device, final JSONObject data, final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // authentifier l'utilisateur
        final String[] credentials = authenticateBasic(device, req, resp);
        if (credentials == null) {
            // Déjà signalé comme non autorisé
            return true;
        }
        String appID = data.optString("app_id");
        if (appID == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing 'app_id' member");
            return true;
        }
        final String topic = data.optString("topic");
        if (topic == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing 'topic' member");
            return true;
        }
        // The app check comes after authentication, so bad credentials get 401 even for an unknown
        // app.
        if (appID.isEmpty() || appID.startsWith("*")) {
            // APP ID sans clés
            appID = "*";
            final String publicKey = SystemApp.getPublicVAPIDKey();
            if (publicKey == null) {
                resp.sendError(410, SERVER_NO_KEYS);
                return true; // L'identifiant ne peut être authentifie
            }
        } else {
            // APP ID with keys
            final AppFactory app = serverShell.getApplication(appID);
            if (app == null) {
                resp.sendError(410, APP_ID_NOT_FOUND);
                return true; // L'identifiant de l'application ne peut etre authentifie
            }
            String publicKey = null;
            final PushProps pushProps = app.getModuleProjects()[0].getPushProps();
            if (pushProps == null || ((publicKey = pushProps.getPublicVAPIDKey()) == null)) {
                resp.sendError(410, APP_ERR_NO_KEYS);
                return true; // L'identifiant de l'application ne peut etre authentifie
            }
        }
        // The subscriptions of the user for the app and topic; "c" tells that this device has none (it subscribes again)
        final JSONArray subscriptions = new JSONArray();
        // The flag starts true and turns false once any returned row belongs to the header device.
        // For example, rows from devices A and B with a request from B give false, and no rows at
        // all give true.
        boolean reset = true;
        try {
            // The user lookup runs in its own execute call, and querySubscriptions then opens
            // another one.
            final AuthenticatedUser user = (AuthenticatedUser) DBFunctions.getInstance().execute((conn) -> UserAuthentication.getInstance().getUser(conn, credentials[0], credentials[1]));
            if (user == null) {
                sendUnauthorized(resp);
                return true;
            }
            for (final String[] row : querySubscriptions("uid=? AND app_id=? AND topic=?", user.getBasicUserInfo().id, appID, topic)) {
                // Only the stored provider JSON of each row goes into the reply; its app, topic
                // and device are dropped.
                subscriptions.put(new JSONObject(row[2]));
                reset &= !device.equals(row[3]);
            }
        } catch (final SQLException | NotFoundException e) {
            ILog.SEVERE(getClass(), "Failed getting the push notification subscriptions of user " + credentials[0], e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return true;
        }
        final JSONObject jsonResp = new JSONObject();
        jsonResp.put("c", reset);
        jsonResp.put("s", subscriptions);
        writeJsonResponse(jsonResp, resp);
        return true;
    }

    /**
     * Requires Basic credentials that match a user, then sends message "m" to every provider entry
     * of every row stored for app "a" and topic "t", whatever device or user stored them. Failures
     * on single sends are logged and skipped. The reply is {"c": n}, where n counts only sends the
     * push service accepted with a 2xx status.
     */
    private boolean handlePush(final String device, final JSONObject data, final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // authentifier l'utilisateur
        final String[] credentials = authenticateBasic(device, req, resp);
        if (credentials == null) {
            // Déjà signalé comme non autorisé
            return true;
        }
        String appID = data.optString("a", "");
        final String topic = data.optString("t", "");
        if (appID.isEmpty() || appID.startsWith("*")) {
            // APP ID sans clés
            appID = "*";
            final String publicKey = SystemApp.getPublicVAPIDKey();
            if (publicKey == null) {
                resp.sendError(410, SERVER_NO_KEYS);
                return true; // L'identifiant ne peut être authentifie
            }
        } else {
            // APP ID with keys
            final AppFactory app = serverShell.getApplication(appID);
            if (app == null) {
                resp.sendError(410, APP_ID_NOT_FOUND);
                return true; // L'identifiant de l'application ne peut etre authentifie
            }
            String publicKey = null;
            final PushProps pushProps = app.getModuleProjects()[0].getPushProps();
            if (pushProps == null || ((publicKey = pushProps.getPublicVAPIDKey()) == null)) {
                resp.sendError(410, APP_ERR_NO_KEYS);
                return true; // L'identifiant de l'application ne peut etre authentifie
            }
        }
        // The message "m" goes to each subscription of the app and topic, signed with the VAPID keys of the app
        final PushProps keys = appID.equals("*") ? SystemApp.getModuleRoot().getPushProps() : serverShell.getApplication(appID).getModuleProjects()[0].getPushProps();
        int sent = 0;
        try {
            if (DBFunctions.getInstance().execute((conn) -> UserAuthentication.getInstance().getUser(conn, credentials[0], credentials[1])) == null) {
                sendUnauthorized(resp);
                return true;
            }
            final PushService service = new PushService();
            // The key pair is set only when a private key is configured. The subject is added only
            // for an https base URL.
            if (keys.getPrivateVAPIDKey() != null) {
                service.setPublicKey(keys.getPublicVAPIDKey());
                service.setPrivateKey(keys.getPrivateVAPIDKey());
                final String baseURL = serverShell.getExternalWebServerBaseURL();
                if (baseURL != null && baseURL.startsWith("https://")) {
                    service.setSubject(baseURL);
                }
            }
            // Any JSON value is turned into text. For example, {"m": {"x": 1}} sends {"x":1}, and
            // a missing "m" sends an empty message.
            final String message = data.opt("m") != null ? data.get("m").toString() : "";
            for (final String[] row : querySubscriptions("app_id=? AND topic=?", appID, topic)) {
                final JSONObject providers = new JSONObject(row[2]);
                for (final String provider : providers.keySet()) {
                    final JSONObject sub = providers.optJSONObject(provider);
                    final JSONObject subKeys = sub != null ? sub.optJSONObject("keys") : null;
                    // Provider entries without a "keys" object or an "endpoint" are skipped
                    // silently and do not count toward "c".
                    if (subKeys == null || !sub.has("endpoint")) {
                        continue;
                    }
                    try {
                        // The payload is encrypted with AES128GCM using the subscription's p256dh
                        // and auth keys. A missing key member throws a JSONException, which the
                        // catch below logs like any other failed send.
                        final int status = service.send(new Notification(new Subscription(sub.getString("endpoint"),
                                new Subscription.Keys(subKeys.getString("p256dh"), subKeys.getString("auth"))), message), Encoding.AES128GCM).getStatusLine().getStatusCode();
                        // Only 2xx counts. For example, 201 adds one to the count, while 404 or
                        // 410 from the push service is only logged.
                        if (status >= 200 && status < 300) {
                            sent++;
                        } else {
                            ILog.WARNING(getClass(), "Push notification to " + sub.getString("endpoint") + " refused with HTTP status " + status);
                        }
                    } catch (final Exception e) {
                        ILog.WARNING(getClass(), "Failed sending push notification to " + sub.optString("endpoint") + " of provider " + provider, e);
                    }
                }
            }
        } catch (final SQLException | NotFoundException | GeneralSecurityException e) {
            ILog.SEVERE(getClass(), "Failed sending the push notifications of app ID " + appID + ", topic " + topic, e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return true;
        }
        final JSONObject jsonResp = new JSONObject();
        jsonResp.put("c", sent);
        writeJsonResponse(jsonResp, resp);
        return true;
    }

    /**
     * @return the rows {app ID, topic, subscriptions, device UUID} of IZS.SUBSCRIPTIONS that match the condition
     */
    private static List<String[]> querySubscriptions(final String condition, final Object... values) throws SQLException, NotFoundException {
        // The condition is pasted into the SQL text, and values are bound to its placeholders in
        // order with setObject, so the number of values must equal the number of "?" marks.
        // Callers supply fixed condition text and pass all variable data as values. When nothing
        // matches, the result is an empty list.
        return DBFunctions.getInstance().execute((conn) -> {
            try (PreparedStatement stmt = conn.prepareStatement("SELECT app_id, topic, subscription, device_uuid FROM IZS.SUBSCRIPTIONS WHERE " + condition + " ORDER BY sid")) {
                for (int i = 0; i < values.length; i++) {
                    stmt.setObject(i + 1, values[i]);
                }
                final ArrayList<String[]> rows = new ArrayList<>();
                try (final ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        rows.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)});
                    }
                }
                return rows;
            }
        });
    }

    /**
     * Works on the caller's connection, so in handleSubscribe it runs inside the same execute call
     * as the insert that follows it. All three columns must match exactly, so rows stored under
     * "*" are removed only by a "*" app ID. Returns the number of rows deleted.
     */
    private static int deleteSubscriptions(final Connection conn, final String device, final String appID, final String topic) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM IZS.SUBSCRIPTIONS WHERE device_uuid=? AND app_id=? AND topic=?")) {
            stmt.setString(1, device);
            stmt.setString(2, appID);
            stmt.setString(3, topic);
            return stmt.executeUpdate();
        }
    }

}
