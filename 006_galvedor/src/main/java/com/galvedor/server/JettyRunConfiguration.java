/*
 * Parses the command line, builds and starts a server that serves web content and hosts the
 * applications named on the command line, then stops it on dispose. The static main path prints a
 * banner, checks the crypto setup, reads options into locals and application definitions, and
 * creates the configured subclass by reflection. It then fills any unset database settings from
 * the server settings and starts the server. The instance methods resolve the external host name
 * and root directory against the server settings and register end point constructors. They also
 * start the web server and derive the external base URL from the ports it reports. The mapping and
 * compression methods return null before that web server exists.
 */
package com.galvedor.server;

import com.galvedor.ILog;
import com.galvedor.IWebServerCompression;
import com.galvedor.Loggers;
import com.galvedor.RunMode;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.comm.PortConfig;
import com.galvedor.jdbc.JDBCHelper;
import com.galvedor.jetty.RunConfigurationWebServer;
import com.galvedor.jetty.WSHelper;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.security.CertificateHelper;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.app.SystemApp;
import com.galvedor.server.client.ClientEndPointConstructor;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.devel.ExternalBrowserPagesImpl;
import com.galvedor.server.modules.IServerModule;
import com.galvedor.server.monitor.VirtualizedMonitorEndPointConstructor;
import com.galvedor.server.oauth.OAuthEngine;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.push.PushNotificationInterceptor;
import com.galvedor.server.vsviewer.VSViewerEndPointConstructor;
import com.galvedor.web.ICommonServletInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Method <code>main(String[] args)</code> may be used to start the iiziServer.</br>
 * A custom run configuration is made by subclassing.
 */
public class JettyRunConfiguration extends ServerShell {

    /**
     * External server URL given by -extserverurl, or null; onStartServer replaces null with the
     * value held in the server settings.
     */
    private String externalHostName;
    /**
     * Root directory given by -root, or null; onStartServer resolves it from the settings or a
     * default path.
     */
    private String rootDirectory;
    /**
     * Canonical form of the resolved root directory, set only once onStartServer has run.
     */
    private File rootCanonicalDirectory;
    /**
     * Application definitions in command-line order; loadApplications loads them in this order.
     */
    private final AppDefinition[] appDefinitions;
    /**
     * Null until onStartServer creates it, so getWebServerMapping returns null and
     * getWebServerCompression returns null before then.
     */
    private RunConfigurationWebServer webServer;
    /**
     * Set by main from -compressHTML, which only the development entry point accepts.
     */
    private boolean compressNormalHtml;
    /**
     * Maps an alias name to a canonical, readable directory; the web server serves each one as
     * /alias~/.
     */
    private Map<String, File> directoryAliases = new HashMap<>();

    // ---------------------------------------------------
    // main startup entry point
    // ---------------------------------------------------

    public static void main(String[] args) {
        // The public entry point always runs in development mode with this class as the run
        // configuration.
        main(args, true, JettyRunConfiguration.class);
    }

    /**
     * Any failure after the crypto check and the syntax text is logged with the current error
     * context, and the process exits with status 9. The runConfig class must declare a public
     * constructor taking (File, String, String, AppDefinition[], Map), because it is looked up by
     * reflection.
     */
    protected static void main(String[] args, boolean development, Class<? extends JettyRunConfiguration> runConfig) {
        // Run mode is set first, so anything that queries it during startup sees the right mode.
        RunMode.setRunMode(development ? RunMode.SERVER_DEVELOPMENT : RunMode.SERVER);

        File configFile = null;
        String error = null;
        JettyRunConfiguration server = null;

        final ArrayList<IServerModule> modules = new ArrayList<>();

        boolean serverCompressHTMLImpl = false;

        StringBuilder sb = new StringBuilder();
        // Title line, framed by a leading and a trailing newline and underlined by the loop below.
        sb.append("\nIIZI ").append(development ? "Development ":"Production ").append("Server, Version ").append(SystemConfig.VERSION_BUILD).append('\n');
        // The loop adds length minus 2 dashes, which is exactly the title text between the two
        // newlines. For example, a 30-character buffer gives l = 29 and the loop runs for l = 28
        // down to 1, appending 28 dashes.
        int l = sb.length() - 1;
        while (--l > 0) {
            sb.append('-');
        }
        sb.append("\n\n").append("(C) Copyright Example Software, 2023.\n").append("All rights reserved.").append('\n');

        // @formatter:off
        if (!SystemConfig.HAS_UNLIMITED_CRYPTO) {
            // The check runs before any argument is parsed, so without unlimited cryptography the
            // server never starts.
            System.err.println(""
                    + "Java Unlimited Cryptography is missing or cannot be configured!\n"
                    + "iiziServer does not function if the Java Unlimited JCE Policy is not installed\n"
                    + "in JRE/JDK lib/security directory.\n"
                    + "\n"
                    + "Please download it from the Oracle Java site\n"
                    + "and install it before continuing.\n"
                    + "\n"
                    + "iiziServer cannot start.\n");
            System.exit(9);
        }

        // With no arguments, only the syntax text is printed before exiting with status 9.
        // -compressHTML is listed only in development mode and -module only in production mode,
        // matching what the parser accepts.
        if (args.length == 0) {
            sb.append("\nSyntax:\n"
                    + "\nGeneral:\n"
                    + "  -config       {path/config.iiziServer}  Specifies the server configuration file\n"
                    + "  -defaultenv   {envName} config          Sets the default environment name" + "\n"
                    + "  -extserverurl {URL}                     Sets the external URL of the server as e.g. http[s]://hostName[:port]/[path/]\n"
                    + "  -serverDescr  {String}                  Sets the description of the server, overriding the server settings" + "\n"
                    + "  -alias        {alias} {directory}       Serves the 'directory' as /alias~/ in the web server\n");

            if (development) {
                sb.append("  -compressHTML {true|false}              Enables compression of e.g. iiziApp.html, iiziVSViewer.html (default true)\n");
            }

            sb.append("\nDatabase:\n"
                    + "  -dbconf       {driverspec-URL}          Database configuration directory with JDBC driver Jar, settings, etc"
                    + "  -dbdir        {dir}                     Sets the database directory for the iiziServer (default 'db')\n"
                    + "  -dbhost       {nameOrIP}                Sets the host name or IP address to the Derby server (default localhost)\n"
                    + "  -dbport       {port}                    Sets the port number to the Derby server (default 1527)\n"
                    + "  -dbautostart  {true|false}              Turns on (default) or off automatic database server start\n"
                    + "  -dbautocreate {true|false}              Turns on (default) or off database creation at start\n"
                    + "\nApplication:\n"
                    + "  -hotdeploy    {true|false}              Turns on (default) or off for the application defintions that follows\n"
                    + "  -app          {appID:...:appIDnn}       Begins the definition of the application 'appID' with additional colon-separated aliases\n"
                    + "  -env          {name}                    Defines the name for the application environment (specify -env after -app)\n"
                    + "  -project      {dir}                     A module project directory 'dir' (as defined in Eclipse) to the current application\n"
                    + "  -appjar       {iiziApp.jar}             Adds an IIZI Distribution Application 'iiziApp.jar'\n");

            if (!development) {
                sb.append("\nModules:\n"
                        + "  -module       fullyQualifiedclassName   Adds a server module to load and initialize\n");
            }

            System.out.println(sb.toString());
            System.exit(9);
            // @formatter:on
        }

        System.out.println(sb.toString());

        // Log level 3 in development mode, 2 otherwise.
        ILog.setLogLevel(SystemConfig.isDevelopmentMode ? 3 : 2);

        // ---------------------------------------------------
        // Arguments
        // ---------------------------------------------------

        // Default configuration file
        configFile = new File("config.iiziServer").getAbsoluteFile();

        // error holds the context message for the step in progress; the final catch logs it with
        // the exception, so each risky step sets it first.
        error = null;
        try {
            String externalHostName = null;
            String rootDirectory = null;

            // ix is the index of the next argument; each option usually consumes two entries, the
            // key and its parameter.
            int ix = 0, cnt = args.length;

            // Maps every application ID and alias to the primary ID, which is the first
            // colon-separated name after -app.
            final HashMap<String, String> appAliases = new HashMap<>();
            // Insertion order is kept so application definitions follow the command-line order.
            final LinkedHashMap<String, AppDefinition> appDefs = new LinkedHashMap<>();
            final HashMap<String, File> directoryAliases = new HashMap<>();

            // Default application settings, and collecting current application in progress
            String appID = null;

            // newAppHotDeploy applies to the current application; newAppConfig is the global
            // default that every new -app resets it to.
            boolean newAppHotDeploy = true;
            boolean newAppConfig = true;
            String newEnvironment = "default";

            String paramName;
            String key;
            String value;

            // DB settings
            String newDBDir = null;
            // Each database value stays null unless given on the command line; null ones are later
            // filled from the server settings.
            String newDBHost = null;
            Integer newDBPort = null;
            Boolean newDBAutoCreate = null;
            Boolean newDBAutoStart = null;

            // Server description from -serverDescr; it may be set at most once.
            String descr = null;

            // True once -appjar has defined the current application, which blocks any further
            // -project or -appjar for that ID.
            boolean dedicatedApp = false; // Exclusive appID/app.jar project/jar file

            // ix is advanced inside the body, by one for the key here and by one more at the end
            // for the parameter.
            for (; ix < cnt; ) {
                // Keys are lowercased, so option names are case-insensitive; for example, -DbPort
                // matches -dbport.
                key = args[ix++].toLowerCase();
                // A key that starts with "##" is skipped together with the argument after it, so
                // the whole pair is ignored.
                if (key.startsWith("##")) {
                    // An option prefixed with '##' is discarded together with its parameter
                    ++ix;
                    continue;
                }
                // Any arguments starting with "##" between a key and its parameter are skipped, so
                // the next other argument becomes the parameter.
                while (ix < cnt && args[ix].startsWith("##")) {
                    // A parameter prefixed with '##' is discarded: the next argument is the parameter
                    ++ix;
                }
                // Every option requires a parameter; a key at the end of the arguments is
                // rejected.
                if (ix >= cnt) {
                    throw new Exception("Illegal option " + key + ": missing parameter");
                }
                paramName = key;
                // Surrounding quotes are stripped from the parameter value.
                value = Utilities.unquotedStringWithSpaces(args[ix]);
                // Every option below except -alias consumes only the key and one parameter; the
                // default branch lets a loaded module consume more.
                switch (paramName) {
                    // A missing file given with -config fails here; the default file is only
                    // checked after parsing.
                    case "-config":
                        configFile = new File(value).getCanonicalFile();
                        if (!configFile.isFile()) {
                            throw new FileNotFoundException("Configuration file '" + configFile.getPath() + "' does not exist");
                        }
                        break;

                    case "-defaultenv":
                        if (value.isEmpty()) {
                            throw new Exception("Empty default server environment name");
                        }
                        newEnvironment = value;
                        break;

                    case "-serverdescr":
                        if (value.isEmpty()) {
                            throw new Exception("Empty server description, often a (double-)quoted string");
                        }
                        if (descr != null) {
                            throw new Exception("Server description is set twice, first time = \"" + descr + "\"");
                        }
                        descr = value;
                        break;

                    // In production the option is reported as unknown instead of being ignored.
                    case "-compresshtml":
                        if (development) {
                            boolean b;
                            b = value.equalsIgnoreCase("true");
                            if (!b && !value.equalsIgnoreCase("false")) {
                                error = "Set compressHTML flag \"" + value + "\" error: must be 'true' or 'false'";
                                throw new Exception(error);
                            }
                            serverCompressHTMLImpl = b;
                        } else {
                            error = "Unknown option " + paramName;
                            throw new Exception(error);
                        }
                        break;

                    // Accepts only 'private' or 'privatecopy', case-insensitive; 'privatecopy'
                    // passes true. A non-null string returned by JDBCHelper is treated as an
                    // error.
                    case "-jdbcdrivers":
                        boolean privCopy;
                        privCopy = value.equalsIgnoreCase("privatecopy");
                        if (!privCopy && !value.equalsIgnoreCase("private")) {
                            error = "Set jdbcdrivers flag must be \"" + value + "\" error: must be 'private' or 'privatecopy'";
                        } else {
                            error = JDBCHelper.setUsePrivateDirectory(privCopy);
                        }
                        if (error != null) {
                            throw new Exception(error);
                        }
                        break;

                    // The context message is set before the call so that a failure inside
                    // setDBConfDir is logged with the directory path.
                    case "-dbconf":
                        error = "Database configuration directory \"" + Utilities.getCanonicalFile(value).getPath() + "\" error";
                        DBUtilities.setDBConfDir(value);
                        break;

                    case "-dbdir":

                        // The database options apply their values to DBUtilities at once. They are
                        // applied again after the settings merge, where command-line values take
                        // priority.
                        error = "Set database directory \"" + value + "\" error";
                        newDBDir = value;
                        DBUtilities.setDirectory(value);
                        break;

                    case "-dbhost":
                        error = "Set database host \"" + value + "\" error";
                        newDBHost = value;
                        DBUtilities.setServerHost(value); // Configuration time
                        break;

                    case "-dbport":
                        // A non-numeric port makes parseInt throw, and the failure is logged with
                        // this message.
                        error = "Set database port \"" + value + "\" error";
                        newDBPort = Integer.parseInt(value);
                        DBUtilities.setServerPort(newDBPort); // Configuration time
                        break;

                    // Only 'true' or 'false', in any case, are accepted; any other value aborts
                    // startup.
                    case "-dbautocreate":
                        boolean b;
                        b = value.equalsIgnoreCase("true");
                        if (!b && !value.equalsIgnoreCase("false")) {
                            error = "Set database auto-creation flag \"" + value + "\" error: must be 'true' or 'false'";
                            throw new Exception(error);
                        }
                        newDBAutoCreate = b;
                        break;

                    case "-dbautostart":
                        b = value.equalsIgnoreCase("true");
                        if (!b && !value.equalsIgnoreCase("false")) {
                            error = "Set database server auto-start flag \"" + value + "\" error: must be 'true' or 'false'";
                            throw new Exception(error);
                        }
                        newDBAutoStart = b;
                        break;

                    // validateExternalHostName returns an error text, or null when the URL is
                    // acceptable.
                    case "-extserverurl":
                        if (value.isEmpty()) {
                            error = "External server URL is empty";
                            throw new Exception("External server URL is empty");
                        }
                        error = WSHelper.validateExternalHostName(value);
                        if (error != null) {
                            throw new Exception(error);
                        }
                        externalHostName = value;
                        break;

                    // The root must already exist as a directory; its canonical path is kept.
                    case "-root":
                        error = "Invalid root: " + value;
                        File root = new File(value).getCanonicalFile();
                        if (!root.isDirectory()) {
                            throw new FileNotFoundException("Directory '" + root.getPath() + "' does not exist");
                        }
                        rootDirectory = root.getPath();
                        break;

                    // -alias consumes two parameters, the alias name as value and the directory
                    // taken from the next argument.
                    case "-alias":
                        // -alias {directory-alias} {target-directory}
                        if (ix + 1 >= cnt) {
                            throw new Exception("Directory alias '" + value + "' does not specify a directory");
                        }
                        error = "Invalid directory alias: " + value;
                        // The pre-increment moves ix onto the directory argument, and the ++ix at
                        // the end of the loop then steps past it.
                        File targetDir = new File(Utilities.unquotedStringWithSpaces(args[++ix])).getCanonicalFile();
                        if (!targetDir.isDirectory() || !targetDir.canRead()) {
                            throw new FileNotFoundException("Directory alias '" + value + "', directory \"" + targetDir + "\" does not exist or cannot be read from");
                        }
                        // A repeated alias name replaces the earlier directory.
                        directoryAliases.put(value, targetDir);
                        break;

                    // Before any -app it sets the global default; after -app it sets only the
                    // current application and later ones until the next -app resets it. Any value
                    // other than "true", in any case, means false.
                    case "-hotdeploy":
                        boolean hd = Boolean.parseBoolean(value);
                        if (appID == null) {
                            // Global
                            newAppConfig = hd;
                        } else {
                            // Next App/env
                            newAppHotDeploy = hd;
                        }
                        break;

                    // For example, -app shop:store:s gives the primary ID "shop" with aliases
                    // "store" and "s". A value of ":" splits into an empty array and is rejected
                    // as unspecified.
                    case "-app":
                        String[] appIDs = value.split(":");
                        appID = appIDs.length == 0 ? null : appIDs[0];
                        if (appID == null || appID.isEmpty()) {
                            throw new Exception("App ID is not specified: " + value);
                        }
                        // Only the primary ID is checked against existing definitions; aliases are
                        // checked through appAliases below.
                        if (appDefs.containsKey(appIDs[0])) {
                            throw new Exception("App ID already specified: " + appIDs[0]);
                        }
                        // Check app(ID) IDs
                        for (String appIDx : appIDs) {
                            final IServer.InvalidAppID appIDInvalid = IServer.validateAppID(appIDx);
                            if (appIDInvalid != null) {
                                throw new Exception(appIDInvalid.englishText + ": " + appIDx);
                            }
                            final String prevAppID = appAliases.putIfAbsent(appIDx, appID);
                            if (prevAppID != null) {
                                throw new Exception("App (alias) ID '" + appIDx + "' already specified: " + value);
                            }
                        }
                        // Each -app begins a fresh application, so the dedicated-jar restriction
                        // of the previous one no longer applies.
                        dedicatedApp = false;
                        // Hot deploy of a new application defaults to the global setting
                        newAppHotDeploy = newAppConfig;
                        break;

                    // The environment is captured when the definition is created, so -env must
                    // come before the first -project or -appjar of that application.
                    case "-env":
                        if (value.isEmpty()) {
                            throw new Exception("Empty server environment name");
                        }
                        newEnvironment = value;
                        break;

                    // The first -project of an application creates its definition; later ones add
                    // more module directories to it.
                    case "-project":

                        if (appID == null) {
                            throw new Exception("Application ID not specified (-app AppID) prior to project (-project NAME=path)");
                        }
                        if (dedicatedApp) {
                            throw new Exception("Projects cannot be mixed with a single Application Jar file in Application ID " + appID);
                        }

                        error = "Invalid project: " + value;

                        File projectDir = new File(value).getCanonicalFile();
                        if (!projectDir.isDirectory()) {
                            throw new FileNotFoundException("Directory does not exist");
                        }

                        AppDefinition a = appDefs.get(appID);
                        if (a == null) {
                            a = new AppDefinition(appID, newEnvironment, null, newAppHotDeploy);
                            appDefs.put(appID, a);
                        }
                        a.addModuleDirectory(projectDir);
                        break;

                    // Only one jar per application ID; it must be an existing file whose name ends
                    // in ".jar", in any case.
                    case "-appjar":
                        if (appID == null) {
                            throw new Exception("Application ID not specified (-app AppID) prior to project (-appjar NAME=path)");
                        }
                        if (dedicatedApp) {
                            throw new Exception("A single Application Jar file per Application ID (" + appID + ") is allowed");
                        }

                        error = "Invalid application jar: " + value;

                        File appJarFile = new File(value).getCanonicalFile();
                        if (!appJarFile.isFile()) {
                            throw new FileNotFoundException("Application jar file does not exist: " + value);
                        }
                        if (!appJarFile.getName().toLowerCase().endsWith(".jar")) {
                            throw new FileNotFoundException("Application jar file name must end with \".jar\": " + value);
                        }

                        appDefs.put(appID, new AppDefinition(appID, newEnvironment, appJarFile, newAppHotDeploy));
                        dedicatedApp = true;
                        break;

                    // Modules are accepted only by the production entry point. They are created
                    // through their no-argument constructor, and a class that is not an
                    // IServerModule fails the cast and aborts startup.
                    case "-module":
                        if (development) {
                            throw new Exception("Server Modules is only available in Standard iiziServer");
                        }
                        try {
                            Object mobj = Class.forName(value).getDeclaredConstructor().newInstance();
                            IServerModule module = IServerModule.class.cast(mobj);
                            modules.add(module);
                        } catch (Throwable e) {
                            throw new Exception("Server Module " + value + " failed loading", e);
                        }
                        break;

                    // Only the development entry point handles this option; in production the case
                    // falls through to the default branch, so modules can claim it or it is
                    // rejected as unknown.
                    case "-#eclipsecertsdir#":
                        if (development) {
                            File certsFile = Utilities.getCanonicalFile(new File(value));
                            try {
                                loadEclipseCertificates(certsFile);
                            } catch (Exception e) {
                                error = "Failed loading code signing certificate from \"" + certsFile + "\"";
                                throw new Exception(error, e);
                            }
                            break;
                        }

                    // Unknown options are offered to the modules loaded so far, in load order, so
                    // a module only sees options placed after its -module.
                    default:
                        int modRet = 0;
                        for (IServerModule module : modules) {
                            // A module returns how many arguments it consumed, counting from the
                            // value; 0 means the option is not its own.
                            modRet = module.processServerArg(args, value, ix + 1);
                            if (modRet > 0) {
                                // With modRet = 1, only the value is consumed: ix stays on it and
                                // the ++ix below moves to the next key; each extra count skips one
                                // more argument.
                                ix += modRet - 1;
                                break;
                            }
                        }
                        if (modRet > 0) {
                            break;
                        }

                        error = "Unknown option " + paramName;
                        throw new Exception(error);
                }
                // Steps past the parameter so the next pass reads the next key.
                ++ix;
            }

            // The banner buffer is reused for the summary of the effective settings.
            sb.setLength(0);
            sb.append("Config file         = ").append(configFile.getAbsolutePath()).append('\n')
            .append("Environment         = ").append(newEnvironment).append('\n');

            if (externalHostName != null)
                sb.append("External server URL = ").append(externalHostName).append('\n');

            if (descr != null)
                sb.append("Server description  = ").append(descr).append('\n');

            sb.append("Web server root     = ").append(rootDirectory).append('\n')
            .append("Hot deploy          = ").append(newAppConfig).append('\n');
            for (Map.Entry<String, File> alias : directoryAliases.entrySet())
                sb.append("Web server alias    = /").append(alias.getKey()).append("~/ ==> ").append(alias.getValue()).append('\n');

            System.out.println(sb.toString());

            // Startup stops when no application was defined through -project or -appjar.
            if (appDefs.isEmpty()) {
                System.out.println("No IIZI Module projects are specified!");
                System.exit(9);
            }

            // The default config file is checked only here, since an explicit -config is checked
            // when parsed.
            if (!configFile.isFile()) {
                System.out.println("Server configuration file '" + configFile.getAbsolutePath() + "' is not found");
                System.exit(9);
            }

            // ---------------------------------------------------
            // Start the server
            // ---------------------------------------------------

            error = "Failed server creation";

            // Create server
            AppDefinition[] appDefinitions = appDefs.values().toArray(new AppDefinition[appDefs.size()]);
            // The signature must match the run configuration's constructor exactly, or
            // getConstructor throws and startup aborts through the catch below.
            Class<?>[] constructorArgTypes = { File.class, String.class, String.class, appDefinitions.getClass(), Map.class };
            server = (JettyRunConfiguration) runConfig.getConstructor(constructorArgTypes).newInstance(configFile,
                    externalHostName, rootDirectory, appDefinitions, appAliases);

            try {
                // The system application is loaded right after construction, before plugins,
                // configuration and the session manager are set up.
                SystemApp.loadApp(server.getPropertyFactory(), server.getPropertyManager());
            } catch (IOException | PropException e) {
                throw new IOException("Failed loading System application", e);
            }

            // These fields are assigned directly because the constructor does not take them;
            // onStartServer and doCompressNormalHTML read them.
            server.compressNormalHtml = serverCompressHTMLImpl;
            server.directoryAliases = directoryAliases;
            server.loadPluginsAndConfig();
            server.configureSessionMgr();

            // Update server settings (loaded from the configuration file)
            ServerSettings settings = server.getServerSettings();
            // A description given on the command line replaces the one in the server settings.
            if (descr != null) {
                settings.setDescription(descr);
            }

            // Read database settings if not specified
            if (newDBDir == null) {
                // Values from the command line win; only missing ones come from the server
                // settings, which may also leave them null.
                newDBDir = settings.getPropValue("$dbDirectory", String.class);
            }
            if (newDBHost == null) {
                newDBHost = settings.getPropValue("$dbHost", String.class);
            }
            if (newDBPort == null) {
                newDBPort = settings.getPropValue("$dbPort", Integer.class);
            }
            if (newDBAutoCreate == null) {
                newDBAutoCreate = settings.getPropValue("$dbAutoCreate", Boolean.class);
            }
            if (newDBAutoStart == null) {
                newDBAutoStart = settings.getPropValue("$dbAutoStart", Boolean.class);
            }

            // Update database service
            if (newDBDir != null) {
                // Each value is applied with its own context message, so a rejected setting is
                // logged with the parameter that failed.
                error = "Database directory \"" + newDBDir + "\" configuration parameter error";
                DBUtilities.setDirectory(newDBDir);
            }
            if (newDBHost != null) {
                error = "Database host \"" + newDBHost + "\" configuration parameter error";
                DBUtilities.setServerHost(newDBHost);
            }
            if (newDBPort != null) {
                error = "Database server port number configuration parameter error";
                DBUtilities.setServerPort(newDBPort);
            }
            if (newDBAutoCreate != null)
                DBUtilities.setAutoCreate(newDBAutoCreate);
            if (newDBAutoStart != null)
                DBUtilities.setServerAutoStart(newDBAutoStart);

            // Modules are added after the database is configured and before the server starts.
            for (IServerModule module : modules) {
                server.addModule(module);
            }

            // Start server
            error = "Failed starting server";
            // The last step; on success main returns and the server keeps running.
            server.startServer();

        } catch (Throwable t) {
            // Logs the context message of the step that failed, disposes any server already
            // created, and clears the log redirector before exiting with status 9.
            ILog.SEVERE(runConfig, error, t);
            if (server != null) {
                server.disposeServer(false);
            }
            Loggers.setRedirector(null);
            System.exit(9);
        }
    }

    /**
     * Loads certificates from an unpacked Eclipse development environment.
     *
     * @param eclipseSigns the certificates
     * @throws CertificateException if a certificate cannot be loaded
     * @throws IOException if a certificate cannot be loaded
     */
    private static void loadEclipseCertificates(final File eclipseSigns) throws CertificateException, FileNotFoundException, IOException {
        // All certificates in the file are loaded once and shared by every bundle that matches.
        final X509Certificate[] certs = CertificateHelper.loadCertificates(eclipseSigns);
        // The callback chooses the certificates for each bundle: bundles whose names start with
        // either of the two listed prefixes get the loaded ones, and all others get an empty
        // array.
        CertificateHelper.assignCertificateFromEclipseBundle(bundle -> {
            String name = bundle.getName();
            // Assign the iizi certificate
            return name.startsWith("com.galvedor.") || name.startsWith("com.iizigo.") ? certs : CertificateHelper.EMPTY_ARRAY;
        });
    }

    /**
     * Null URL or root directory means the value is resolved from the server settings in
     * onStartServer.
     */
    public JettyRunConfiguration(File configFile, String extServerURL, String rootDir, AppDefinition[] appDefinitions, Map<String, String> appAliases) throws IOException, PropException {
        super(configFile);
        this.appDefinitions = appDefinitions;
        this.externalHostName = extServerURL;
        this.rootDirectory = rootDir;
        setAppAliases(appAliases);
    }

    // ---------------------------------------------------
    // Instance run configuration
    // ---------------------------------------------------

    /**
     * Start the iiziServer by starting the web server
     */
    @Override
    public void onStartServer() throws Throwable {

        // We must have a license system
        if (initializeLicenseSystem() == null) {
            // Startup stops here if initializeLicenseSystem returns null.
            throw new Exception("License System is not found");
        }

        // Settings are updated with the effective values, so both command-line overrides and
        // resolved defaults are stored there.
        ServerSettings serverSettings = getServerProperties().getServerSettings();

        // If (parameter) externalHostName is non-null: external host name is explicitly overridden by parameter
        if (externalHostName != null) {
            serverSettings.setExternalHostName(externalHostName);
        } else {
            // Get the name set in server config
            externalHostName = serverSettings.getExternalHostName();
        }

        // If (parameter) rootDirectory is non-null: root folder is explicitly overridden by parameter
        if (rootDirectory != null) {
            serverSettings.setRootDirectory(rootDirectory);
        } else {

            // The default root is used only when the settings hold no ROOT value. If the default
            // path cannot be resolved, the current directory is used instead.
            if (serverSettings.getString(Atom.ROOT) == null) {
                // Nothing set in settings, use default root
                try {
                    rootDirectory = new File("/iizi/com.galvedor.js/js/root").getCanonicalPath();
                } catch (IOException e) {
                    rootDirectory = new File(".").getAbsolutePath();
                }
                serverSettings.setRootDirectory(rootDirectory);
            } else {
                // Get the root set in server config
                rootDirectory = serverSettings.getRootDirectory();
            }
        }

        // The canonical root is kept for getRootCanonicalDirectory and passed to
        // updateWebServerRoot.
        rootCanonicalDirectory = new File(rootDirectory).getCanonicalFile();

        // The web files of the resolved root (the license system initialization fills the root known then)
        updateWebServerRoot(rootCanonicalDirectory);

        // Obtain and close a pooled connection to initialize the database
        DBUtilities.getPooledConnection().close();

        // Register the client end point constructor
        registerEndPointConstructor(new ClientEndPointConstructor());

        // Only with development settings
        if (RunMode.isServerRunDevelopmentMode()) {

            // The Virtualized Monitor (Remote Server Monitor)
            registerEndPointConstructor(new VirtualizedMonitorEndPointConstructor());

            // The Virtual Space Viewer
            registerEndPointConstructor(new VSViewerEndPointConstructor());
        }

        // Create the web server configuration
        webServer = new RunConfigurationWebServer(
                rootDirectory,
                fileProviderServer,
                getWSUploaderService(),
                directoryAliases
                );

        // Create the external browser pages
        externalBrowserPages = new ExternalBrowserPagesImpl(this);

        // Servlets passed to the web server at start; the only one handles push service commands.
        ICommonServletInterface[] servlets = {
                // Intercept push service commands
                PushNotificationInterceptor.register(this) };

        // Start the web server with the specified settings and get the used port configurations
        PortConfig[] pcs = webServer.startWebServer(externalBrowserPages, this, serverSettings,
                () -> {
                    // Compressed files are built through this callback, which startWebServer is
                    // given and may call.
                    initializeCompressedFiles();
                    return null;
                }, servlets);

        // The loop below reads the bound interface and the ports from the reported port
        // configurations. The first HTTPS entry, or the first entry secured by a front end, ends
        // the scan. A plain port before it is kept, and the last plain port wins when there is no
        // secured entry. For example, [HTTP 8080, HTTPS 8443] gives webSocketPort 8080,
        // webSocketPortTLS 8443 and the bind address of the HTTPS entry.
        String usedInternalHostName = null;

        // Extract port from port config
        int webSocketPort = 0;
        int webSocketPortTLS = 0;
        boolean isTLS = false;
        for (PortConfig pc : pcs) {
            if (pc.isHTTPS) {
                // Secured port: stop at the first one
                webSocketPortTLS = pc.port;
                usedInternalHostName = pc.bind;
                break;
            }
            if (pc.isFrontEndSecured) {
                // Secured by an external front-end
                isTLS = true;
                usedInternalHostName = pc.bind;
                break;
            }
            webSocketPort = pc.port; // Multiple, just stores the last
            usedInternalHostName = pc.bind;
        }

        // The base URL combines the configured external host name with the bind address and ports
        // found above, and is then used to initialize the OAuth engine.
        String baseURL = WSHelper.getExternalBaseServerURL(externalHostName, usedInternalHostName, webSocketPort, webSocketPortTLS, isTLS);

        OAuthEngine.initializeNewInstance(baseURL);

        ILog.INFO(getClass(), "Web server external server URL is " + baseURL);
    }

    @Override
    public String getRootDirectory() {
        return rootDirectory;
    }

    @Override
    public File getRootCanonicalDirectory() {
        return rootCanonicalDirectory;
    }

    /**
     * Loads the application definitions into the server.
     */
    @Override
    public void loadApplications() throws Throwable {
        // Definitions are loaded one after another in command-line order; an exception stops the
        // loop and propagates.
        for (AppDefinition appDef : appDefinitions) {
            appDef.loadApplication(this);
        }
    }

    /**
     * Stops the web server.
     */
    @Override
    protected void onDispose() {
        // Nothing to stop if onStartServer never created the web server.
        if (webServer != null) {
            webServer.stopWebServer(5000L);
        }
    }

    @Override
    public java.io.File getWebServerMapping(String path) {
        // Returns null before the web server exists.
        return webServer != null ? webServer.getWebServerMapping(path) : null;
    }

    @Override
    public IWebServerCompression getWebServerCompression() {
        // The web server also provides the compression service; this is null before onStartServer
        // has run.
        return webServer;
    }

    @Override
    public boolean doCompressNormalHTML() {
        // HTML is compressed when the global setting is on or when -compressHTML true was given.
        return SystemConfig.WEB_COMPRESS || compressNormalHtml;
    }

    // ---------------------------------------------------
    // Proxy settings for direct Java socket connections
    // ---------------------------------------------------

    @Override
    public Proxy getProxy(URL url) {
        // Direct connections are always used, whatever the URL.
        return Proxy.NO_PROXY;
    }

    /**
     * Intentionally empty: connections are left without proxy configuration, consistent with
     * getProxy.
     */
    @Override
    public void configureProxy(HttpURLConnection httpUC) {
    }

}
