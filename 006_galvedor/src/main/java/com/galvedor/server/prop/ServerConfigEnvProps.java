package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A server configuration environment of the server settings. The applications of the server run in one environment, that
 * restricts the domains and protocol they are reached by and the sessions of their users, and holds the server application
 * setups of the plug-ins ({@link IServerApplicationSetup}) and the applications ({@link ServerAppConfig}) of the environment.
 */
public class ServerConfigEnvProps extends PropCnr {

    private static final String ALLOWED_DOMAINS = "allowedDomains", REQUIRE_TLS = "requireTLS",
            ALLOW_PARALLEL_SESSIONS = "allowParallelSessions", MAX_CLIENTS_PER_APP_SESSION = "maxClientsPerAppSession",
            APP_TIMEOUT = "appTimeout";

    public ServerConfigEnvProps () {
        super();
    }

    public ServerConfigEnvProps (Atom name) {
        super(name);
    }

    @Override
    public ServerConfigEnvProps clone () {
        try {
            return (ServerConfigEnvProps)super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new InternalError("Shouldn't be", e);
        }
    }

    public String getDescription () {
        return getString(Atom.DESCR);
    }

    /**
     * @return The comma separated domains that the environment is restricted to, or null if it is not restricted.
     */
    public String getAllowedDomains () {
        return getString(ALLOWED_DOMAINS);
    }

    /**
     * @return The domains in lower case that the environment is restricted to; empty if it is not restricted.
     */
    public Set<String> getAllowedDomainSet () {
        // LinkedHashSet keeps the configured order and drops duplicates after lower-casing, e.g.
        // "A.com, a.com,,b.com" gives {a.com, b.com}. A value of only commas or spaces gives an
        // empty set, which means unrestricted.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        String domains = getAllowedDomains();
        if (domains != null) {
            StringTokenizer st = new StringTokenizer(domains, ",");
            while (st.hasMoreTokens()) {
                String domain = st.nextToken().trim().toLowerCase(Locale.ROOT);
                if (! domain.isEmpty()) {
                    set.add(domain);
                }
            }
        }
        return set;
    }

    /**
     * Checks whether a request to a host can reach the environment.
     *
     * @param host The host name of the request.
     * @param secured Whether the request came over TLS.
     * @return true if the host is one of the allowed domains (a domain "*.name" allows the sub-domains of name), or the
     *         environment is not restricted, and TLS is used if it is required.
     */
    public boolean isDomainAccessAllowed (String host, boolean secured) {
        // TLS is checked first, so a required TLS refuses a non-TLS request even when the domains
        // are unrestricted.
        if (isTLSRequired() && ! secured) {
            return false;
        }
        Set<String> domains = getAllowedDomainSet();
        if (domains.isEmpty()) {
            return true;
        }
        // host must not be null once the environment is restricted. Locale.ROOT matches the set,
        // which is lower-cased the same way.
        String name = host.toLowerCase(Locale.ROOT);
        for (String domain : domains) {
            if (domain.equals(name)) {
                return true;
            }
            // "*.a.com" matches "x.a.com" and "y.x.a.com" through the suffix ".a.com". The length
            // test rejects ".a.com" itself, and "a.com" matches only an exact entry.
            if (domain.startsWith("*.") && name.endsWith(domain.substring(1)) && name.length() > domain.length() - 1) {
                return true;
            }
        }
        return false;
    }

    public boolean isTLSRequired () {
        return getBool(REQUIRE_TLS, false);
    }

    public boolean isUserParallelSessionsAllowed () {
        return getBool(ALLOW_PARALLEL_SESSIONS, true);
    }

    /**
     * @return The maximum number of clients of an application session, 0 for no limit.
     */
    public int getMaxClientsPerAppSession () {
        return getInt(MAX_CLIENTS_PER_APP_SESSION, 0);
    }

    /**
     * @return The time-out of an application session in milliseconds, 0 for none.
     */
    public long getAppTimeout () {
        return getLong(APP_TIMEOUT, 0L);
    }

    /**
     * Returns the property containers of the server application setups of a plug-in in this environment.
     *
     * @param id The ID of the plug-in.
     * @return The property containers, or null if the environment has no setup for the plug-in.
     */
    public IServerApplicationSetupPropCnr[] getServerApplicationSetup (String id) {
        // Stays null until a setup matches. So null means no setup has the ID, while an empty
        // array means matching setups gave no containers. Several setups with the same ID are
        // merged in order.
        ArrayList<IServerApplicationSetupPropCnr> list = null;
        for (IServerApplicationSetup setup : getProps(IServerApplicationSetup.class)) {
            if (id.equals(setup.getID())) {
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.addAll(setup.getSetupPropertyContainers(this));
            }
        }
        return list == null ? null : list.toArray(new IServerApplicationSetupPropCnr[list.size()]);
    }

}
