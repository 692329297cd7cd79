package com.landelix.networkin;

import com.galvedor.comm.PortConfig;
import com.galvedor.jetty.IWSFileProviderServer;
import com.galvedor.jetty.RunConfigurationWebServer;
import com.galvedor.server.JettyRunConfiguration;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.client.ClientEndPointConstructor;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.devel.ExternalBrowserPagesImpl;
import com.galvedor.server.oauth.OAuthEngine;
import com.galvedor.server.user.ActiveUserSessions;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A server with the NetworkIn module project (014_networkin/project, its bin filled by the build), made as
 * JettyRunConfiguration's main makes it for "-app networkin -project 014_networkin/project", and the demo charts
 * (013_vs/project) as another app whose sessions NetworkIn meets. Its start stops at the licence check, so {@link #start}
 * does what the start does after the check: the server database (Derby on a free port, in the directory), the active
 * user sessions, the client end point constructor, the web server (which creates the LocationsManager) and the OAuth
 * engine, and the apps. Clients reach the apps through the web server, on a free loopback port.
 */
final class NetworkInServer extends JettyRunConfiguration {
    private RunConfigurationWebServer webServer;
    private File root;
    int port;

    private NetworkInServer(File config, AppDefinition... apps) throws Exception {
        super(config, null, null, apps, Map.of());
    }

    /**
     * Starts the server with its settings and database in a directory: the settings are those of the repository's
     * config.iiziServer, with the database port (that the connection profile "NetworkIn" names too) and the web server's
     * port set to free ones. The web server (and the OAuth engine with its URL) runs as the start runs it; besides
     * NetworkIn and the demo charts, the app "linkedin" is a copy of NetworkIn whose settings hold the LinkedIn app keys.
     */
    static NetworkInServer start(Path dir) throws Throwable {
        // The same port goes into the copied settings and into DBUtilities. It is free only when
        // checked, because freePort closes its socket before returning.
        int dbPort = freePort();
        // The replacement is plain text. A settings file without ":1527/" or "\"8080\"" keeps
        // those ports unchanged.
        String config = Files.readString(Path.of("config.iiziServer")).replace(":1527/", ":" + dbPort + "/")
                .replace("\"8080\"", "\"" + freePort() + "\"");
        Files.writeString(dir.resolve("config.iiziServer"), config);
        Files.createDirectories(dir.resolve("db"));
        DBUtilities.setDirectory(dir.resolve("db").toString());
        DBUtilities.setServerHost("127.0.0.1");
        DBUtilities.setServerPort(dbPort);
        Path root = dir.resolve("root");
        // The parents are created first because some pages are nested, such as iz/css/dir.css.
        for (String page : List.of("iiziApp.html", "index.html", "iz/css/dir.css")) { // the web root's pages
            Files.createDirectories(root.resolve(page).getParent());
            Files.writeString(root.resolve(page), "");
        }

        AppDefinition app = new AppDefinition("networkin", null, null, false);
        app.addModuleDirectory(new File("014_networkin/project").getCanonicalFile());
        AppDefinition demo = new AppDefinition("demo", null, null, false);
        demo.addModuleDirectory(new File("013_vs/project").getCanonicalFile());
        AppDefinition linkedIn = new AppDefinition("linkedin", null, null, false);
        linkedIn.addModuleDirectory(copyWithLinkedInKeys(dir.resolve("LinkedIn")).toFile());
        NetworkInServer server = new NetworkInServer(dir.resolve("config.iiziServer").toFile(), app, demo, linkedIn);
        server.root = root.toFile().getCanonicalFile();
        // The steps after this follow the order given in the class comment. Each step relies on
        // what the steps before it have set up.
        server.loadPluginsAndConfig();
        server.configureSessionMgr();
        // This is a private field of ServerShell, set by its name. If it is renamed, the start
        // fails with NoSuchFieldException.
        Field sessions = ServerShell.class.getDeclaredField("activeUserSessions");
        sessions.setAccessible(true);
        sessions.set(server, new ActiveUserSessions());
        // Getting and closing one pooled connection opens the database here, before the end points
        // and the web server need it.
        DBUtilities.getPooledConnection().close();
        server.registerEndPointConstructor(new ClientEndPointConstructor());
        Field fileProvider = ServerShell.class.getDeclaredField("fileProviderServer");
        fileProvider.setAccessible(true);
        server.webServer = new RunConfigurationWebServer(server.root.getPath(), (IWSFileProviderServer) fileProvider.get(server),
                server.getWSUploaderService(), new HashMap<>());
        // This must be created before the web server starts, because startWebServer is given it.
        server.externalBrowserPages = new ExternalBrowserPagesImpl(server); // creates the LocationsManager
        PortConfig[] ports = server.webServer.startWebServer(server.externalBrowserPages, server, server.getServerSettings(), () -> null);
        // The OAuth URL uses the port the web server actually bound, so it can only be set after
        // the start.
        OAuthEngine.initializeNewInstance("http://127.0.0.1:" + ports[0].port);
        server.loadApplications();

        server.port = ports[0].port; // clients reach the apps through the web server, as browsers do
        return server;
    }

    /** Copies the NetworkIn module project (its classes too) with the LinkedIn app keys in its settings. */
    private static Path copyWithLinkedInKeys(Path target) throws Exception {
        Path project = Path.of("014_networkin/project");
        try (Stream<Path> files = Files.walk(project)) {
            // Files.walk lists each directory before its entries, so every directory exists before
            // files are copied into it. Files.copy fails if a copy already exists, so the target
            // must be new.
            for (Path file : files.toList()) {
                Path copy = target.resolve(project.relativize(file).toString());
                if (Files.isDirectory(file))
                    Files.createDirectories(copy);
                else
                    Files.copy(file, copy);
            }
        }
        Path module = target.resolve(".iiziModule");
        // The keys go right after the opening $settings tag. If the module file lacks that exact
        // text, the copy gets no keys.
        Files.writeString(module, Files.readString(module).replace("<PropCnr name=\"$settings\">", "<PropCnr name=\"$settings\">\n"
                + "<StringMapProp name=\"customAppMap\"><entry key=\"linkedin.clientID\" value=\"client-1\"/>"
                + "<entry key=\"linkedin.clientSecret\" value=\"secret-1\"/></StringMapProp>"));
        return target;
    }

    @Override
    public String getRootDirectory() {
        // Both overrides point the server at the web root inside the run's directory.
        return root.getPath();
    }

    @Override
    public File getRootCanonicalDirectory() {
        return root;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port. The socket is closed on return.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

}
