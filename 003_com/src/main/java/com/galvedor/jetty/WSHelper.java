/*
 * Builds and runs the embedded Jetty web server. A static initializer reads system properties once
 * and fixes the debug, Conscrypt, HTTP/2, HTTP/3 and WebSocket-extension switches. The server
 * factories use those switches to build plain and TLS connectors that share one thread pool.
 * createServer or createServerFromSettings returns an unstarted Server, and startServer starts it
 * and watches it from a thread that joins it. stopServer stops the server, waits for that thread
 * and deletes the QUIC work directory, which is created lazily. Other static helpers derive and
 * check external base URLs, take the host from requests, build servlet holders, wrap a handler
 * with GZIP, Brotli and Zstandard compression, and map compressed-file extensions through the Type
 * enum.
 */
package com.galvedor.jetty;

import com.github.luben.zstd.ZstdOutputStreamNoFinalizer;
import com.github.luben.zstd.util.Native;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.comm.IServerSettings;
import com.galvedor.comm.PortConfig;
import com.galvedor.log.slf4j.LogBinder;
import com.galvedor.prop.IWebServerPortConfig;
import com.galvedor.virtual.ThreadGroupType;
import com.galvedor.virtual.VirtualThreadGroup;
import com.galvedor.virtual.VirtualThreads;
import com.galvedor.web.ICommonServletInterface;

import jakarta.servlet.Servlet;
import jakarta.servlet.http.HttpServletRequest;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;
import org.conscrypt.OpenSSLProvider;
import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.compression.brotli.BrotliCompression;
import org.eclipse.jetty.compression.brotli.BrotliEncoderConfig;
import org.eclipse.jetty.compression.gzip.GzipCompression;
import org.eclipse.jetty.compression.gzip.GzipEncoderConfig;
import org.eclipse.jetty.compression.server.CompressionHandler;
import org.eclipse.jetty.compression.zstandard.ZstandardCompression;
import org.eclipse.jetty.compression.zstandard.ZstandardEncoderConfig;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.http3.server.HTTP3ServerConnectionFactory;
import org.eclipse.jetty.quic.quiche.server.QuicheServerConnector;
import org.eclipse.jetty.quic.quiche.server.QuicheServerQuicConfiguration;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.compression.DeflaterPool;
import org.eclipse.jetty.util.compression.InflaterPool;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Holds only static state and static methods. Every switch below is final once class
 * initialization ends; only the QUIC work directory changes later, created on demand and cleared
 * by stopServer.
 */
public class WSHelper {
    /**
     * True only when the debug system property parses as true. It also decides whether the
     * settings summary is logged one entry per line or as one compact comma list.
     */
    public static final boolean DEBUG;
    /**
     * True unless the property is exactly "false" (ignoring case) or Conscrypt.checkAvailability
     * throws. When true, every HTTPS connector registers the OpenSSL provider and selects it by
     * name.
     */
    private static final boolean conscryptEnabled;
    static final boolean http2Enabled;
    /**
     * Can be true only when http2Enabled is true, because the HTTP/3 property is read only in that
     * case. HTTP/3 connectors are also built only inside the HTTP/2 branch of
     * createHttpsConnector.
     */
    static final boolean http3Enabled;
    /**
     * Defaults to true. It becomes false on an explicit "false", on any other unparsable value, or
     * when reading the property throws.
     */
    static final boolean webSocketExtensionsEnabled;
    /**
     * Canonical path of the QUIC work directory, or null until the first HTTP/3 connector asks for
     * it. getQuicWorkDirectory fills it and stopServer resets it to null.
     */
    private static Path quicWorkDirectory;
    /**
     * Closeable factory created once at the end of static initialization. toResource takes every
     * Resource from it, and no code in this class closes it.
     */
    static final ResourceFactory resourceFactory;

    /**
     * Appends the suffix to the path part only and keeps scheme, user info, host, port, query and
     * fragment. For example, path /app/main.js with ".gz" becomes /app/main.js.gz while a query of
     * v=2 stays the query. getPath returns the decoded path, and the seven-argument constructor
     * quotes it again. A null suffix, or an opaque URI with no path, raises URISyntaxException
     * instead of a NullPointerException.
     */
    public static URI appendToPath(URI uri, String path) throws URISyntaxException {
        if (path == null) {
            throw new URISyntaxException(uri.toString(), "Cannot append a null suffix");
        } else {
            String uriPath = uri.getPath();
            if (uriPath == null) {
                throw new URISyntaxException(uri.toString(), "The URI is opaque and has no path to append to");
            } else {
                return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), uriPath + path, uri.getQuery(), uri.getFragment());
            }
        }
    }

    /**
     * Creates the "quic-work" directory under the given base directory, or under the current
     * working directory when the base is null, and caches its canonical path. Because the method
     * is synchronized, connectors built at the same time share one directory. Once the path is
     * cached, a different base directory passed later is ignored until stopServer clears the
     * field.
     */
    private synchronized static Path getQuicWorkDirectory(File webServerBaseDir) {
        if (quicWorkDirectory == null) {
            try {
                File workDir = (webServerBaseDir != null) ? new File(webServerBaseDir, "quic-work") : new File("quic-work");
                // An existing directory is reused as it is. mkdir creates only the last level, so
                // a base directory that does not exist makes this fail.
                if (workDir.isDirectory() || workDir.mkdir()) {
                    quicWorkDirectory = workDir.getCanonicalFile().toPath();
                } else {
                    throw new RuntimeException("Failed creating Quic working directory 'quic-work' under the Server directory for temporary files");
                }
            } catch (RuntimeException e) {
                // RuntimeExceptions pass through unchanged. Checked failures, such as the
                // IOException that getCanonicalFile can throw, are wrapped with the same message.
                throw e;
            } catch (Throwable cause) {
                throw new RuntimeException("Failed creating Quic working directory 'quic-work' under the Server directory for temporary files", cause);
            }
        }
        return quicWorkDirectory;
    }

    static {
        // Collects one entry per switch in the order they are decided. The result is logged once,
        // near the end of this block.
        StringBuilder webServiceCfgInfo = new StringBuilder();

        boolean debugEnabled = false;
        {
            // Boolean.parseBoolean accepts only "true" in any case. An explicit "false" also
            // counts as set and prints the banner. Any other value, or no value, leaves debug off
            // with no banner, but the log binder is still told false.
            String s = System.getProperty("iizi.jetty-debug");
            boolean useProperty = false;
            if (Boolean.parseBoolean(s)) {
                debugEnabled = true;
                useProperty = true;
            } else if ("false".equalsIgnoreCase(s)) {
                debugEnabled = false;
                useProperty = true;
            }
            if (useProperty) {
                String mode = debugEnabled ? "enabled " : "disabled";
                ILog.INFO(WSHelper.class,
                    "Jetty Debug Mode will be " + mode +
                        "\n\n" +
                        "   **********************************\n" +
                        "   *                                *\n" +
                        "   *  Jetty Debug will be " + mode + "  *\n" +
                        "   *                                *\n" +
                        "   **********************************\n");
                if (debugEnabled) {
                    webServiceCfgInfo.append("\n - Jetty debug mode = true");
                }
            }
            LogBinder.setJettyDebug(debugEnabled);
        }
        DEBUG = debugEnabled;

        // Conscrypt defaults to on. A non-empty property marks an explicit choice. A value other
        // than true or false is reported, then treated as not set, which keeps Conscrypt on.
        boolean conscryptEnb = true;
        {
            boolean conscryptIsSet = false;
            try {
                String s = System.getProperty("iizi.conscrypt");
                if ((s != null) && !s.isEmpty()) {
                    conscryptIsSet = true;
                    conscryptEnb = Boolean.parseBoolean(s);
                    if (!conscryptEnb && !s.equalsIgnoreCase("false")) {
                        ILog.SEVERE(WSHelper.class, "ERROR in environment variable 'iizi.conscrypt'\n\n" +
                            "   *******************************************************\n" +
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
                        conscryptIsSet = false;
                        conscryptEnb = true;
                    }
                }
            } catch (Throwable cause) {
                ILog.SEVERE(WSHelper.class, "Failed retrieving the environment variable 'iizi.conscrypt': Conscrypt will be enabled",
                    cause);
            }
            // checkAvailability throws when Conscrypt cannot run on this platform, and Conscrypt
            // is then turned off. The SEVERE banner appears only when the property explicitly
            // asked for Conscrypt, but conscryptIsSet becomes true either way, so the "disabled"
            // info banner always follows in this case.
            if (conscryptEnb) {
                try {
                    Conscrypt.checkAvailability();
                } catch (Throwable thr) {
                    if (conscryptEnb && conscryptIsSet) {
                        ILog.SEVERE(WSHelper.class,
                                "Conscrypt is not available for this operating system.\n\n" +
                                        "   ************************************************\n" +
                                        "   *                                              *\n" +
                                        "   *  Unsupported Operating System for Conscrypt  *\n" +
                                        "   *  ------------------------------------------  *\n" +
                                        "   *                                              *\n" +
                                        "   *  Conscrypt will be disabled for IIZI.        *\n" +
                                        "   *                                              *\n" +
                                        "   ************************************************\n");
                    }
                    conscryptEnb = false;
                    conscryptIsSet = true;
                }
            }

            if (conscryptIsSet) {
                String mode = conscryptEnb ? "enabled " : "disabled";
                ILog.INFO(WSHelper.class,
                    "Conscrypt will be " + mode +
                        "\n\n" +
                        "   ********************************\n" +
                        "   *                              *\n" +
                        "   *  Conscrypt will be " + mode + "  *\n" +
                        "   *                              *\n" +
                        "   ********************************\n");
            }
        }
        conscryptEnabled = conscryptEnb;
        // DEBUG chooses a line-per-setting format or a compact list. The Conscrypt entry opens the
        // compact list with a leading space and is appended on every path, so the summary at the
        // end of this block is always logged.
        if (DEBUG) {
            webServiceCfgInfo.append("\n - Use Conscrypt = " + conscryptEnb);
        } else {
            webServiceCfgInfo.append(" Conscrypt = " + conscryptEnb);
        }
        
        // HTTP/2 defaults to on. An invalid value turns it off, and because http2IsSet is reset no
        // info banner follows. If reading the property throws, HTTP/2 stays on.
        boolean http2 = true;
        {
            boolean http2IsSet = false;
            try {
                String s = System.getProperty("iizi.http2");
                if ((s != null) && !s.isEmpty()) {
                    http2IsSet = true;
                    http2 = Boolean.parseBoolean(s);
                    if (!http2 && !s.equalsIgnoreCase("false")) {
                        ILog.SEVERE(WSHelper.class, "ERROR in environment variable 'iizi.http2'\n\n" +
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
                        http2 = false;
                        http2IsSet = false;
                    }
                }
            } catch (Throwable cause) {
                ILog.SEVERE(WSHelper.class, "Failed retrieving the environment variable 'iizi.http2': HTTP/2 will be enabled",
                    cause);
                http2 = true;
            }
            if (http2IsSet) {
                String mode = http2 ? "enabled " : "disabled";
                ILog.INFO(WSHelper.class,
                    "HTTP/2 will be " + mode +
                        "\n\n" +
                        "   *****************************\n" +
                        "   *                           *\n" +
                        "   *  HTTP/2 will be " + mode + "  *\n" +
                        "   *                           *\n" +
                        "   *****************************\n");
            }
        }
        http2Enabled = http2;
        if (DEBUG) {
            webServiceCfgInfo.append("\n - Use HTTP/2 = " + http2);
        } else {
            webServiceCfgInfo.append(", HTTP/2 = " + http2);
        }

        // HTTP/3 starts from the HTTP/2 result, and the property is consulted only when HTTP/2 is
        // on. So HTTP/2 off forces HTTP/3 off whatever the property says. Inside the block, an
        // invalid value turns HTTP/3 off and a read failure turns it back on.
        boolean http3 = http2Enabled;
        if (http3) {
            boolean http3IsSet = false;
            try {
                String s = System.getProperty("iizi.http3");
                if ((s != null) && !s.isEmpty()) {
                    http3IsSet = true;
                    http3 = Boolean.parseBoolean(s);
                    if (!http3 && !s.equalsIgnoreCase("false")) {
                        ILog.SEVERE(WSHelper.class, "\"ERROR in environment variable 'iizi.http3'\n\n" +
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
                        http3 = false;
                        http3IsSet = false;
                    }
                }
            } catch (Throwable cause) {
                ILog.SEVERE(WSHelper.class, "Failed retrieving the environment variable 'iizi.http3': HTTP/3 will be enabled",
                    cause);
                http3 = true;
            }
            if (http3IsSet) {
                String mode = http3 ? "enabled " : "disabled";
                ILog.INFO(WSHelper.class,
                    "HTTP/3 will be " + mode +
                        "\n\n" +
                        "   *****************************\n" +
                        "   *                           *\n" +
                        "   *  HTTP/3 will be " + mode + "  *\n" +
                        "   *                           *\n" +
                        "   *****************************\n");
            }
        }
        http3Enabled = http3;
        if (DEBUG) {
            webServiceCfgInfo.append("\n - Use HTTP/3 = " + http3);
        } else {
            webServiceCfgInfo.append(", HTTP/3 = " + http3);
        }

        // WebSocket extensions default to on. Unlike the HTTP/2 and HTTP/3 switches, a failure
        // while reading the property turns this switch off rather than keeping the default.
        boolean useJettyWSExtensions = true;
        {
            boolean isSet = false;
            try {
                String s = System.getProperty("iizi.jettywebsocketextensions");
                if ((s != null) && !s.isEmpty()) {
                    isSet = true;
                    useJettyWSExtensions = Boolean.parseBoolean(s);
                    if (!useJettyWSExtensions && !s.equalsIgnoreCase("false")) {
                        ILog.SEVERE(WSHelper.class, "ERROR in environment variable 'iizi.jettywebsocketextensions'\n\n" +
                            "   *******************************************************************\n" +
                            "   *                                                                 *\n" +
                            "   *  ERROR in environment variable 'iizi.jettywebsocketextensions'  *\n" +
                            "   *  -------------------------------------------------------------  *\n" +
                            "   *                                                                 *\n" +
                            "   *  The environment variable 'iizi.jettywebsocketextensions' must  *\n" +
                            "   *  be 'true' or 'false'.                                          *\n" +
                            "   *                                                                 *\n" +
                            "   *  Jetty WebSocket Extensions will be disabled for IIZI.          *\n" +
                            "   *                                                                 *\n" +
                            "   *******************************************************************\n");
                        useJettyWSExtensions = false;
                        isSet = false;
                    }
                }
            } catch (Throwable cause) {
                ILog.SEVERE(WSHelper.class, "Failed retrieving the environment variable 'iizi.jettywebsocketextensions': Jetty WebSocket Extensions be disabled",
                    cause);
                useJettyWSExtensions = false;
            }
            if (isSet) {
                String mode = useJettyWSExtensions ? "enabled " : "disabled";
                ILog.INFO(WSHelper.class,
                    "Jetty WebSocket Extensions will be " + mode +
                        "\n\n" +
                        "   ***************************************************\n" +
                        "   *                                                 *\n" +
                        "   *  Jetty WebSocket Extensions will be " + mode + "    *\n" +
                        "   *                                                 *\n" +
                        "   ***************************************************\n");
            }
        }
        webSocketExtensionsEnabled = useJettyWSExtensions;
        if (DEBUG) {
            webServiceCfgInfo.append("\n - Jetty WebSocket Extensions = " + useJettyWSExtensions);
        } else {
            webServiceCfgInfo.append(", Jetty WebSocket Extensions = " + useJettyWSExtensions);
        }


        // Lists the default cipher suites of the JVM default SSLContext. This list does not depend
        // on the exclusions, comparator or provider that createHttpsConnector sets per connector.
        // If no default context exists, the list is left out.
        if (DEBUG) {
            try {
                SSLContext ctx = SSLContext.getDefault();
                final String[] cipherSuites = ctx.getSocketFactory().getDefaultCipherSuites();
                webServiceCfgInfo.append("\n - Cipher suites:");
                for (String cipher : cipherSuites) {
                    webServiceCfgInfo.append("\n    + " + cipher);
                }
            } catch (NoSuchAlgorithmException ignore) {
            }
        }

        if (webServiceCfgInfo.length() > 0) {
            ILog.INFO(WSHelper.class, "Jetty webserver settings:" + webServiceCfgInfo);
        }

        resourceFactory = ResourceFactory.closeable();
    }

    /**
     * Builds an unstarted Server from a plain PortConfig array. Every HTTPS port in this call uses
     * one key store and password. Plain ports get a secure port of 0, so they carry no secure-port
     * setting. The invalid-path logging handler is installed before the server is returned.
     */
    static Server createServer(PortConfig[] portCfgs, File serverBaseDir, KeyStore store, String storePwd) {

        VirtualThreadGroup vtenv = new VirtualThreadGroup(ThreadGroupType.WEB_SERVER, "WebServer-pool");
        ThreadGroup threadGroup = vtenv.getThreadGroup();
        ThreadFactory tfact = vtenv.getThreadFactory();
        // Fixed limits: at most 200 threads, at least 8, and 60 s idle timeout. A reserved-thread
        // count of -1 lets Jetty size the reserved pool itself. Threads come from the web-server
        // thread group's factory.
        QueuedThreadPool ep = new QueuedThreadPool(
            200,      // maxThreads Max number of threads 
            8,        // minThreads Minimum threads
            60000,    // idleTimeout
            -1,       // reservedThreads
            null,
            threadGroup, tfact);
        // When the thread group runs on virtual threads, Jetty also gets an executor for tasks it
        // may run on virtual threads.
        if (vtenv.usesVirtualThreads()) {
            ep.setVirtualThreadsExecutor(vtenv.newExecutorService());
        }
        Server server = new Server(ep);

        // Caches resolved bind names so each valid name is looked up once. Only success matters
        // here: connectors receive the original string, not the InetAddress.
        HashMap<String, InetAddress> bindAddresses = new HashMap<String, InetAddress>();

        for (PortConfig portCfg : portCfgs) {
            String bindAddrStr = portCfg.bind;
            // An empty bind string is treated like none, which makes the connector listen on all
            // interfaces.
            if ((bindAddrStr != null) && bindAddrStr.isEmpty()) {
                bindAddrStr = null;
            }

            // A name that fails to resolve is dropped for this port only. It is never stored in
            // the map, so every later port with the same name resolves it again and logs again.
            if ((bindAddrStr != null) && (bindAddresses.get(bindAddrStr) == null)) {
                try {
                    bindAddresses.put(bindAddrStr, InetAddress.getByName(bindAddrStr));
                } catch (UnknownHostException uhe) {
                    ILog.SEVERE(WSHelper.class, "Bind address \"{}\" is not valid, assuming no bind address", bindAddrStr, uhe);
                    bindAddrStr = null;
                }
            }

            // Without a key store, HTTPS falls back to the bundled self-signed PKCS#12 file. The
            // loaded store and password are assigned to the parameters, so later HTTPS ports in
            // this loop reuse them without loading again. If the resource is missing, store stays
            // null and the connector is still built with it.
            if (portCfg.isHTTPS && (store == null)) {
                ILog.WARNING(WSHelper.class, "Using self-signed SSL certificate provided with iiziGo");

                URL url = WSHelper.class.getResource("/cert/self_signed.p12");
                if (url == null) {
                    ILog.SEVERE(WSHelper.class, "The self-signed SSL certificate provided with iiziGo is not found: cert/self_signed.p12");
                } else {
                    try (InputStream inputStream = url.openStream()) {
                        // A null or empty password is replaced by a fixed literal before the
                        // bundled file is opened.
                        if ((storePwd == null) || storePwd.isEmpty()) {
                            storePwd = "password";
                        }
                        store = KeyStore.getInstance(KeyStore.getDefaultType());
                        store.load(inputStream, storePwd.toCharArray());

                        // Only the first alias is checked. An expired certificate is only warned
                        // about and is still used.
                        Enumeration<String> aliasesEnum = store.aliases();
                        if (aliasesEnum.hasMoreElements()) {
                            String alias = aliasesEnum.nextElement();
                            Certificate certificate = store.getCertificate(alias);
                            if (certificate instanceof X509Certificate x509cert) {
                                Date expires = x509cert.getNotAfter();
                                if (System.currentTimeMillis() > expires.getTime()) {
                                    ILog.WARNING(WSHelper.class, "The self-signed SSL certificate provided with iiziGo has expired ({}), please configure a new PKCS#12 identity",
                                        expires);
                                }
                            } else {
                                ILog.SEVERE(WSHelper.class, "The self-signed SSL certificate provided with iiziGo does not contain an X.509 certificate for alias \"" + alias + "\"");
                            }
                        } else {
                            ILog.SEVERE(WSHelper.class, "The self-signed SSL certificate provided with iiziGo has no aliases: Jetty HTTP/3 connector will not work!");
                        }
                    } catch (Exception ex) {
                        ILog.SEVERE(WSHelper.class, "Keystore failed to initialize, disabling secure port {}", portCfg.port, ex);
                        continue;
                    }
                }
            }

            // HTTPS ports built here get no controller and no port settings. They therefore use
            // the default protocol exclusions and get no identity-reload action. serverBaseDir is
            // passed along for the QUIC work directory.
            ServerConnector connector = portCfg.isHTTPS
                ? createHttpsConnector(portCfg, server, serverBaseDir, null, null, bindAddrStr, store, storePwd)
                : createHttpConnector(portCfg, server, bindAddrStr, 0);
            server.addConnector(connector);
        }

        InvalidPathLoggingHandler.install(server);

        return server;
    }

    /**
     * Builds an unstarted Server from the settings and appends one PortConfig per configured port
     * to portCfgs, which works as an output list. It pairs plain HTTP ports with a secure port for
     * redirection. It writes the redirect status code into redirectHTTP_to_HTTPS_Code[0] only when
     * at least one pair was made, so the caller must pass an array of length one or more.
     */
    static Server createServerFromSettings(IServerSettings settings, ArrayList<PortConfig> portCfgs, int[] redirectHTTP_to_HTTPS_Code) throws IOException {

        VirtualThreadGroup vtenv = new VirtualThreadGroup(ThreadGroupType.WEB_SERVER, "WebServer-pool");
        ThreadGroup threadGroup = vtenv.getThreadGroup();
        ThreadFactory tfact = vtenv.getThreadFactory();
        QueuedThreadPool ep = new QueuedThreadPool(
            settings.getWSMaxThreads(),        // maxThreads Max number of threads
            settings.getWSMinThreads(),        // minThreads Minimum threads
            settings.getWSIdleTimeout(),    // idleTimeout
            settings.getWSReservedThreads(),   // reservedThreads
            null,
            threadGroup, tfact);
        if (vtenv.usesVirtualThreads()) {
            ep.setVirtualThreadsExecutor(vtenv.newExecutorService());
        }
        Server server = new Server(ep);

        // A code of zero or less turns pairing off, and every plain port keeps its slot value.
        int redirectCode = settings.getWSRedirectCodeHTTP_to_HTTPS();

        HashMap<String, InetAddress> bindAddresses = new HashMap<String, InetAddress>();

        IWebServerPortConfig[] webServerPortCfgs = settings.getPortConfigurations();
        int n = webServerPortCfgs.length;
        // These arrays are indexed like webServerPortCfgs. In portsRedirectHTTP_to_HTTPS, 0 means
        // not a candidate, -1 means a plain port still waiting for a target, and a positive value
        // is the secure port assigned to it.
        String[] allBindAddresses = new String[n];
        int[] portsRedirectHTTP_to_HTTPS = new int[n];

        for (int i = 0; i < n; ++i) {
            IWebServerPortConfig portCfg = webServerPortCfgs[i];
            String bindAddrStr = portCfg.getBindAddress();

            if ((bindAddrStr != null) && (bindAddresses.get(bindAddrStr) == null)) {
                try {
                    bindAddresses.put(bindAddrStr, InetAddress.getByName(bindAddrStr));
                } catch (UnknownHostException uhe) {
                    ILog.SEVERE(WSHelper.class, "Bind address \"" + bindAddrStr + "\" is not valid, assuming no bind address: " + uhe.getMessage());
                    bindAddrStr = null;
                }
            }

            // Only local HTTP ports that are not secured by a front end become candidates.
            // Front-end-secured ports keep 0 and can act as targets below.
            if (portCfg.isLocalHTTP()) {
                if (!portCfg.isFrontEndSecured()) {
                    allBindAddresses[i] = bindAddrStr;
                    portsRedirectHTTP_to_HTTPS[i] = -1;
                }
            }
        }

        // For each HTTPS or front-end-secured port, this picks the external port when a front end
        // secures it, or its own port otherwise, using 443 when that value is negative. It assigns
        // that port to every waiting candidate with the same bind address, and Objects.equals lets
        // null match null. A slot stops being negative once filled, so the first matching secure
        // port wins. For example, unbound HTTP 8080 and unbound HTTPS 8443 pair as 8080 to 8443.
        if (redirectCode > 0) {
            boolean addedRedirect = false;
            for (IWebServerPortConfig portCfg : webServerPortCfgs) {
                if (portCfg.isLocalHTTPS() || portCfg.isFrontEndSecured()) {
                    String bindAddrStr = portCfg.getBindAddress();
                    // A bind name that failed to resolve is treated as null, just as the first
                    // pass stored it in allBindAddresses. Such ports therefore pair as unbound
                    // ones.
                    if ((bindAddrStr != null) && !bindAddresses.containsKey(bindAddrStr)) {
                        bindAddrStr = null;
                    }
                    int port = portCfg.isFrontEndSecured() ? portCfg.getExternalPort() : portCfg.getPort();
                    if (port < 0) {
                        port = 443;
                    }
                    for (int i = 0; i < n; ++i) {
                        if (portsRedirectHTTP_to_HTTPS[i] < 0) {
                            if (Objects.equals(allBindAddresses[i], bindAddrStr)) {
                                portsRedirectHTTP_to_HTTPS[i] = port;
                                addedRedirect = true;
                            }
                        }
                    }
                }
            }
            if (addedRedirect) {
                redirectHTTP_to_HTTPS_Code[0] = redirectCode;
            }
        }

        // Builds the connectors. Each port's PortConfig is created and added to portCfgs before
        // its connector. An HTTPS port skipped by continue therefore stays in the list, with a
        // controller whose connector is never set.
        for (int i = 0; i < n; ++i) {
            IWebServerPortConfig portCfg = webServerPortCfgs[i];
            String bindAddrStr = portCfg.getBindAddress();
            if ((bindAddrStr != null) && !bindAddresses.containsKey(bindAddrStr)) {
                bindAddrStr = null;
            }

            ServerPortController portController = new ServerPortController(server, portCfg);

            PortConfig portConfig = portCfg.newPortConfig(portController);
            portController.currentPortConfig = portConfig;
            portCfgs.add(portConfig);

            ServerConnector connector;
            // Plain and front-end-secured ports get a cleartext connector. A candidate left at -1
            // passes a negative secure port, which createHttpConfiguration ignores just like 0.
            if (!portCfg.isLocalHTTPS()) {
                connector = createHttpConnector(portConfig, server, bindAddrStr, portsRedirectHTTP_to_HTTPS[i]);
            } else {
                try {
                    // getKeyStore writes the store password into passwordHolder as an output
                    // parameter.
                    StringBuilder passwordHolder = new StringBuilder();
                    KeyStore store = portCfg.getKeyStore(passwordHolder);
                    String password = passwordHolder.toString();
                    // With no configured store, the bundled self-signed file is used with a fixed
                    // password. A missing resource raises FileNotFoundException, which the catch
                    // below turns into skipping this port.
                    if (store == null) {
                        // No key store set: the self-signed certificate provided with iiziGo
                        ILog.WARNING(WSHelper.class, "Using self-signed SSL certificate provided with iiziGo for the HTTPS port {}", portConfig.port);
                        try (InputStream inputStream = WSHelper.class.getResourceAsStream("/cert/self_signed.p12")) {
                            if (inputStream == null) {
                                throw new FileNotFoundException("cert/self_signed.p12");
                            }
                            password = "password";
                            store = KeyStore.getInstance(KeyStore.getDefaultType());
                            store.load(inputStream, password.toCharArray());
                        }
                    }
                    // Passing the controller and the port settings installs the identity-reload
                    // action and uses the configured protocol exclusions. With a null base
                    // directory, the QUIC work directory is made under the current directory
                    // unless one is already cached.
                    connector = createHttpsConnector(portConfig, server, null, portController, portCfg, bindAddrStr, store, password);
                } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableEntryException e) {
                    ILog.SEVERE(WSHelper.class, "Failed loading the key store for the HTTPS port {}, port configuration is ignored and not started", portConfig.port, e);
                    // Do not create this port
                    continue;
                }
            }

            portController.connector = connector; // the connector that the controller starts, opens, closes and stops
            server.addConnector(connector);
        }

        InvalidPathLoggingHandler.install(server);

        return server;
    }

    /**
     * Hides the Server and X-Powered-By headers. Only a positive securePort records the https
     * scheme and that port as the secure endpoint; 0 or a negative value leaves Jetty's defaults.
     */
    private static HttpConfiguration createHttpConfiguration(int securePort) {

        HttpConfiguration httpConfiguration = new HttpConfiguration();

        httpConfiguration.setSendServerVersion(false);
        httpConfiguration.setSendXPoweredBy(false);

        if (securePort > 0) {
            httpConfiguration.setSecureScheme("https");
            httpConfiguration.setSecurePort(securePort);
        }

        return httpConfiguration;
    }

    /**
     * Puts HTTP/1.1 first, which makes it the connector's default protocol. When HTTP/2 is on, a
     * cleartext h2c factory is added beside it. Both factories share one HttpConfiguration.
     */
    private static ServerConnector createHttpConnector(PortConfig portConfig, Server server, String bindAddress, int securePort) {

        HttpConfiguration httpConfiguration = createHttpConfiguration(securePort);
        HttpConnectionFactory http1ConnectionFactory = new HttpConnectionFactory(httpConfiguration);
        ServerConnector connector;
        if (http2Enabled) {
            HTTP2CServerConnectionFactory http2cConnectionFactory = new HTTP2CServerConnectionFactory(httpConfiguration);
            connector = new PortServerConnector(portConfig, server,
                    http1ConnectionFactory, http2cConnectionFactory);
        } else {
            connector = new PortServerConnector(portConfig, server,
                    http1ConnectionFactory);
        }

        connector.setPort(portConfig.port);

        if (bindAddress != null) {
            connector.setHost(bindAddress);
        }

        return connector;
    }

    /**
     * Builds the TLS connector and, when HTTP/3 is on, a separate QUIC connector that is added
     * straight to the server. Only the TCP connector is returned, so callers that store it, such
     * as the port controller, refer to that one alone. portController and webServerConfig may be
     * null, as on the createServer path.
     */
    private static ServerConnector createHttpsConnector(PortConfig portConfig, Server server, File serverBaseDir,
                                           ServerPortController portController, IWebServerPortConfig webServerConfig,
                                           String bindAddress, KeyStore store, String keyPassword) {

        // Security.addProvider leaves the provider list unchanged when a provider of the same name
        // is already installed. Repeated HTTPS connectors therefore add it once, though a new
        // instance is constructed on each call.
        if (conscryptEnabled) {
            Security.addProvider(new OpenSSLProvider());
        }

        SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
        sslContextFactory.setTrustAll(true);
        sslContextFactory.setKeyStore(store);
        sslContextFactory.setKeyStorePassword(keyPassword);
        // Without port settings, TLSv1 and TLSv1.1 are excluded. With settings, the exclusions
        // come only from the settings.
        sslContextFactory.addExcludeProtocols(webServerConfig != null ? webServerConfig.getExcludedSecureProtocols() : new String[] { "TLSv1", "TLSv1.1" });
        sslContextFactory.setRenegotiationAllowed(false);
        // The HTTP/2 cipher comparator moves suites that HTTP/2 accepts ahead of the rest.
        // Honouring the server's order makes the handshake pick from that front group when the
        // client offers one.
        sslContextFactory.setCipherComparator(HTTP2Cipher.COMPARATOR);
        sslContextFactory.setUseCipherSuitesOrder(true);
        if (conscryptEnabled) {
            sslContextFactory.setProvider("Conscrypt");
        }

        // The connector's own port is recorded as the secure port. SecureRequestCustomizer marks
        // requests as secure, and the false argument turns off its check of the SNI host against
        // the request host.
        HttpConfiguration httpConfiguration = createHttpConfiguration(portConfig.port);
        httpConfiguration.addCustomizer(new SecureRequestCustomizer(false));

        HttpConnectionFactory http1ConnectionFactory = new HttpConnectionFactory(httpConfiguration);
        String httpProtocol = http1ConnectionFactory.getProtocol();
        ServerConnector connector;
        // The chain runs TLS, then ALPN, then h2 or http/1.1. The value held in http2Protocol is
        // the ALPN factory's protocol, which the TLS factory hands off to next. ALPN falls back to
        // HTTP/1.1 when the client negotiates nothing it supports.
        if (http2Enabled) {
            HTTP2ServerConnectionFactory http2ConnectionFactory = new HTTP2ServerConnectionFactory(httpConfiguration);
            ALPNServerConnectionFactory alpnConnectionFactory = new ALPNServerConnectionFactory();
            alpnConnectionFactory.setDefaultProtocol(httpProtocol);
            String http2Protocol = alpnConnectionFactory.getProtocol();
            SslConnectionFactory sslConnectionFactory = new SslConnectionFactory(sslContextFactory, http2Protocol);

            connector = new PortServerConnector(portConfig, server,
                    sslConnectionFactory, alpnConnectionFactory, http2ConnectionFactory, http1ConnectionFactory);

            // HTTP/3 runs over QUIC on the same port number and host as the TLS connector and
            // shares the same SslContextFactory and HttpConfiguration. The QUIC connector is added
            // to the server here, and callers never see it.
            if (http3Enabled) {
                HTTP3ServerConnectionFactory http3ConnectionFactory = new HTTP3ServerConnectionFactory(httpConfiguration);
                QuicheServerQuicConfiguration quicConfiguration = new QuicheServerQuicConfiguration(getQuicWorkDirectory(serverBaseDir));
                QuicheServerConnector quicConnector = new QuicheServerConnector(server, sslContextFactory, quicConfiguration, http3ConnectionFactory);
                quicConnector.setPort(portConfig.port);
                if (bindAddress != null) {
                    quicConnector.setHost(bindAddress);
                }
                server.addConnector(quicConnector);
            }
        } else {
            SslConnectionFactory sslConnectionFactory = new SslConnectionFactory(sslContextFactory, httpProtocol);
            connector = new PortServerConnector(portConfig, server,
                    sslConnectionFactory, http1ConnectionFactory);
        }

        connector.setPort(portConfig.port);

        if (bindAddress != null) {
            connector.setHost(bindAddress);
        }

        // Installed only when a controller exists. When run, it acts only if port settings exist
        // and the server has started. It reads the key store again and swaps it in. A failure to
        // read or reload is logged and leaves the current identity in place.
        if (portController != null) {
            portController.restartAction = () -> {
                if ((webServerConfig != null) && server.isStarted()) {
                    String comm = "HTTPS connector on port " + portConfig.port;
                    if (bindAddress != null) {
                        comm += " bound to " + bindAddress;
                    }
                    ILog.INFO(WSHelper.class, "Reloading server identity for " + comm);
                    KeyStore store_2;
                    // getKeyStore fills this builder with the password, and the reload callback
                    // below reads it.
                    StringBuilder keyPassword_2 = new StringBuilder();
                    try {
                        store_2 = webServerConfig.getKeyStore(keyPassword_2);
                    } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | UnrecoverableEntryException x) {
                        ILog.SEVERE(WSHelper.class, "Failed retrieving the KeyStore for " + comm + ", leaving it running without changes", x);
                        return;
                    }

                    try {
                        // reload applies the callback's new key store and password and then
                        // rebuilds the SSL context, so handshakes after this point use the new
                        // identity.
                        sslContextFactory.reload((ssl) -> {
                            sslContextFactory.setKeyStore(store_2);
                            sslContextFactory.setKeyStorePassword(keyPassword_2.toString());
                        });
                    } catch (Throwable x) {
                        ILog.SEVERE(WSHelper.class, "Failed reloading server identity in Jetty SSL Context Factory for " + comm, x);
                        return;
                    }

                    ILog.INFO(WSHelper.class, "Reloaded server identity for " + comm);
                }
            };
        }

        return connector;
    }

    /**
     * Starts the server synchronously. On success, a virtual thread stays blocked in join until
     * the server stops, then logs and runs onExit, and that thread is returned for stopServer. On
     * failure, the partly started server is stopped, onExit is not run, and null is returned.
     */
    static Thread startServer(Server server, Runnable onExit) {
        try {
            server.start();

            Thread t = VirtualThreads.getVirtualThreads().startThread(() -> {
                try {
                    server.join();
                } catch (InterruptedException e) {
                    // Don't care
                }
                ILog.INFO(WSHelper.class, "Web server stopped");
                if (onExit != null) {
                    onExit.run();
                }
            }, "WebServer");
            return t;
        } catch (Throwable exc) {
            ILog.INFO(WSHelper.class, "Failed starting web server", exc);
            try {
                server.stop();
            } catch (Throwable tt) {
                ILog.SEVERE(WSHelper.class, "Failed stopping reminder of web server", tt);
            }
            return null;
        }
    }

    /**
     * Deletes the QUIC directory first, then stops the server, falling back to destroy if stop
     * throws. Last, it interrupts and waits for the watcher thread from startServer. It returns
     * true when there is no thread, when the thread has already ended, or when it ends within the
     * timeout.
     */
    static boolean stopServer(Server server, Thread thread, long timeout) {
        // The cached path is read and cleared without the lock that getQuicWorkDirectory holds.
        // The field is cleared even when deletion fails, so the next HTTP/3 connector creates the
        // directory again.
        Path quicDir = quicWorkDirectory;
        quicWorkDirectory = null;
        try {
            if ((quicDir != null) && quicDir.toFile().exists()) {
                ILog.WARNING(WSHelper.class, "Removing QUIC temporary working directory: " + quicDir);
                Utilities.deleteDirectoryRecursive(quicDir, null);
            }
        } catch (Throwable tt) {
            ILog.SEVERE(WSHelper.class, "Failed removing QUIC temporary working directory: " + quicDir);
        }

        if ((server != null) && !server.isStopped()) {
            try {
                server.stop();
            } catch (Exception ex) {
                ILog.SEVERE(WSHelper.class, "Failed stopping web server, proceeding to destroy...", ex);
                try {
                    server.destroy();
                    ILog.INFO(WSHelper.class, "Successfully destroyed web server");
                } catch (Throwable tt) {
                    ILog.SEVERE(WSHelper.class, "Failed destroying web server", tt);
                    // Nothing else to do
                }
            }
        }

        if (thread == null) {
            return true;
        }
        if (!thread.isAlive()) {
            return true;
        }

        // Interrupting breaks the watcher out of server.join, so it goes on to run onExit even if
        // join had not yet returned.
        thread.interrupt();

        // Thread.join(0) waits with no limit, so a zero or negative timeout waits until the
        // watcher, including its onExit, has finished.
        if (timeout <= 0) {
            timeout = 0;
        }
        try {
            thread.join(timeout);
        } catch (InterruptedException e) {
            // Nothing to do
        }
        return !thread.isAlive();
    }

    public static String getExternalBaseServerURL(String externalHost, String bindAddress, int port, int securePort, boolean hasCertificate) {

        String baseURL = externalHost;
        if ((baseURL == null) || baseURL.isEmpty()) {
            InetAddress addr = null;
            String domain;
            if ((bindAddress != null) && !bindAddress.isEmpty()) {
                try {
                    addr = InetAddress.getByName(bindAddress);
                    try {
                        domain = addr.getCanonicalHostName();
                    } catch (Exception ex) {
                        domain = addr.getHostName();
                    }
                } catch (Exception ex) {
                    domain = bindAddress;
                }
            } else {
                try {
                    addr = InetAddress.getLocalHost();
                    domain = addr.getCanonicalHostName();
                } catch (Throwable thr) {
                    // addr is still null here when getLocalHost itself threw. Only a failure in
                    // getCanonicalHostName leaves an address to fall back on.
                    if (addr != null) {
                        try {
                            domain = addr.getHostName();
                        } catch (Throwable tt) {
                            domain = "localhost";
                            ILog.WARNING(WSHelper.class, "Failed retrieving the local host name, \"localhost\" will be used as the external web server base name");
                        }
                    } else {
                        domain = "localhost";
                        ILog.WARNING(WSHelper.class, "Failed retrieving the local host name, \"localhost\" will be used as the external web server base name");
                    }
                }
            }
            if (hasCertificate) {
                baseURL = "https://" + domain;
            } else if (securePort > 0) {
                baseURL = "https://" + domain;
                if (securePort != 443) {
                    baseURL += ":" + securePort;
                }
            } else {
                baseURL = "http://" + domain;
                if ((port > 0) && (port != 80)) {
                    baseURL += ":" + port;
                }
            }
        }

        return baseURL;
    }

    /**
     * Returns null when the URL is acceptable, and also for null or empty input; otherwise it
     * returns a message. Checks run in order: parse, scheme, redundant default port, path, query.
     * A trailing slash gives the path "/", which is rejected. A fragment is not checked.
     */
    public static String validateExternalHostName(String baseURL) {
        if ((baseURL == null) || baseURL.isEmpty()) {
            return null;
        }

        URL url;
        try {
            // The URI constructor catches syntax errors. toURL throws IllegalArgumentException for
            // a relative URI and MalformedURLException for a scheme that has no URL handler.
            url = new URI(baseURL).toURL();
        } catch (IllegalArgumentException | MalformedURLException | URISyntaxException ex) {
            return "External host URL is a malformed URL: " + baseURL;
        }
        
        String protocol = url.getProtocol();
        boolean isHTTP = protocol.equals("http");
        if (!isHTTP && !protocol.equals("https")) {
            return "External host URL must specify http:// or https://";
        }

        // getPort is -1 when no port is written. Only the port matching the scheme's default is
        // refused; any other port passes.
        int port = url.getPort();
        if (port >= 0) {
            if (isHTTP && (port == 80)) {
                return "External host URL should not specify port 80 for http://";
            }

            if (!isHTTP && (port == 443)) {
                return "External host URL should not specify port 443 for https://";
            }
        }
        
        String path = url.getPath();
        if (!path.isEmpty()) {
            return "External host URL should not specify a path";
        }
        
        String query = url.getQuery();
        if (query != null) {
            return "External host URL should not specify a query";
        }
        
        return null;
    }
    
    /**
     * With validLevel 0 or less, only the URL's host is used. Level 1 logs a mismatch with the
     * Host header and still returns the URL host. Level 2 or more logs a mismatch as severe and
     * returns null. The comparison is exact and case-sensitive.
     */
    public static String getDomain(HttpServletRequest req, int validLevel, String errorPrefix) {
        String domain = getDomainFromURL(req);
        if (validLevel > 0) {
            String hostHeaderDomain = getDomainFromHostHeader(req);
            if (!domain.equals(hostHeaderDomain)) {
                String s = errorPrefix + ": request does not match HTTP \"host\" header field: " + "host = " + hostHeaderDomain + ", URL = " + req.getRequestURL();
                if (validLevel > 1) {
                    ILog.SEVERE(WSHelper.class, s);
                    return null;
                } else {
                    ILog.WARNING(WSHelper.class, s);
                }
            }
        }
        return domain;
    }

    public static String getDomainFromURL(HttpServletRequest req) {

        final StringBuffer URLBuffer = req.getRequestURL();
        final String reqURI = req.getRequestURI();

        int endOffset = URLBuffer.indexOf("://");
        if (endOffset < 0) {
            return "unknown";
        }
        endOffset += 3;

        int endHost = URLBuffer.indexOf("/", endOffset);
        // Without a path separator the rest of the URL is the host part
        String domain = (endHost < 0) ? URLBuffer.substring(endOffset) : URLBuffer.substring(endOffset, endHost);
        // Find indexOf in URLBuffer instead of domain, because the request
        // could specify the
        // query and hence domain.length() > requestURI.length()...
        if (URLBuffer.indexOf(reqURI, endOffset + domain.length()) < 0) {
            return "unknown";
        }

        // A bracketed IPv6 host keeps everything up to ']', so "[::1]:8443" becomes "[::1]", and a
        // missing ']' gives "unknown". Other hosts lose everything from the last ':' on.
        if (!domain.isEmpty() && (domain.charAt(0) == '[')) {
            endHost = domain.indexOf(']');
            if (endHost < 0) {
                return "unknown";
            } else {
                domain = domain.substring(0, endHost + 1);
            }
        } else {
            endHost = domain.lastIndexOf(':');
            if (endHost >= 0) {
                domain = domain.substring(0, endHost);
            }
        }

        return domain;
    }

    /**
     * Strips the port from the Host header in the same way as getDomainFromURL. A missing or empty
     * header falls back to getServerName. A bracket without ']' keeps the whole header, where the
     * URL form would give "unknown", so getDomain then sees a mismatch.
     */
    public static String getDomainFromHostHeader(HttpServletRequest req) {

        String domain;
        String host = req.getHeader("host");
        if ((host == null) || host.isEmpty()) {
            domain = req.getServerName();
        } else if (host.charAt(0) == '[') {
            int endOffset = host.indexOf(']');
            domain = (endOffset < 0) ? host : host.substring(0, endOffset + 1);
        } else {
            int endOffset = host.lastIndexOf(':');
            domain = (endOffset < 0) ? host : host.substring(0, endOffset);
        }

        return domain;
    }

    /**
     * Registers the page servlet under the name "default". useCompression controls the compression
     * init parameters set in createServletHolder.
     */
    static ServletHolder createDefaultServletHolder(String webServiceBaseDirPath, boolean dirAllowed, boolean useCompression, IExternalBrowserPages externalBrowserPages, WSResourceHandler wsResourceHandler, ICommonServletInterface... externalPageLoginPasswordVerifier) throws FileNotFoundException {
        AppPageServlet servlet = new AppPageServlet(webServiceBaseDirPath, externalBrowserPages, wsResourceHandler, externalPageLoginPasswordVerifier);
        return createServletHolder("default", "Default", servlet, dirAllowed, useCompression);
    }

    private static ServletHolder createServletHolder(String name, String displayName, Servlet servlet,
                                                 boolean dirAllowed, boolean isGzip) {

        ServletHolder holder = new ServletHolder(name, servlet);

        holder.setDisplayName(displayName);

        holder.setInitParameter("dirAllowed", Boolean.toString(dirAllowed)); // true means that directory listing is allowed when asking for directory names
        // ETags are on and Cache-Control is "no-cache", which makes clients revalidate before
        // reusing a cached copy.
        holder.setInitParameter("etags", "true");
        holder.setInitParameter("cacheControl", "no-cache");
        if (isGzip) {
            holder.setInitParameter("gzip", "true");
            // Maps each content encoding to the suffix of a precompressed sibling file. Only
            // Brotli and GZIP are listed, matching those two Type extensions; Zstandard has no
            // entry.
            holder.setInitParameter("precompressed", "br=.br,gzip=.gz");
        }
        return holder;
    }

    /**
     * Returns h unchanged when no algorithm is available. Otherwise it wraps h in a
     * CompressionHandler holding each algorithm that was built without error, and logs which ones
     * were added.
     */
    static Handler addCompression(Handler h) {
        boolean supportsGzip = Type.GZIP.isAvailableSilent();
        boolean supportsBrotli = Type.BROTLI.isAvailableSilent();
        boolean supportsZstd = Type.ZSTANDARD.isAvailableSilent();
        if (!supportsGzip && !supportsBrotli && !supportsZstd) {
            return h;
        }

        // Apply Content Compression support.
        CompressionHandler compressionHandler = new CompressionHandler(h);

        // Each algorithm is added on its own, so an error while building one drops only that one
        // and is logged.
        if (supportsGzip) {
            try {
                compressionHandler.putCompression(createGzipCompression());
            } catch (Throwable thr) {
                supportsGzip = false;
                logCompressionUnavailable("GZIP", thr);
            }
        }
        if (supportsBrotli) {
            try {
                compressionHandler.putCompression(createBrotliCompression());
            } catch (Throwable thr) {
                supportsBrotli = false;
                logCompressionUnavailable("Brotli", thr);
            }
        }
        if (supportsZstd) {
            try {
                compressionHandler.putCompression(createZstandardCompression());
            } catch (Throwable thr) {
                supportsZstd = false;
                logCompressionUnavailable("ZStandard", thr);
            }
        }

        // If every algorithm failed to build, the wrapper is thrown away and the original handler
        // is returned.
        if (!supportsGzip && !supportsBrotli && !supportsZstd) {
            return h;
        }

        StringBuilder comment = new StringBuilder("Web (server and client) compression and decompression support added for: ");
        if (supportsGzip) {
            comment.append("GZIP");
        }

        if (supportsBrotli) {
            if (supportsGzip) {
                comment.append(", ");
            }
            comment.append("Brotli");
            // From here supportsGzip only means that a name is already listed, so Zstandard gets a
            // separator. With only Brotli and Zstandard the text reads "Brotli, Zstandard". The
            // flag is not used for anything else afterwards.
            supportsGzip = true;
        }

        if (supportsZstd) {
            if (supportsGzip) {
                comment.append(", ");
            }
            comment.append("Zstandard");
        }

        ILog.INFO(WSHelper.class, comment.toString());

        return compressionHandler;
    }

    private static void logCompressionUnavailable(String alg, Throwable thr) {
        ILog.SEVERE(WSHelper.class, "Compression and decompression algorithm \"" + alg + "\" is unavailable, skipping it", thr);
    }

    /**
     * The encoder level comes from Type.GZIP (9), and strategy, flush and buffer come from
     * CompressionSettings. Responses below Type.GZIP.minimumSize (128 bytes) are sent
     * uncompressed. The pools supply Deflaters for responses and Inflaters for request bodies, and
     * true selects raw deflate without a zlib header, since gzip framing is written separately.
     */
    private static GzipCompression createGzipCompression() {
        GzipCompression compressionGzip = new GzipCompression();
        GzipEncoderConfig configGzip = new GzipEncoderConfig();
        configGzip.setCompressionLevel(Type.GZIP.compressionLevel);
        configGzip.setStrategy(CompressionSettings.Gzip.STRATEGY);
        configGzip.setSyncFlush(CompressionSettings.Gzip.SYNC_FLUSH);
        configGzip.setBufferSize(CompressionSettings.Gzip.BUFFER_SIZE);

        compressionGzip.setDefaultEncoderConfig(configGzip);

        compressionGzip.setMinCompressSize(Type.GZIP.minimumSize);
        compressionGzip.setDeflaterPool(new DeflaterPool(CompressionSettings.Gzip.DEFLATER_POOL_CAPACITY, CompressionSettings.Gzip.COMPRESSION_LEVEL, true));
        compressionGzip.setInflaterPool(new InflaterPool(CompressionSettings.Gzip.INFLATER_POOL_CAPACITY, true));
        return compressionGzip;
    }

    /**
     * Quality, window and buffer come from CompressionSettings, and responses under 48 bytes are
     * not compressed.
     */
    private static BrotliCompression createBrotliCompression() {
        BrotliCompression compressionBrotli = new BrotliCompression();
        BrotliEncoderConfig configBrotli = new BrotliEncoderConfig();
        configBrotli.setCompressionLevel(CompressionSettings.Brotli.QUALITY);
        configBrotli.setLgWindow(CompressionSettings.Brotli.WINDOW);
        configBrotli.setBufferSize(CompressionSettings.Brotli.BUFFER_SIZE);

        compressionBrotli.setDefaultEncoderConfig(configBrotli);
        compressionBrotli.setMinCompressSize(Type.BROTLI.minimumSize);
        return compressionBrotli;
    }

    private static ZstandardCompression createZstandardCompression() {
        ZstandardCompression compressionZstd = new ZstandardCompression();
        ZstandardEncoderConfig configZstd = new ZstandardEncoderConfig();

        configZstd.setCompressionLevel(CompressionSettings.Zstandard.COMPRESSION_LEVEL);
        // The buffer is never smaller than the output size that zstd-jni recommends for its
        // streams.
        configZstd.setBufferSize(Math.max(CompressionSettings.Zstandard.BUFFER_SIZE, (int) ZstdOutputStreamNoFinalizer.recommendedCOutSize()));

        compressionZstd.setDefaultEncoderConfig(configZstd);
        // Responses under 48 bytes are not compressed.
        compressionZstd.setMinCompressSize(Type.ZSTANDARD.minimumSize);
        return compressionZstd;
    }

    /**
     * Returns null on any failure and logs a warning, so callers must check for null.
     */
    static Resource toResource(File file) {
        try {
            return resourceFactory.newResource(file.toPath());
        } catch (Throwable thr) {
            ILog.WARNING(WSHelper.class, "Web server resource file {} is not found", file, thr);
            return null;
        }
    }

    /**
     * Closed channels and EOF count as benign. The other two are matched by the simple-name suffix
     * of the class, so those names count in any package and no compile-time reference to them is
     * needed.
     */
    static boolean isBenignConnectionError(Throwable ex) {
        if ((ex instanceof ClosedChannelException) || (ex instanceof EOFException)) {
            return true;
        }

        String clnm = ex.getClass().getName();
        return clnm.endsWith(".UpgradeException") || clnm.endsWith(".WebSocketTimeoutException");
    }

    /**
     * Constructor arguments are file extension, compression level, Jetty compression class name,
     * minimum size in bytes, and the file extensions considered for compression. All three
     * constants share the same candidate list.
     */
    public enum Type {
        GZIP(".gz", 9, "org.eclipse.jetty.compression.gzip.GzipCompression", 128, List.of(".js", ".mjs", ".css", ".htm", ".html", ".svg", ".json", ".webmanifest", ".xml", ".txt", ".map", ".wasm", ".ttf", ".otf", ".eot", ".ico")),
        BROTLI(".br", 11, "org.eclipse.jetty.compression.brotli.BrotliCompression", 48, List.of(".js", ".mjs", ".css", ".htm", ".html", ".svg", ".json", ".webmanifest", ".xml", ".txt", ".map", ".wasm", ".ttf", ".otf", ".eot", ".ico")),
        ZSTANDARD(".zst", 19, "org.eclipse.jetty.compression.zstandard.ZstandardCompression", 48, List.of(".js", ".mjs", ".css", ".htm", ".html", ".svg", ".json", ".webmanifest", ".xml", ".txt", ".map", ".wasm", ".ttf", ".otf", ".eot", ".ico"));

        public final String extension;
        public final int compressionLevel;
        public final int minimumSize;
        public final List<String> fileExtensionCandidates;
        /**
         * Used only by isAvailable, to check that the Jetty compression module is on the class
         * path.
         */
        private String compressionClassName;

        Type(String extension, int compressionLevel, String compressionClassName, int minimumSize,
                List<String> fileExtensionCandidates) {

            this.extension = extension;
            this.compressionLevel = compressionLevel;
            this.compressionClassName = compressionClassName;
            this.minimumSize = minimumSize;
            this.fileExtensionCandidates = fileExtensionCandidates;
        }

        /**
         * Class.forName with initialize set to false checks that the class exists without running
         * its static code, and a missing class throws ClassNotFoundException. Then each constant
         * checks its native part: GZIP needs none, Brotli asks its loader, and Zstandard loads the
         * zstd-jni library. The default branch cannot be reached with the three constants.
         */
        public boolean isAvailable() throws Throwable {
            Class.forName(compressionClassName, false, WSHelper.class.getClassLoader());

            switch (this) {
            case GZIP -> {
                return true;
            }
            case BROTLI -> {
                // Brotli is reached by reflection, so lookup or call failures travel up as
                // exceptions, and isAvailableSilent turns them into false.
                Class<?> cl = Class.forName("com.aayushatharva.brotli4j.Brotli4jLoader", false,
                        WSHelper.class.getClassLoader());
                Method m = cl.getMethod("isAvailable");
                Object obj = m.invoke(null);
                Boolean b = Boolean.class.cast(obj);
                return b.booleanValue();
            }
            case ZSTANDARD -> {
                // Native.load throws when the native library cannot be loaded, and isLoaded
                // confirms that it is.
                Native.load();
                return Native.isLoaded();
            }
            default -> {
            }
            }
            return false;
        }

        /**
         * Turns any Throwable, including linkage errors from native loading, into false.
         * addCompression relies on this to decide what to try.
         */
        public boolean isAvailableSilent() {
            try {
                return isAvailable();
            } catch (Throwable thr) {
                return false;
            }
        }

        /**
         * Appends this type's extension to the URI path, for example /app/main.js with GZIP
         * becomes /app/main.js.gz.
         */
        public URI appendToPath(URI uri) throws URISyntaxException {
            return WSHelper.appendToPath(uri, extension);
        }

        /**
         * Adds a leading dot if it is missing and lowercases before matching, so "GZ" and ".gz"
         * both give GZIP and "zst" gives ZSTANDARD. An empty or unknown extension gives null, and
         * a null argument throws NullPointerException.
         */
        public static Type from(String extension) {
            if (extension.isEmpty()) {
                return null;
            }
            if (extension.charAt(0) != '.') {
                extension = "." + extension;
            }
            extension = extension.toLowerCase();
            for (Type compression : Type.values()) {
                if (compression.extension.equals(extension)) {
                    return compression;
                }
            }
            return null;
        }
    }

}
