/*
 * Builds, starts and stops an embedded Jetty web server, and supplies request and URL helpers
 * around it. A static initializer reads system properties once to fix debug logging, Conscrypt
 * use, HTTP/2 and HTTP/3, and every connector built later follows those flags. Two paths build a
 * Server: startServer works from explicit HTTP and HTTPS port ranges and can fall back to a
 * bundled keystore, while createServer works from configured port descriptions and reports the
 * ports it bound. Both probe each range with isPortFree and add connectors; neither starts the
 * server. startServerThread then starts it and waits for it on a separate thread, and stopServer
 * stops it and joins that thread.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.comm.IServerSettings;
import com.galvedor.comm.PortConfig;
import com.galvedor.log.slf4j.LogBinder;
import com.galvedor.prop.IWebServerPortConfig;
import com.galvedor.virtual.VirtualThreads;
import com.galvedor.web.ICommonServletInterface;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;
import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.http3.server.HTTP3ServerConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Holds only static state and helpers; the four flags below are fixed once, when the class is
 * first initialized, and stay the same for the life of the JVM.
 */
public class WSHelper {

    /**
     * True only when the debug property is exactly "true"; the match is case-sensitive, so "TRUE"
     * or an absent property leaves it false. It also decides whether the JVM's default cipher
     * suites are listed at startup.
     */
    static final boolean debugMode;

    /**
     * Public and mutable; createGzipHandler reads it when it is called, so a change only affects
     * gzip handlers created afterwards.
     */
    public static int MIN_GZIP_SIZE = 128;

    /**
     * Stays true unless the property asks for false or Conscrypt's native check fails; when true,
     * createHttpsConnector asks for the "Conscrypt" provider by name.
     */
    private static final boolean conscryptEnabled;

    /**
     * False when the property is absent, empty or not "true"/"false" in any case; it becomes true
     * either from "true" or when reading the property throws.
     */
    static final boolean http2Enabled;

    /**
     * Follows the same rules as the HTTP/2 flag, read from its own property.
     */
    static final boolean http3Enabled;

    /**
     * Probes a port by binding a ServerSocket with a backlog of 0 and closing it at once; a null
     * address binds the wildcard address. Any exception, such as a bind failure or a security
     * check, counts as not free. The answer can go stale before Jetty binds the port itself.
     */
    static boolean isPortFree(
        int port,
        InetAddress inetAddress
    ) {
        try {
            new ServerSocket(port, 0, inetAddress).close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    static {
        // Gathers one line per decided setting; it is logged as a single summary at the end of
        // this block.
        StringBuilder sb = new StringBuilder();

        String sd = System.getProperty("iizi.jetty-debug");
        boolean deb = false;
        boolean debugSet = false;
        // Boolean.TRUE.toString() is "true", and equals is case-sensitive, so only the exact
        // lowercase words set the flag explicitly.
        if (Boolean.TRUE.toString().equals(sd)) {
            deb = true;
            debugSet = true;
        } else if (Boolean.FALSE.toString().equals(sd)) {
            deb = false;
            debugSet = true;
        }
        debugMode = deb;
        if (debugSet) {
            String de = (deb ? "enabled " : "disabled");
            // The banner is printed only when the property explicitly chose a value, so an unset
            // property stays silent.
            ILog.INFO(WSHelper.class,   "Jetty Debug Mode will be " + de + "\n" +
                                                "\n" +
                                                "   **********************************\n" +
                                                "   *                                *\n" +
                                                "   *  Jetty Debug will be " + de + "  *\n" +
                                                "   *                                *\n" +
                                                "   **********************************\n");
            sb.append("\n - Jetty debug mode = " + deb);
        }
        // Always called, so Jetty logging receives false when the property is absent.
        LogBinder.setJettyDebug(deb);

        // Check presence and value of ConScrypt system properties.
        boolean useConscrypt;
        boolean sp;
        String scp;

        // Conscrypt defaults to on; sp records whether the final decision should be announced in a
        // banner.
        useConscrypt = true;
        sp = false;

        // On other operating systems the property is never read, so the value stays true and only
        // the availability check below can turn it off.
        if (SystemConfig.isLinux || SystemConfig.isWindows || SystemConfig.isMac) {
            // On Linux, Windows and Mac, Conscrypt can be controlled by a system property.
            try {
                scp = System.getProperty("iizi.conscrypt");

                if ((scp != null) && !scp.isEmpty()) {
                    sp = true;
                    // Compared case-insensitively, so "True" and "FALSE" are both accepted here,
                    // unlike the debug property.
                    useConscrypt = scp.equalsIgnoreCase(Boolean.TRUE.toString());

                    // Catches values that are neither word, for example "yes": the flag is reset
                    // to true and sp is cleared, so only the error banner appears and no "will be"
                    // banner follows.
                    if (!useConscrypt && !scp.equalsIgnoreCase(Boolean.FALSE.toString())) {
                        useConscrypt = true;
                        sp = false;
                        ILog.SEVERE(WSHelper.class,  "ERROR in environment variable 'iizi.conscrypt'\n" +
                                                '\n' +
                                                "   *******************************************************n" +
                                                "   *                                                     *\n" +
                                                "   *  ERROR in environment variable 'iizi.conscrypt'     *\n" +
                                                "   *  ----------------------------------------------     *\n" +
                                                "   *                                                     *\n" +
                                                "   *  The environment variable 'iizi.conscrypt' must  *\n" +
                                                "   *  be 'true' or 'false'.                              *\n" +
                                                "   *                                                     *\n" +
                                                "   *  Conscrypt will be enabled for IIZI.                *\n" +
                                                "   *                                                     *\n" +
                                                "   *******************************************************\n");
                    }
                }
            } catch (Throwable t) {
                ILog.SEVERE(WSHelper.class, "Failed retrieving the environment variable 'iizi.conscrypt': Conscrypt will be enabled", t);
            }
        }
        // Check the availability of Conscrypt.
        if (useConscrypt) {
            try {
                // Only UnsatisfiedLinkError is caught; any other throwable from this check leaves
                // the static initializer, and the class then fails to initialize with
                // ExceptionInInitializerError.
                Conscrypt.checkAvailability();
            } catch (UnsatisfiedLinkError t) {
                // useConscrypt is always true inside this block, so the severe banner depends only
                // on whether the property explicitly asked for Conscrypt.
                if (useConscrypt && sp) {
                    ILog.SEVERE(WSHelper.class,  "Conscrypt is not available for this operating system\n" +
                                                        '\n' +
                                                        "   ************************************************\n" +
                                                        "   *                                              *\n" +
                                                        "   *  Unsupported Operating System for Conscrypt  *\n" +
                                                        "   *  ------------------------------------------  *\n" +
                                                        "   *                                              *\n" +
                                                        "   *  Conscrypt will be disabled for IIZI.        *\n" +
                                                        "   *                                              *\n" +
                                                        "   ************************************************\n");
                }
                // Conscrypt is disabled
                useConscrypt = false;
                // Forces the later info banner, so the fallback to "disabled" is reported even
                // when the property was never set.
                sp = true;
            }
        }
        // Printed for an explicit true/false property or after a failed availability check, never
        // after the invalid-value error path.
        if (sp) {
            String cd = (useConscrypt ? "enabled " : "disabled");
            ILog.INFO(WSHelper.class,   "Conscrypt will be " + cd + '\n' +
                                                '\n' +
                                                "   ********************************\n" +
                                                "   *                              *\n" +
                                                "   *  Conscrypt will be " + cd + "  *\n" +
                                                "   *                              *\n" +
                                                "   ********************************\n");
        }
        // Assigned exactly once here, after both the property and the availability check have had
        // their say.
        conscryptEnabled = useConscrypt;
        // This line is always appended, so the summary builder is never empty by the end of the
        // block.
        sb.append("\n - Use Conscrypt = " + useConscrypt);

        // HTTP/2 defaults to off. For example "TRUE" gives true with a banner, "no" gives false
        // with the error banner, and an absent property gives false silently.
        boolean h2;
        sp = false;
        h2 = false;

        try {
            String http2 = System.getProperty("iizi.http2");

            if ((http2 != null) && !http2.isEmpty()) {
                sp = true;
                h2 = http2.equalsIgnoreCase(Boolean.TRUE.toString());

                // An unrecognized value keeps HTTP/2 off and clears sp, so the "will be" banner is
                // suppressed.
                if (!h2 && !http2.equalsIgnoreCase(Boolean.FALSE.toString())) {
                    h2 = false;
                    sp = false;
                    ILog.SEVERE(WSHelper.class,  "ERROR in environment variable 'iizi.http2'\n" +
                                                        '\n' +
                                                        "   ************************************************\n" +
                                                        "   *                                              *\n" +
                                                        "   *  ERROR in environment variable 'iizi.http2'  *\n" +
                                                        "   *  ------------------------------------------  *\n" +
                                                        "   *                                              *\n" +
                                                        "   *  The environment variable 'iizi.http2' must  *\n" +
                                                        "   *  be 'true' or 'false'.                       *\n" +
                                                        "   *                                              *\n" +
                                                        "   *  HTTP/2 will be disabled for IIZI.           *\n" +
                                                        "   *                                              *\n" +
                                                        "   ************************************************\n");
                }
            }
        } catch (Throwable t) {
            // Reached only if reading the property throws; HTTP/2 is then enabled, and sp is still
            // false, so no info banner is printed.
            h2 = true;
            ILog.SEVERE(WSHelper.class, "Failed retrieving the environment variable 'iizi.http2': HTTP/2 will be enabled", t);
        }
        if (sp) {
            String cd = (h2 ? "enabled " : "disabled");
            ILog.INFO(WSHelper.class,   "HTTP/2 will be " + cd + '\n' +
                                                '\n' +
                                                "   *****************************\n" +
                                                "   *                           *\n" +
                                                "   *  HTTP/2 will be " + cd + "  *\n" +
                                                "   *                           *\n" +
                                                "   *****************************\n");
        }
        // Assigned exactly once; createHttpConnector and createHttpsConnector both read it to
        // decide whether to add HTTP/2 factories.
        http2Enabled = h2;
        sb.append("\n - Use HTTP/2 = " + h2);

        boolean h3;
        sp = false;
        // HTTP/3 uses the same decision table as HTTP/2: off by default, on for "true" or when
        // reading the property throws.
        h3 = false;

        try {
            String http3 = System.getProperty("iizi.http3");

            if ((http3 != null) && !http3.isEmpty()) {
                sp = true;
                h3 = http3.equalsIgnoreCase(Boolean.TRUE.toString());

                // As with HTTP/2, an invalid value logs the error banner, keeps the feature off
                // and suppresses the info banner.
                if (!h3 && !http3.equalsIgnoreCase(Boolean.FALSE.toString())) {
                    h3 = false;
                    sp = false;
                    ILog.SEVERE(WSHelper.class,  "ERROR in environment variable 'iizi.http3'\n" +
                                                        '\n' +
                                                        "   ************************************************\n" +
                                                        "   *                                              *\n" +
                                                        "   *  ERROR in environment variable 'iizi.http3'  *\n" +
                                                        "   *  ------------------------------------------  *\n" +
                                                        "   *                                              *\n" +
                                                        "   *  The environment variable 'iizi.http3' must  *\n" +
                                                        "   *  be 'true' or 'false'.                       *\n" +
                                                        "   *                                              *\n" +
                                                        "   *  HTTP/3 will be disabled for IIZI.           *\n" +
                                                        "   *                                              *\n" +
                                                        "   ************************************************\n");
                }
            }
        } catch (Throwable t) {
            h3 = true;
            ILog.SEVERE(WSHelper.class, "Failed retrieving the environment variable 'iizi.http3': HTTP/3 will be enabled", t);
        }
        if (sp) {
            String cd = (h3 ? "enabled " : "disabled");
            ILog.INFO(WSHelper.class,   "HTTP/3 will be " + cd + '\n' +
                                                '\n' +
                                                "   *****************************\n" +
                                                "   *                           *\n" +
                                                "   *  HTTP/3 will be " + cd + "  *\n" +
                                                "   *                           *\n" +
                                                "   *****************************\n");
        }
        // Assigned exactly once; only createHttpsConnector reads it, because plain HTTP connectors
        // never offer HTTP/3.
        http3Enabled = h3;
        sb.append("\n - Use HTTP/3 = " + h3);

        // The cipher list comes from the JVM's default SSLContext, not from the provider chosen
        // for connectors, so it may differ from what the HTTPS connectors negotiate.
        if (debugMode) {
            String[] cs;
            try {
                cs = SSLContext.getDefault().getSocketFactory().getDefaultCipherSuites();
                sb.append("\n - Cipher suites:");

                for (String c : cs) {
                    sb.append("\n    + " + c);
                }
                // Logs the summary together with the cipher list; if no default SSL context
                // exists, the list is skipped silently.
                ILog.INFO(WSHelper.class,   sb.toString());
            } catch (NoSuchAlgorithmException ignored) {
                // No default SSL context available
            }
        }

        // Since the Conscrypt line is always appended, this condition always holds and the
        // settings summary is always logged.
        if (sb.length() > 0) {
            ILog.INFO(WSHelper.class, "Jetty webserver settings:" + sb.toString());
        }
    }

    /**
     * Returns an unstarted server, or null when no HTTP port in the range is free. retPorts needs
     * at least two slots and is written only on success: index 0 gets the HTTP port and index 1
     * the HTTPS port, or 0 when HTTPS is off. For example, with an HTTP range of 8080–8082 and
     * 8080 busy, retPorts[0] becomes 8081.
     */
    static Server startServer(
        String inetAddress,
        int httpMinPort,
        int httpMaxPort,
        int httpsMinPort,
        int httpsMaxPort,
        KeyStore keyStore,
        String keyStorePwd,
        int[] retPorts
    ) {
        // An empty address is treated like null, so the connectors bind every interface.
        if ((inetAddress != null) && inetAddress.isEmpty()) {
            inetAddress = null;
        }
        InetAddress bindAddress = null;
        if (inetAddress != null) {
            try {
                // The resolved address is used only for port probing; the connectors receive the
                // original string and resolve it again themselves.
                bindAddress = InetAddress.getByName(inetAddress);
            } catch (UnknownHostException uhe) {
                // Bind address is invalid, revert to "listen to all"
                ILog.SEVERE(WSHelper.class, "Bind address \"" + inetAddress + "\" is not valid, assuming no bind address", uhe);
                // Clearing the string makes the connectors bind all interfaces, and bindAddress is
                // still null, so probing uses the wildcard address too.
                inetAddress = null; // server is "bound" to "0"
            }
        }

        // Find the first HTTP port that is usable from the httpMinPort to the httpMaxPort.
        int sp = 0;
        // A range whose minimum exceeds its maximum never enters the loop, leaves sp at 0 and
        // leads to the null return below.
        for (int p = httpMinPort; p <= httpMaxPort; p++) {
            if (isPortFree(p, bindAddress)) {
                sp = p;
                break;
            }
        }

        // Find the first HTTPS port that is usable from the httpsMinPort to the httpsMaxPort.
        int sps = 0;
        // HTTPS is probed independently of HTTP; a result of 0 means no secure connector will be
        // created.
        for (int p = httpsMinPort; p <= httpsMaxPort; p++) {
            if (isPortFree(p, bindAddress)) {
                sps = p;
                break;
            }
        }

        if (sp == 0) {
            ILog.SEVERE(WSHelper.class,  "Failed to find a free server port for HTTP in the range of " + httpMinPort + " to " + httpMaxPort);
            return null;
        }

        // If no keystore was provided and HTTPS is requested, then provide a default self-signed certificate.
        if (sps > 0) {
            // The bundled keystore is used only when the caller passes none; a caller-supplied
            // keystore is taken as is, with no expiry check.
            if (keyStore == null) {
                keyStorePwd = "password";

                // getResourceAsStream returns null when the resource is absent; try-with-resources
                // skips closing a null, and KeyStore.load with a null stream creates an empty
                // keystore, in which case getCertificate finds nothing and no expiry check runs.
                try (InputStream in = WSHelper.class
                    .getClassLoader()
                    .getResourceAsStream("cert/self_signed.jks")
                ) {
                    keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    keyStore.load(in, keyStorePwd.toCharArray());

                    Certificate cert = keyStore.getCertificate("selfsigned");
                    // The check compares the certificate's notAfter time with the current clock,
                    // and an expired certificate only produces a warning; it is still used.
                    if (cert instanceof X509Certificate xc) {
                        Date date = xc.getNotAfter();
                        long time = date.getTime();
                        long now = System.currentTimeMillis();
                        if (now >= time) {
                            // The certificate has expired.
                            ILog.WARNING(WSHelper.class,  "The self-signed SSL certificate provided with iiziGo has expired (" + date + "), please configure a new PKCS#12 identity");
                        }
                    }
                } catch (Exception ex) {
                    // Any load failure drops HTTPS rather than failing the whole server, so
                    // retPorts[1] ends up 0.
                    ILog.SEVERE(WSHelper.class, "Keystore failed to initialize, disabling secure port " + sps, ex);
                    sps = 0;
                }
            }
        }

        // The server is only assembled here; ports are bound later, by start in startServerThread.
        Server server = new Server();

        ServerConnector http = createHttpConnector(server, sp, inetAddress);
        server.addConnector(http);

        if (sps > 0) {
            // No controller or port configuration is passed, so this HTTPS connector has no
            // restart action and its identity cannot be reloaded.
            ServerConnector https = createHttpsConnector(server, null, null, sps, inetAddress, keyStore, keyStorePwd);
            server.addConnector(https);
        }
        retPorts[0] = sp;
        retPorts[1] = sps;
        return server;
    }

    /**
     * Creates one connector per port configuration, in the order the settings return them, on the
     * first free port of that configuration's range, and stores the result with setConfig. Up to
     * two entries are appended to ports: the first plain entry and the first secure entry. An
     * unknown protocol throws and abandons the partly built server, including connectors already
     * added.
     */
    static Server createServer(
        IServerSettings settings,
        ArrayList<PortConfig> ports
    )
    throws IOException {
        Server server = new Server();

        IWebServerPortConfig p;
        boolean occupied;
        StringBuilder occupiedPorts;
        int occupiedAttempts;
        String bindAddress;
        InetAddress inetAddress;

        // Port data.
        int protocol;
        ServerConnector connector;
        boolean https;

        PortConfig regular = null;
        PortConfig secure = null;

        // Caches resolved bind addresses by their string, so configurations sharing an address
        // resolve it once; failed lookups are not cached and are retried.
        HashMap<String,InetAddress> connectors = new HashMap<>();

        for (IWebServerPortConfig portConfig : settings.getPortConfigurations()) {
            p = portConfig;

            bindAddress = p.getBindAddress();
            inetAddress = null;
            if (bindAddress != null) {
                inetAddress = connectors.get(bindAddress);

                if (inetAddress == null) {
                    try {
                        inetAddress = InetAddress.getByName(bindAddress);
                        connectors.put(bindAddress, inetAddress);
                    } catch (UnknownHostException uhe) {
                        // Bind address is invalid, revert to "listen to all"
                        ILog.SEVERE(WSHelper.class,
                            "Bind address \"" + bindAddress + "\" is not valid, assuming no bind address: " +
                            uhe.getMessage()
                        );
                        // The connector then binds all interfaces, and inetAddress stays null, so
                        // probing uses the wildcard address as well.
                        bindAddress = null;
                    }
                }
            }
            int startPort = p.getPortStart();
            int endPort = p.getPortEnd();

            // Find the first usable port from startPort to endPort.
            int port = startPort;
            occupied = false;
            occupiedPorts = null;
            occupiedAttempts = 0;
            // Here occupied holds the isPortFree result, so true means the probe found the port
            // free and the loop stops on it; if every port is busy, it ends false with port one
            // past endPort.
            while (port <= endPort) {
                occupied = isPortFree(port, inetAddress);
                if (occupied) {
                    break;
                } else {
                    // The port is currently occupied, try next one.
                    if (occupiedAttempts++ > 0) {
                        occupiedPorts.append(", ");
                    } else {
                        occupiedPorts = new StringBuilder();
                    }
                    occupiedPorts.append(port);
                    port++;
                }
            }

            // If the range is empty (start above end), nothing is probed or logged, and the
            // configuration is skipped without a message.
            if (occupied) {
                https = false;
                boolean fes = false;

                // The controller is created before the connector so createHttpsConnector can
                // attach a restart action to it.
                JettyPortController controller = new JettyPortController(server, p);

                protocol = p.getProtocol();
                // Protocol 0 builds a plain connector and records the front-end-secured flag, and
                // 1 builds a TLS connector; the front-end flag stays false for TLS.
                switch (protocol) {
                    case 0:
                        connector = createHttpConnector(server, port, bindAddress);
                        fes = p.isFrontEndSecured();
                        break;
                    case 1:
                        https = true;
                        try {
                            StringBuilder pwd = new StringBuilder();
                            // getKeyStore fills pwd with the keystore password as a side effect,
                            // which is why a builder is passed in.
                            KeyStore keyStore = p.getKeyStore(pwd);
                            connector = createHttpsConnector(server, controller, p, port, bindAddress, keyStore, pwd.toString());
                        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableEntryException cause) {
                            // Unexpected failure.
                            ILog.SEVERE(WSHelper.class, "Failed loading the key store for the HTTPS port " + port + ", port configuration is ignored and not started", cause);
                            // Skips this configuration entirely: no connector is added, setConfig
                            // is not called, and the controller is dropped.
                            continue;
                        }
                        break;
                    default:
                        // Aborts the whole loop; configurations after this one are never
                        // processed.
                        throw new IOException("Web server protocol unknown (" + protocol + ")");
                }
                controller.connector = connector;
                controller.configuration = null;

                server.addConnector(connector);

                // Records the port actually chosen, which can be later than the start of the range
                // when earlier ports were busy.
                PortConfig pc = new PortConfig(
                    port,
                    https,
                    fes,
                    bindAddress,
                    controller
                );
                p.setConfig(pc);

                // Only the first secure and the first regular configuration in iteration order are
                // kept for the returned list; later ones still get connectors and their own
                // PortConfig.
                if (https) {
                    if (secure == null) {
                        secure = pc;
                    }
                } else {
                    if (regular == null) {
                        regular = pc;
                    }
                }
            } else {
                if (occupiedAttempts > 0) {
                    ILog.SEVERE(WSHelper.class,
                        (occupiedAttempts == 1
                            ? "Ignoring busy web server port: "
                            : "Ignoring busy web server ports: ") +
                        occupiedPorts.toString()
                    );
                }
            }
        }

        // If at least one regular port is available, add it to the list of returned ports.
        if (regular != null) {
            // The regular entry is appended before the secure one, so when both exist the plain
            // port comes first; the list is appended to, not cleared.
            ports.add(regular);
        }
        // If at least one secure port is available, add it to the list of returned ports.
        if (secure != null) {
            ports.add(secure);
        }

        return server;
    }

    /**
     * Each connector gets its own fresh configuration: a 32768-byte output buffer, no Server or
     * X-Powered-By response headers, and "https" as the secure scheme.
     */
    private static HttpConfiguration createHttpConfiguration() {
        HttpConfiguration httpConfig = new HttpConfiguration();
        httpConfig.setOutputBufferSize(32768);
        httpConfig.setSendServerVersion(false);
        httpConfig.setSendXPoweredBy(false);
        httpConfig.setSecureScheme("https");
        return httpConfig;
    }

    /**
     * Offers HTTP/1.1 and, when HTTP/2 is enabled, cleartext HTTP/2 (h2c) upgrade on the same
     * port; a null bindAddress leaves the host unset so Jetty binds every interface.
     */
    private static ServerConnector createHttpConnector(
        Server server,
        int port,
        String bindAddress
    ) {
        HttpConfiguration httpConfig = createHttpConfiguration();

        HttpConnectionFactory http11 = new HttpConnectionFactory(httpConfig);

        ServerConnector connector;
        if (http2Enabled) {
            HTTP2CServerConnectionFactory h2c = new HTTP2CServerConnectionFactory(httpConfig);
            connector = new ServerConnector(server, http11, h2c);
        } else {
            connector = new ServerConnector(server, http11);
        }
        connector.setPort(port);
        if (bindAddress != null) {
            connector.setHost(bindAddress);
        }
        return connector;
    }

    /**
     * Builds a TLS connector whose chain runs SSL, then ALPN when more than one protocol is
     * offered, then the protocol factories. When a controller is given, it also installs a restart
     * action that reloads the server identity in place.
     */
    private static ServerConnector createHttpsConnector(
        Server server,
        JettyPortController controller,
        IWebServerPortConfig webServerPortConfig,
        int port,
        String bindAddress,
        KeyStore keyStore,
        String keyStorePwd
    ) {
        SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();

        sslContextFactory.setKeyStore(keyStore);
        sslContextFactory.setKeyStorePassword(keyStorePwd);
        if (conscryptEnabled) {
            sslContextFactory.setProvider("Conscrypt");
        }
        // Renegotiation is refused. The cipher comparator sorts suites that HTTP/2 forbids to the
        // end, and setUseCipherSuitesOrder makes the server's order win over the client's.
        sslContextFactory.setRenegotiationAllowed(false);
        sslContextFactory.setCipherComparator(HTTP2Cipher.COMPARATOR);
        sslContextFactory.setUseCipherSuitesOrder(true);

        HttpConfiguration httpConfig = createHttpConfiguration();
        // The secure port is this connector's own port. The customizer is built with SNI host
        // checking off, so a request whose host does not match the certificate is not rejected for
        // that reason.
        httpConfig.setSecurePort(port);
        httpConfig.addCustomizer(new SecureRequestCustomizer(false));

        HttpConnectionFactory http11 = new HttpConnectionFactory(httpConfig);
        HTTP2ServerConnectionFactory h2 = http2Enabled ? new HTTP2ServerConnectionFactory(httpConfig) : null;
        HTTP3ServerConnectionFactory h3 = http3Enabled ? new HTTP3ServerConnectionFactory(httpConfig) : null;

        // Takes the protocol name from the HTTP/1.1 factory; it serves as the ALPN fallback and as
        // the next protocol when ALPN is not used.
        String v1 = http11.getProtocol();

        ServerConnector connector;
        // The ALPN list order is the server's preference, so when both are on, HTTP/3 is offered
        // first, then HTTP/2, then HTTP/1.1, and HTTP/1.1 is the default when the client's offer
        // matches none.
        if ((h2 != null) && (h3 != null)) {
            // HTTP/3, HTTP/2 and HTTP/1.1
            String v3 = h3.getProtocol();
            String v2 = h2.getProtocol();

            ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory(v3, v2, v1);
            alpn.setDefaultProtocol(v1);

            // TLS hands decrypted connections to the ALPN factory by its protocol name, and ALPN
            // then selects among the factories that follow.
            SslConnectionFactory tls = new SslConnectionFactory(sslContextFactory, alpn.getProtocol());

            connector = new ServerConnector(server, tls, alpn, h3, h2, http11);

        } else if ((h3 != null) && (h2 == null)) {
            // HTTP/3 and HTTP/1.1
            String v3 = h3.getProtocol();

            ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory(v3, v1);
            alpn.setDefaultProtocol(v1);

            SslConnectionFactory tls = new SslConnectionFactory(sslContextFactory, alpn.getProtocol());

            connector = new ServerConnector(server, tls, alpn, h3, http11);

        } else if (h2 != null) {
            // HTTP/2 and HTTP/1.1
            String v2 = h2.getProtocol();

            ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory(v2, v1);
            alpn.setDefaultProtocol(v1);

            SslConnectionFactory tls = new SslConnectionFactory(sslContextFactory, alpn.getProtocol());

            connector = new ServerConnector(server, tls, alpn, h2, http11);

        } else {
            // HTTP/1.1 only
            SslConnectionFactory tls = new SslConnectionFactory(sslContextFactory, v1);

            connector = new ServerConnector(server, tls, http11);
        }
        connector.setPort(port);
        if (bindAddress != null) {
            connector.setHost(bindAddress);
        }
        // Only the createServer path supplies a controller; startServer passes null, so its HTTPS
        // connector cannot reload.
        if (controller != null) {
            controller.restartAction = () -> {
                // The action does nothing unless there is a port configuration and the server has
                // started.
                if ((webServerPortConfig != null) && server.isStarted()) {
                    String desc = "HTTPS connector on port " + port;
                    if (bindAddress != null) {
                        desc += " bound to " + bindAddress;
                    }

                    ILog.INFO(WSHelper.class, "Reloading server identity for " + desc);

                    StringBuilder pwd = new StringBuilder();
                    KeyStore ks;

                    // The keystore is read again from the port configuration, so an updated
                    // identity on disk or in settings is picked up here.
                    try {
                        ks = webServerPortConfig.getKeyStore(pwd);
                    } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | UnrecoverableEntryException ex) {
                        // Failed reading the keystore, do not restart the HTTPS connector to not take down the server.
                        ILog.SEVERE(WSHelper.class, "Failed retrieving the KeyStore for " + desc + ", leaving it running without changes", ex);
                        // A failed read keeps the connector running with its current identity
                        // instead of stopping it.
                        return;
                    }
                    // Reload the server identity in Jetty's SSL Context Factory.
                    try {
                        // The new keystore and password are applied inside Jetty's reload
                        // callback, which rebuilds the SSL context on the same factory, so the
                        // connector and its port stay as they are.
                        sslContextFactory.reload(f -> {
                            sslContextFactory.setKeyStore(ks);
                            sslContextFactory.setKeyStorePassword(pwd.toString());
                        });
                    } catch (Throwable t) {
                        // Failed reading a new identity, do not restart the HTTPS connector to not take down the server.
                        ILog.SEVERE(WSHelper.class, "Failed reloading server identity in Jetty SSL Context Factory for " + desc, t);
                        return;
                    }

                    ILog.INFO(WSHelper.class, "Reloaded server identity for " + desc);
                }
            };
        }
        return connector;
    }

    /**
     * Starts the server synchronously, then waits for it to stop on a virtual thread named
     * "WebServer", which logs the stop and runs endingAtion. Returns that thread, or null if start
     * fails; in that case a stop is attempted and endingAtion is never run.
     */
    static Thread startServerThread(
        Server server,
        Runnable endingAtion
    ) {
        try {
            // Start the Jetty server.
            server.start();
            // Wait for Jetty to stop in a thread dedicated to waiting for the backend web server to stop.
            Thread t;
            final Server finalServer = server;
            t = VirtualThreads.startThread(
                ()-> {
                    try {
                        // join blocks until the server stops; an interrupt, such as the one from
                        // stopServer, ends the wait early, and endingAtion still runs.
                        finalServer.join();
                    } catch (InterruptedException e) {
                        // Thread was interrupted.
                    }
                    ILog.INFO(WSHelper.class,   "Web server stopped");
                    if (endingAtion != null) {
                        endingAtion.run();
                    }
                },
                "WebServer"
            );
            // Jetty server started, return the thread that waits to stop it.
            return t;
        } catch (Exception cause) {
            // Something went wrong, stop the server.
            ILog.INFO(WSHelper.class,   "Failed starting web server", cause);
            try {
                // Stops whatever part of the server did start; an error while stopping is ignored,
                // so the original start failure is the one logged.
                server.stop();
            } catch (Exception inner) {
                // Ignored.
            }
        }
        return null;
    }

    /**
     * Stops the server if it is not already stopped, falling back to destroy when stop throws,
     * then interrupts and joins the waiting thread. Returns true when there is no live thread or
     * it ended within the timeout.
     */
    static boolean stopServer(
        Server server,
        Thread serverThread,
        long stopTimeoutMillis
    ) {
        if ((server != null) && !server.isStopped()) {
            try {
                server.stop();
            } catch (Exception error) {
                // Failed to shutdown, try to destroy.
                ILog.SEVERE(WSHelper.class,   "Failed stopping web server, proceeding to destroy...", error);
                try {
                    // destroy is tried only after stop fails, and its own failure is logged
                    // without being thrown.
                    server.destroy();
                    ILog.INFO(WSHelper.class,   "Successfully destroyed web server");
                } catch (Throwable destroyError) {
                    // Failed to destroy.
                    ILog.SEVERE(WSHelper.class,   "Failed destroying web server", destroyError);
                }
            }
        }
        if ((serverThread != null) && serverThread.isAlive()) {
            // Interrupting the thread makes its join on the server return, so it can finish even
            // if the server has not fully stopped.
            serverThread.interrupt();
            if (stopTimeoutMillis <= 0) {
                // Negative values become 0, and Thread.join(0) waits with no time limit, so a
                // non-positive timeout means waiting until the thread ends.
                stopTimeoutMillis = 0;
            }
            try {
                serverThread.join(stopTimeoutMillis);
            } catch (InterruptedException e) {
                // Join was interrupted.
            }
            // False means the thread was still running when the timeout expired.
            return !serverThread.isAlive();
        }
        return true;
    }

    public static String getExternalBaseServerURL(
        String externalHostURL,
        String systemHostName,
        int httpPort,
        int httpsPort,
        boolean redirectToHTTPS
    ) {
        if ((externalHostURL == null) || externalHostURL.isEmpty()) {
            // Compute the URL based on the system host name and the enabled protocols.
            String hostName;
            if ((systemHostName != null) && !systemHostName.isEmpty()) {
                try {
                    // Resolves the given name and prefers its canonical form from a reverse
                    // lookup; if resolution itself fails, the name is used exactly as given.
                    InetAddress address = InetAddress.getByName(systemHostName);
                    try {
                        hostName = address.getCanonicalHostName();
                    } catch (Exception noCanonical) {
                        hostName = address.getHostName();
                    }
                } catch (Exception noAddress) {
                    hostName = systemHostName;
                }
            } else {
                // With no configured name, the local host is used; if it cannot be resolved, the
                // URL falls back to "localhost" and a warning is logged.
                boolean unresolvedHostName;
                InetAddress address = null;
                try {
                    address = InetAddress.getLocalHost();
                    hostName = address.getCanonicalHostName();
                    unresolvedHostName = false;
                } catch (Throwable t) {
                    if (address != null) {
                        try {
                            hostName = address.getHostName();
                            unresolvedHostName = false;
                        } catch (Throwable inner) {
                            hostName = "localhost"; // Not usable, use "localhost" instead
                            unresolvedHostName = true;
                        }
                    } else {
                        hostName = "localhost"; // Not usable, use "localhost" instead
                        unresolvedHostName = true;
                    }
                }
                if (unresolvedHostName) {
                    ILog.WARNING(WSHelper.class,  "Failed retrieving the local host name, \"localhost\" will be used as the external web server base name"
                    );
                }
            }

            StringBuilder url;
            // With redirectToHTTPS set, the URL is always https, even when httpsPort is 0, in
            // which case no port is written.
            if (redirectToHTTPS) {
                // All services use HTTPS.
                url = new StringBuilder("https://").append(hostName);
                if ((httpsPort > 0) && (httpsPort != 443)) {
                    url.append(":").append(httpsPort);
                }
            } else {
                // Without redirection, any positive HTTPS port still takes precedence over HTTP.
                if (httpsPort > 0) {
                    // Prefer HTTPS host name.
                    url = new StringBuilder("https://").append(hostName);
                    if (httpsPort != 443) {
                        url.append(":").append(httpsPort);
                    }
                } else {
                    // Use HTTP host name.
                    url = new StringBuilder("http://").append(hostName);
                    if ((httpPort > 0) && (httpPort != 80)) {
                        url.append(":").append(httpPort);
                    }
                }
            }
            return url.toString();
        } else {
            return externalHostURL;
        }
    }

    /**
     * Returns null when the URL is acceptable or null/empty; otherwise it returns the message for
     * the first rule it breaks, checked in this order: syntax, scheme, default port, path, query.
     */
    public static String validateExternalHostName(
        String externalHostURL
    ) {
        if ((externalHostURL != null) && !externalHostURL.isEmpty()) {
            URL url;
            try {
                url = new URL(externalHostURL);
            } catch (MalformedURLException mue) {
                return "External host URL is a malformed URL";
            }
            String protocol = url.getProtocol();
            boolean http = protocol.equals("http");
            if (!http && !protocol.equals("https")) {
                return "External host URL must specify http:// or https://";
            }
            int port = url.getPort();
            if (port >= 0) {
                if (http && (port == 80)) {
                    return "External host URL should not specify port 80 for http://";
                }
                if (!http && (port == 443)) {
                    return "External host URL should not specify port 443 for https://";
                }
            }
            String p = url.getPath();
            if (!p.isEmpty()) {
                return "External host URL should not specify a path";
            }
            String query = url.getQuery();
            if (query != null) {
                return "External host URL should not specify a query";
            }
        }
        return null;
    }

    /**
     * This method extracts the domain name of an HTTP request.
     * @param request                            An HTTP request.
     * @param xrequestedHostResponseHeaderLevel A flag specifying if the "host" header field should be checked against the URL.
     *     0 means the header is not checked
     *     1 means a warning is logged if the header and the URL do not match
     *     2 means an error is logged if the header and the URL do not match
     * @param servletName                       The servlet name requesting this service (for logging).
     * @return  The domain name present in the request URL (not the "host" header field).
     */
    public static String getDomain(
        HttpServletRequest request,
        int xrequestedHostResponseHeaderLevel,
        String servletName
    ) {
        String domainFromURL;
        // The returned domain always comes from the URL; the level only controls whether a
        // mismatch with the host header is logged, and how severely.
        domainFromURL = getDomainFromURL(request);
        if (xrequestedHostResponseHeaderLevel > 0) {
            // Compare the domain of the URL with the "host" header field.
            String domainFromHeader;
            domainFromHeader = getDomainFromHostHeader(request);

            // The comparison is case-sensitive and ignores ports on both sides, since both helpers
            // strip a trailing port.
            if (!domainFromURL.equals(domainFromHeader)) {
                // The request "host" header field does not match the request URL, this could be a malicious request.
                String message = servletName + ": request does not match HTTP \"host\" header field: " + "host = " + domainFromHeader + ", URL = " + request.getRequestURL();
                if (xrequestedHostResponseHeaderLevel > 1) {
                    ILog.SEVERE(WSHelper.class,   message);
                } else {
                    ILog.WARNING(WSHelper.class,   message);
                }
            }
        }
        return domainFromURL;
    }

    public static String getDomainFromURL(HttpServletRequest request) {
        StringBuffer url;
        url = request.getRequestURL();

        String base;
        base = url.substring(
            0,
            url.indexOf(request.getRequestURI())
        );

        int x = base.indexOf("://");
        // A base without "://" yields the literal "unknown" instead of throwing.
        if (x < 0) {
            return "unknown";
        } else {
            x += 3;
        }
        int portStartIndex = base.lastIndexOf(':');
        if ((portStartIndex < x) || (base.indexOf('[', portStartIndex + 1) > 0)) {
            return base.substring(x);
        }
        return base.substring(x, portStartIndex);
    }

    public static String getDomainFromHostHeader(HttpServletRequest request) {
        String hostHeader;
        // Takes the host header and strips a trailing port; for example, "h:8080" gives "h" and
        // "h" is returned as is. A missing or empty header falls back to the servlet's server
        // name.
        hostHeader = request.getHeader("host");
        if ((hostHeader != null) && !hostHeader.isEmpty()) {
            int portStartIndex = hostHeader.lastIndexOf(':');
            if ((portStartIndex < 0) || (hostHeader.indexOf('[', portStartIndex + 1) > 0)) {
                return hostHeader;
            }
            return hostHeader.substring(0, portStartIndex);
        }
        return request.getServerName();
    }

    static ServletHolder createDefaultServlet(
        String basePath,
        boolean listDirectories,
        boolean useGzip,
        Map<String,File> extensionMime,
        Map<File,File> fileMappings,
        IExternalBrowserPages webPages,
        IWSFileProviderServer
        fileProviderServer,
        ICommonServletInterface... commonServlets
    ) {
        // Registers a CustomResourceServlet under the name "default" and passes the MIME map, file
        // mappings, pages, file provider and common servlets straight to its constructor.
        ServletHolder servlet = new ServletHolder(
            "default",
            new CustomResourceServlet(
                extensionMime, fileMappings, webPages, fileProviderServer, commonServlets
            )
        );
        servlet.setDisplayName("Default");
        // These init parameters carry the names Jetty's default servlet reads: resource base,
        // directory listing, ETags, and the listing stylesheet under the base path.
        servlet.setInitParameter("resourceBase", basePath);
        servlet.setInitParameter("dirAllowed", Boolean.toString(listDirectories));
        servlet.setInitParameter("etags", "true");
        servlet.setInitParameter(
            "stylesheet", basePath + "/iz/css/dir.css"
        );
        if (useGzip) {
            servlet.setInitParameter("gzip", "true");
            // Maps the gzip encoding to a ".gz" suffix, so a stored "a.js.gz" can be served for
            // "a.js" to clients that accept gzip; both parameters are set only when gzip is
            // requested.
            servlet.setInitParameter("precompressed", "gzip" + "=" + ".gz");
        }
        return servlet;
    }

    static GzipHandler createGzipHandler(HandlerList handlers) {
        GzipHandler gzipHandler;

        // Wrap the handlers in a gzip handler compressing responses of at least MIN_GZIP_SIZE bytes.
        gzipHandler = new GzipHandler();
        // MIN_GZIP_SIZE is read now, so responses smaller than its current value (128 unless
        // changed) are sent uncompressed.
        gzipHandler.setMinGzipSize(MIN_GZIP_SIZE);
        // The caller must install the returned handler in place of the list, because the list is
        // reached only through this wrapper.
        gzipHandler.setHandler(handlers);
        return gzipHandler;
    }
}
