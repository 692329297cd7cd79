package com.galvedor.server.client;

import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.user.SessionUserIdentifier;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

/**
 * The parameters of a client request query ("name=value" pairs separated by '&amp;', URL encoded):
 * the application ("app") and user ("user") it names, and any other parameter by name.
 */
public class ClientParams
{
    /** The query, never null */
    public final String                 query;

    /** The application named by the "app" parameter, null when none or without a server to find it */
    public final AppFactory             app;

    /** The user named by the "user" parameter, null when none */
    public final SessionUserIdentifier  user;

    /** Why the query is invalid, null when it is valid */
    public final String                 error;

    private final HashMap<String, String> parameters = new HashMap<>();

    /**
     * @param server        the server to find the application in, null to leave it unresolved
     * @param query         the query, may be null
     * @param forSession    the query opens a client session: it must name the application and the
     *                      user, unless it reconnects to a session ("reconnect")
     */
    public ClientParams(final ServerShell server, final String query, final boolean forSession)
    {
        // A null query is treated as empty, which gives no parameters.
        this.query = query != null ? query : "";
        String err = null;
        for (final String part : this.query.split("&"))
        {
            // Empty parts, from "&&" or a leading or trailing '&', are skipped.
            if (part.isEmpty())
                continue;
            final int eq = part.indexOf('=');
            try
            {
                // The split is at the first '=' only, so a value may contain '='; a part without
                // '=' gets the value "". URLDecoder also turns '+' into a space.
                final String name = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
                final String value = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
                // The first occurrence wins: "app=a&app=b" gives "a".
                parameters.putIfAbsent(name, value);
            }
            catch (IllegalArgumentException e)
            {
                // Decoding stops at the first malformed part; the parts read before it are kept,
                // but app and user are not resolved.
                err = "invalid encoding of parameter \"" + part + "\"";
                break;
            }
        }

        AppFactory appFactory = null;
        SessionUserIdentifier userIdentifier = null;
        if (err == null)
        {
            final String appId = parameters.get("app");
            // Without a server the application stays null and no error is raised.
            if (appId != null && server != null)
            {
                appFactory = server.getApplication(appId);
                if (appFactory == null)
                    err = "unknown application \"" + appId + "\"";
            }
            final String userId = parameters.get("user");
            if (userId != null)
                userIdentifier = new SessionUserIdentifier(userId);
            // An unknown application takes precedence over a missing user; "reconnect" exempts the
            // query even when its value is empty.
            if (err == null && forSession && !parameters.containsKey("reconnect"))
            {
                if (appId == null)
                    err = "missing application (\"app\")";
                else if (userId == null)
                    err = "missing user (\"user\")";
            }
        }
        this.app = appFactory;
        this.user = userIdentifier;
        this.error = err;
    }

    /**
     * @return the decoded value of the parameter, "" for a parameter without value, null when absent
     */
    public String getParameterValue(final String name)
    {
        return parameters.get(name);
    }

    /**
     * @return the names of the parameters
     */
    public Set<String> getParameterNames()
    {
        return Collections.unmodifiableSet(parameters.keySet());
    }
}
