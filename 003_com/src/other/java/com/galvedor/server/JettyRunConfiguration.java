package com.galvedor.server;

import com.ibm.icu.text.Collator;
import com.galvedor.ILog;
import com.galvedor.IWebServerCompression;
import com.galvedor.Loggers;
import com.galvedor.RunMode;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.comm.PortConfig;
import com.galvedor.jdbc.JDBCHelper;
import com.galvedor.jetty.IWebServerDirectoryMapper;
import com.galvedor.jetty.RunConfigurationWebServer;
import com.galvedor.jetty.WSHelper;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.security.CertificateHelper;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.app.DBApp;
import com.galvedor.server.app.SystemApp;
import com.galvedor.server.client.ClientEndPointConstructor;
import com.galvedor.server.db.DBFunctions;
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
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Runs the iiziServer with an embedded Jetty web server, configured from the
 * command-line options and the server configuration file.
 * <p>
 * Applications are defined on the command line as module project directories
 * or as application Jar files, further enabled applications are loaded from
 * the database.
 */
public class JettyRunConfiguration extends ServerShell {

  /**
   * Main entry point of the development server.
   * 
   * @param args the command-line parameters
   */
  public static void main(String[] args) {

    JettyRunConfiguration.main(args, true, JettyRunConfiguration.class);
  }

  /**
   * Parses the command-line parameters, creates the server configuration
   * and starts the server. Exits with return code 9 on failure.
   * 
   * @param args the supplied command-line parameters during startup
   * @param development <code>true</code>: iiziServer is in Studio Development mode
   * @param configurationClass castable class that extends {@link JettyRunConfiguration}
   */
  protected static void main(String[] args, boolean development,
                       Class<? extends JettyRunConfiguration> configurationClass) {

    // Set the server run mode
    RunMode.setRunMode(development ? RunMode.SERVER_DEVELOPMENT :
                                     RunMode.SERVER);
    
    StringBuilder headerPrint = new StringBuilder("\nIIZI ").append(development ? "Development " : "Production ")
        .append("Server, Version ").append(SystemConfig.VERSION_BUILD).append('\n');

    // The header starts and ends with '\n', so length minus 2 gives one dash per character of the
    // title line. A 30-character title gets 30 dashes.
    headerPrint.append("-".repeat(headerPrint.length() - 2)).append("\n\n")
    .append("(C) Copyright Example Software, 2026.\nAll rights reserved.").append('\n');

    // Checked before the options are parsed, so the server stops with RC 9 at once.
    if (!SystemConfig.HAS_UNLIMITED_CRYPTO) {

      System.err.println(headerPrint +
                         "\nJava Unlimited Cryptography is missing or cannot be configured!\n" +
                         "iiziServer does not function if the Java Unlimited JCE Policy is not installed\n" +
                         "in JRE/JDK lib/security directory.\n\n" +
                         "Please download it from the Oracle Java site\n" +
                         "and install it before continuing.\n\n" +
                         "iiziServer cannot start.\n\n");
      System.exit(9);
    }

    // Without arguments only the syntax is shown, and the exit code is still 9.
    if (args.length == 0) {

      System.out.println(addSyntax(development, headerPrint));
      System.exit(9);
    }

    System.out.println(headerPrint);
    ILog.setLogLevel(3);

    final ArrayList<IServerModule> serverModules = new ArrayList<IServerModule>();
    final HashMap<String, File> directoryAliasMap = new HashMap<String, File>();

    File configFile = new File("config.iiziServer").getAbsoluteFile();

    // Set before each step that can fail. The catch logs it as the message, so it names the last
    // step begun.
    String exceptionMessage = null;

    // Disposed of when the server fails to start
    JettyRunConfiguration configuration = null;
    boolean dirRootServerCompress = false; // Default false

    try {

      String serverExternalURL = null;
      String jettyWebServerRoot = null;

      int len = args.length;

      // Application alias IDs mapped to their application IDs
      HashMap<String, String> appAliasMappings = new HashMap<>();

      // Aliases of the current application and the application definitions by ID
      HashSet<String> cumulativeAliases = new HashSet<>();
      LinkedHashMap<String, AppDefinition> appDefinitionList = new LinkedHashMap<>();

      // Should server hot-deploy the applications every time
      // server starts?
      //
      boolean hotDeploy = true;
      // serverOverridehotDeploy is the default set by -hotdeploy before the first -app. hotDeploy
      // is the flag of the current application and is reset to that default at each -app.
      boolean serverOverridehotDeploy = true;

      // Default environment name
      String defaultEnvName = "default";
      String serverDescription = null;

      String lastAppID = null;
      boolean hasJar = false;

      // These stay null unless given on the command line. Only the null ones are later filled from
      // the server settings.
      String optDBDatabaseDirectoryName = null;
      String optDBServerHost = null;
      Integer optDBServerPort = null;
      Boolean optDBServerAutoCreate = null;
      Boolean optDBServerAutoStart = null;

      // Each option takes the next argument as its parameter, and the inner loop advances i to it.
      // -alias and module options can consume more arguments.
      for (int i = 0; i < len; ++i) { 

        // Options are matched case-insensitively, so -compressHTML matches "-compresshtml".
        String option = args[i].toLowerCase();
        boolean skipArg = option.startsWith("##");

        while (true) {

          // A "##" option at the end of the arguments is dropped. Any other option there lacks its
          // parameter.
          if (++i >= len) {

            if (!skipArg) {
              throw new Exception("Illegal option " + option + ": missing parameter");
            } else {
              break;
            }
          }

          // Skip an option prefixed with '##' together with its parameter
          if (skipArg) {
            break;
          }

          // For example, "-root ##old /new" uses /new as the root.
          if (args[i].startsWith("##")) {
            // A parameter prefixed with '##' is discarded, the next argument
            // is used as the parameter of the option
            continue;
          }

          //
          // The parameter of the option
          //
          String params = Utilities.unquotedStringWithSpaces(args[i]);

          switch (option) {

            case "-config":
              // -config specifies the configuration file:

              configFile = new File(params).getCanonicalFile();

              if (!configFile.isFile()) {
                throw new FileNotFoundException("Configuration file '" +
                                                configFile.getPath() +
                                                "' does not exist");
              }
              break;

            
            case "-defaultenv":
              // Defines the name of the default server environment
              // -defaultenv {envName}
              //
              if (params.isEmpty()) {
                throw new Exception("Empty default server environment name");
              }
              defaultEnvName = params;
              break;

            case "-serverdescr":
              // -serverdescr [description]
              // Specifies the server description to override any server's description
              // in the configuration settings specifed with -config
              //
              if (params.isEmpty()) {
                throw new Exception("Empty server description, often a (double-)quoted string");
              } else if (serverDescription != null) {
                throw new Exception("Server description is set twice, first time = \"" + serverDescription + "\"");
              }
              serverDescription = params;
              break;

            case "-compresshtml":
              // Compress normal html (default false):
              // -compressHTML {true|false}
              //
              if (development) {
                // Only "true" or "false", in any case, is accepted.
                boolean isCompressHTML = params.equalsIgnoreCase("true");
                if (!isCompressHTML && !params.equalsIgnoreCase("false")) {
                  throw new Exception(exceptionMessage = "Set compressHTML flag \"" + params + "\" error"
                                                +   ": must be 'true' or 'false'");
                }
                dirRootServerCompress = isCompressHTML;
                break;

              }

              // Reached only outside development, where the option is unknown.
              throw new Exception(exceptionMessage = "Unknown option " + option);

            case "-jdbcdrivers":
              // JDBC drivers are used from a private directory, optionally as a copy:
              // -jdbcdrivers {private|privatecopy}
              //
              boolean privateJdbcCopy = params.equalsIgnoreCase("privatecopy");
              if (privateJdbcCopy || params.equalsIgnoreCase("private")) {
                exceptionMessage = JDBCHelper.setUsePrivateDirectory(privateJdbcCopy);
              } else {
                exceptionMessage = "Set jdbcdrivers flag must be \"" + params + "\""
                                                +   " error: must be 'private' or 'privatecopy'";
              }
              break;

            case "-dbconf":
              //
              // Optional: An optional override of the database configuration directory URL
              // -dbconf [URL]
              //
              File configDir = Utilities.getCanonicalFile(params);

              // Set first so that a failure in setDBConfDir is logged with this directory.
              exceptionMessage = "Database configuration directory \"" + configDir.getPath() + "\" error";

              DBUtilities.setDBConfDir(params);
              break;

            case "-dbdir":
              //
              // Optional: An optional override of the iizserver database
              // directory for the Derby iizserver.
              //
              exceptionMessage = "Set database directory \"" + params + "\" error";
              optDBDatabaseDirectoryName = params;
              // Applied now, and applied again after the server settings are read. The
              // command-line value still wins there.
              DBUtilities.setDirectory(optDBDatabaseDirectoryName);
              break;

            case "-dbhost":
              // -dbhost {nameOrIPaddress}
              //
              // Specifies the host name or IP address where the Derby server runs,
              // the default is 'localhost'.
              // Overrides the server setting $dbHost
              //
              exceptionMessage = "Set database host \"" + params + "\" error";
              optDBServerHost = params;
              DBUtilities.setServerHost(optDBServerHost);
              break;

            case "-dbport":
              // -dbport {port-number}
              //
              // Specifies the port number where the Derby server listens to,
              // the default is port 1527.
              // Overrides the server setting $dbPort
              //
              exceptionMessage = "Set database port \"" + params + "\" error";

              // A non-numeric port throws NumberFormatException, which is logged with the message
              // above.
              optDBServerPort = Integer.parseInt(params);

              DBUtilities.setServerPort(optDBServerPort);
              break;

            case "-dbautocreate":
              // -dbautocreate {true|false}
              // 
              // Automatically creates the Derby Database if it does not exist
              //
              boolean autoCreateDatabase = params.equalsIgnoreCase("true");
              if (autoCreateDatabase || params.equalsIgnoreCase("false")) {
                optDBServerAutoCreate = autoCreateDatabase;
              } else {
                throw new Exception(exceptionMessage = "Set database auto-creation flag \"" + params + "\""
                                                +   " error: must be 'true' or 'false'");
              }
              break;

            case "-dbautostart":
              // -dbautostart {true|false}
              // 
              // Automatically starts the Derby server
              //
              boolean autoStartDBServer = params.equalsIgnoreCase("true");
              if (autoStartDBServer || params.equalsIgnoreCase("false")) {
                optDBServerAutoStart = autoStartDBServer;
              } else {
                throw new Exception(exceptionMessage = "Set database server auto-start flag \"" + params + "\""
                                                +   " error: must be 'true' or 'false'");
              }
              break;

            case "-extserverurl":
              // -extserverurl {URL}
              //
              // Optional. Setting the external URL manually takes precedence
              // over the server settings.
              // Example: http[s]://hostName[:port]/[path/]
              //
              if (params.isEmpty()) {
                throw new Exception(exceptionMessage = "External server URL is empty");
              }
              // A non-null result is the validation error text.
              exceptionMessage = WSHelper.validateExternalHostName(params);
              if (exceptionMessage != null) {
                throw new Exception(exceptionMessage);
              }
              serverExternalURL = params;
              break;

            case "-root":
              {
                // -root: the root directory of the web server
                // -root {directory}

                exceptionMessage = "Invalid root: " + params;
                // The path is made canonical, so relative and ".." parts are resolved against the
                // current directory.
                File rootDir = new File(params).getCanonicalFile();

                if (!rootDir.isDirectory()) {
                  throw new FileNotFoundException("Directory '" +
                                                  rootDir.getPath() +
                                                  "' does not exist");
                }
                jettyWebServerRoot = rootDir.getPath();
              }
              break;

            case "-alias":
              {
                // -alias {directory-alias} {target-directory}

                String alias = Utilities.unquotedStringWithSpaces(params);

                // The target directory must follow the alias:

                if (i + 1 >= len) {
                  throw new Exception("Directory alias '" + alias + "'" +
                                      " does not specify a directory");
                }

                // Consumes a third argument. "-alias shared /data/shared" maps /shared~/ to
                // /data/shared.
                File targetDir = new File(Utilities.unquotedStringWithSpaces(
                                                args[++i]));

                try {

                  targetDir = targetDir.getCanonicalFile();

                  if (!targetDir.isDirectory() || !targetDir.canRead()) {
                    throw new Exception("Directory alias '" + alias + "'" +
                                        ", directory \"" + targetDir +
                                        "\" does not exist or cannot be read from");
                  }
                } catch (IOException e) {
                  // Only an IOException from canonicalization is rewrapped. The Exception thrown
                  // inside the try passes through unchanged.
                  throw new Exception("Directory alias '" +
                                      alias + "'" +
                                      " does not specify a directory: \"" +
                                      targetDir + "\"", e);
                }
                // A repeated alias replaces the earlier directory.
                directoryAliasMap.put(alias, targetDir);
              }
              break;

            case "-hotdeploy":
              {
                // -hotdeploy {true|false}
                //
                // Before the first -app it sets the default for all
                // applications, after it the flag for the current application.
                // 

                boolean isHotDeploy = Boolean.parseBoolean(params);
                // Boolean.parseBoolean treats any value other than "true" (in any case) as false.
                // After the first -app the default can no longer change. Because -app resets
                // hotDeploy, the flag must follow -app and come before that application's -project
                // or -appjar.
                if (lastAppID == null) {
                  serverOverridehotDeploy = isHotDeploy;
                } else {
                  hotDeploy = isHotDeploy;
                }
              }
              break;

            case "-app":
              {
                // -app [appID[:aliasAppID1:...aliasAppID#]]
                // Begins the definition of an application, optionally with
                // one or more alias application IDs.
                cumulativeAliases.clear();

                // The first item is the ApplicationID loaded, each additional
                // item is an alias enabled for the App
                String[] appAndAliases = params.split(":");

                // split drops trailing empty strings. ":" gives an empty array and "" gives [""];
                // both are rejected. "app:" is "app" with no aliases.
                if (appAndAliases.length == 0 ||
                    (lastAppID = appAndAliases[0]).isEmpty()) {
                  throw new Exception("App ID is not specified: " + params);
                }
                if (appDefinitionList.containsKey(appAndAliases[0])) {
                  throw new Exception("App ID already specified: " +
                                      appAndAliases[0]);
                }

                // Walks the aliases from last to first, stopping before index 0, the application
                // ID.
                for (int ix = appAndAliases.length; --ix > 0; ) {

                  String alias = appAndAliases[ix];
                  if(alias.equals(lastAppID)) {
                    throw new Exception("App (alias) ID '" + 
                                            alias +
                                            "' is the same " +
                                            "as the App ID specified: " +
                                            params);
                  }

                  IServer.InvalidAppID invalidAppID;
                  if ((invalidAppID = IServer.validateAppID(alias)) != null) {
                    throw new Exception(invalidAppID.englishText + ": " +
                                            alias);
                  }

                  cumulativeAliases.add(alias);
                }

                // hasJar and hotDeploy are per application, so they restart at each -app.
                hasJar = false;
                hotDeploy = serverOverridehotDeploy;
              }
              break;

            case "-env":
              // -env [env name]
              //
              if (params.isEmpty()) {
                throw new Exception("Empty server environment name");
              }
              // Same effect as -defaultenv. The name goes to the definitions created after this
              // option.
              defaultEnvName = params;
              break;

            case "-project":
              // -project {directory}
              //

              if (lastAppID == null) {
                throw new Exception("Application ID not specified " +
                                    "(-app AppID) prior to project " +
                                    "(-project NAME=path)");
              }

              if (hasJar) {
                // A Jar-file has already been specified
                throw new Exception("Projects cannot be mixed with a single Application Jar file in Application ID " + lastAppID);
              }

              exceptionMessage = "Invalid project: " + params;

              File canonicalPath = new File(params).getCanonicalFile();
              if (!canonicalPath.isDirectory()) {
                throw new FileNotFoundException("Directory does not exist");
              }

              if (!cumulativeAliases.isEmpty()) {
                // Projects do not support use App aliases
                throw new Exception("Projects do not support use App aliases: " + 
                                    cumulativeAliases);
              }

              // Several -project options for one application add module directories to the same
              // definition.
              AppDefinition appDefinition = appDefinitionList.get(lastAppID);

              if (appDefinition == null) {

                // The application does not have any prior
                // definitions and this is the first:
                // Create a new and add this first one
                // Also, as this is the first project, no aliases are
                // defined yet
                //
                appDefinition = new AppDefinition(lastAppID,
                                                  Collections.emptySet(),
                                                  defaultEnvName,
                                                  null,
                                                  hotDeploy);

                appDefinitionList.put(lastAppID, appDefinition);
              }

              // Add the module project directory to the appDefinition
              appDefinition.addModuleDirectory(canonicalPath);
              break;

            case "-appjar":

              // -appjar [iiziApp.jar]
              //

              if (lastAppID == null) {
                throw new Exception("Application ID not specified " +
                                    "(-app AppID) prior to project " +
                                    "(-appjar NAME=path)");
              }

              if (hasJar) {
                // A Jar-file has already been specified
                throw new Exception("A single Application Jar file per " +
                                    "Application ID (" + lastAppID + 
                                    ") is allowed");
              }

              exceptionMessage = "Invalid application jar: " + params;

              File appJarFile = new File(params).getCanonicalFile();

              if (!appJarFile.isFile()) {
                throw new FileNotFoundException("Application jar file does not exist: " + params);
              }

              if (!appJarFile.getName().toLowerCase().endsWith(".jar")) {
                throw new FileNotFoundException("Application jar file name must end with \".jar\": " + params);
              }

              Set<String> newSet;
              // The aliases are copied so that the clear below does not empty the definition's
              // set.
              if (!cumulativeAliases.isEmpty()) {
                newSet = new HashSet<String>(cumulativeAliases.size());
                newSet.addAll(cumulativeAliases);
                newSet = Collections.unmodifiableSet(newSet);
              } else {
                newSet = Collections.emptySet();
              }

              // Create the App Definition based on its Jar-file
              appDefinitionList.put(lastAppID,
                                    new AppDefinition(lastAppID,
                                    newSet,
                                    defaultEnvName,
                                    appJarFile,
                                    hotDeploy));
              hasJar = true;
              // A later -appjar naming the same alias replaces this mapping.
              for(String alias : newSet) {
                appAliasMappings.put(alias, lastAppID);
              }
              cumulativeAliases.clear();
              break;

            case "-module":
              {
                // -module [module-classname]
                //
                //
                if (development) {
                  throw new Exception("Server Modules is only available in Standard iiziServer");
                }
                try {
                  // Any failure, including a class that is not an IServerModule or has no usable
                  // no-argument constructor, is rethrown with the class name.
                  serverModules.add(IServerModule.class.cast(Class.forName(params).getDeclaredConstructor().newInstance()));
                } catch (Throwable t) {
                  throw new Exception("Server Module " + params + " failed loading", t);
                }
              }
              break;

            case "-#eclipsecertsdir#":

              // Outside development this case falls through to default, so a server module may
              // take the option.
              if (development) {
                // Code signing certificates for the development server
                //
                File f = Utilities.getCanonicalFile(new File(params));
                try {
                  loadCodeSigningCertificates(f);
                } catch (Exception t) {
                  throw new Exception(exceptionMessage = "Failed loading code signing certificate from \"" + f + "\"", t);
                }
                break;
              }

            default:
              // Let the server modules process the option:
              //
              boolean moduleConsumed = false;
              // Modules are asked in the order of their -module options, and only those given
              // before this option. The first to return a positive count takes it.
              for(IServerModule module: serverModules) {
                // i points at the parameter. The module gets the parameter and the index of the
                // argument after it.
                int argsConsumed = module.processServerArg(args, params, i + 1);
                if(argsConsumed > 0) {
                  // A count of 1 is the parameter alone; each extra count skips one more argument.
                  // A count of 3 gives i += 2.
                  i += (argsConsumed - 1);
                  moduleConsumed = true;
                  break;
                }
              }
              if (!moduleConsumed) {
                throw new Exception(exceptionMessage = "Unknown option " + option);
              }
          }
          // Leaves the inner loop, and the outer ++i moves on to the next option.
          break;
        }
      }

      // The builder is reused for the summary of the settings.
      headerPrint.setLength(0);
      headerPrint.append("Config file         = ").append(configFile.getAbsolutePath())
                .append('\n')
                .append("Environment         = ").append(defaultEnvName);
      if(serverExternalURL != null) {
        headerPrint.append('\n')
                  .append("External server URL = ").append(serverExternalURL);
      }

      if(serverDescription != null) {
        headerPrint.append('\n')
                          .append("Server description  = ").append(serverDescription);
      }

      headerPrint.append('\n')
                 .append("Web server root     = ").append(jettyWebServerRoot)
                 .append('\n')
                 .append("Hot deploy          = ").append(serverOverridehotDeploy)
                 .append('\n')
                 .append("Database directory  = ").append(DBUtilities.getDatabaseDirectory());

      ArrayList<String> theAliases = new ArrayList<>(directoryAliasMap.keySet());
      // Aliases are listed in English collation order.
      theAliases.sort(Collator.getInstance(Locale.ENGLISH));
      for (String alias: theAliases) {
        headerPrint.append('\n').append("Web server alias    = /").append(alias)
                   .append("~/ ==> ").append(directoryAliasMap.get(alias));
      }

      System.out.println(headerPrint);

      if (appDefinitionList.isEmpty()) {
        System.out.println("No IIZI Module projects are specified!");
        System.exit(9);
      }

      // The default "config.iiziServer" in the current directory is checked only here. A file
      // given with -config was checked when parsed.
      if (!configFile.isFile()) {
        System.out.println("Server configuration file '" +
                           configFile.getAbsolutePath() + "' is not found");
        System.exit(9);
      }

      exceptionMessage = "Failed server creation";

      // The configuration class must declare a public constructor with exactly the seven parameter
      // types below. Otherwise the start fails with "Failed server creation".
      AppDefinition[] appDefinitions = new AppDefinition[appDefinitionList.size()];
      appDefinitionList.values().toArray(appDefinitions);

      // Fully specified the server, create it:
      //
      configuration = configurationClass.getConstructor(new Class<?>[] {
                                                        File.class,
                                                        String.class,
                                                        String.class,
                                                        boolean.class,
                                                        appDefinitions.getClass(),
                                                        Map.class,
                                                        Map.class}).
                                      newInstance(new Object[] {
                                                  configFile,
                                                  serverExternalURL,
                                                  jettyWebServerRoot,
                                                  serverOverridehotDeploy,
                                                  appDefinitions,
                                                  appAliasMappings,
                                                  directoryAliasMap});

      // Load the System application
      //
      try {
        // A load failure is rethrown as IOException with a fixed message.
        SystemApp.loadApp(configuration.getPropertyFactory(),
                          configuration.getPropertyManager());
      } catch (IOException | PropException t) {
        // Failed loading the System App
        throw new IOException("Failed loading System application", t);
      }

      ServerSettings serverSettings = configuration.getServerSettings();
      // Replaces the description from the configuration settings.
      if(serverDescription != null) {
        serverSettings.setDescription(serverDescription);
      }
      configuration.compressHTML = dirRootServerCompress;
      
      configuration.loadPluginsAndConfig();
      configuration.configureSessionMgr();

      for(IServerModule module: serverModules) {
        configuration.addModule(module);
      }

      // Database settings not given on the command line are taken from the server settings
      if (optDBDatabaseDirectoryName == null) {
        // Command-line values win: a setting is read only where no option was given.
        optDBDatabaseDirectoryName =
            serverSettings.getPropValue("$dbDirectory",
                                                                        String.class);
      }

      if (optDBServerHost == null) {
        optDBServerHost =
            serverSettings.getPropValue("$dbHost",
                                                                        String.class);
      }

      if (optDBServerPort == null) {
        optDBServerPort =
            serverSettings.getPropValue("$dbPort",
                                                                        Integer.class);
      }

      if (optDBServerAutoCreate == null) {
        optDBServerAutoCreate =
            serverSettings.getPropValue("$dbAutoCreate",
                                                                        Boolean.class);
      }

      if (optDBServerAutoStart == null) {
        optDBServerAutoStart =
            serverSettings.getPropValue("$dbAutoStart",
                                                                        Boolean.class);
      }

      if (optDBDatabaseDirectoryName != null) {
        // The database values are applied again here, now including those from the settings.
        exceptionMessage = "Database directory \"" +
                           optDBDatabaseDirectoryName +
                           "\" configuration parameter error";
        DBUtilities.
            setDirectory(optDBDatabaseDirectoryName);
      }

      if (optDBServerHost != null) {
        exceptionMessage = "Database host \"" +
                           optDBServerHost +
                           "\" configuration parameter error";
        DBUtilities.
            setServerHost(optDBServerHost);
      }

      if (optDBServerPort != null) {
        exceptionMessage =
            "Database server port number configuration parameter error";
        DBUtilities.
            setServerPort(optDBServerPort);
      }

      if (optDBServerAutoCreate != null) {
        DBUtilities.
            setAutoCreate(optDBServerAutoCreate.
                                booleanValue());
      }

      if (optDBServerAutoStart != null) {
        DBUtilities.
            setServerAutoStart(optDBServerAutoStart.
                                     booleanValue());
      }

      exceptionMessage = "Failed starting server";

      configuration.startServer();

    } catch (Throwable commandLineErrorException) {

      // The server failed to start
      //
      ILog.SEVERE(configurationClass,
                  exceptionMessage,
                  commandLineErrorException);

      ILog.SEVERE(configurationClass,
                  "iiziServer failed to start, exiting with RC = 9");

      // Terminate logging
      Loggers.setRedirector(null);

      // configuration is null when the failure came before or during construction, so there is
      // nothing to dispose.
      if (configuration != null) {
        configuration.dispose();
      }

      // The try-with-resources closes the original standard output after the syntax is printed,
      // just before the exit.
      try (PrintStream out = Loggers.get_stdout()) {

        // Print the syntax to the original standard output
        out.println(addSyntax(development, new StringBuilder()));
      }
      System.exit(9);
    }
  }

  /**
   * Appends the command-line syntax of the server.
   * 
   * @param development <code>true</code> for the development server
   * @param sb the builder to append to
   * @return the text of the builder
   */
  protected static String addSyntax(final boolean development,
                                    StringBuilder sb) {

    // -compressHTML is listed only for development and -module only for production, matching what
    // the parser accepts.
    sb.append("\nSyntax:\n" +

              "  ##[anytext]   Any option or parameter prefixed with '##' will automatically discard the option followed by its parameter.\n\n" +

              "General:\n" +

              "  -config       {path/config.iiziServer}  Specifies the server configuration file\n" +

              "  -defaultenv   {envName} config          Sets the default environment name\n" +

              "  -extserverurl {URL}                     Sets the external URL of the server as e.g. http[s]://hostName[:port]/[path/]\n" +

              "  -serverDescr  {String}                  Sets the description of the server, overriding the server settings\n");

    if (development) {
      sb.append("  -compressHTML {true|false}              Enables compression of e.g. iiziApp.html, iiziVSViewer.html (default true)\n");
    }

    sb.append(
        "\nWeb server:\n" +
        "  -root         {directory}               Sets the root directory of the web server (default 'root' under the current directory)\n" +
        "  -alias        {root-directory-alias} {target-directory}  Sets the alias for a directory somewhere in the web server root,\n" +
        "                                          to another 'target-directory' enabling e.g. common files or large directories to be shared\n" +
        "                                          across different web servers\n" +

        "\nDatabase:\n" +
        "  -dbconf       {driverspec-URL}          Database configuration directory with JDBC driver Jar, settings, etc\n" +
        "  -dbdir        {directory}               Sets the database directory for the iiziServer (default 'db')\n" +
        "  -dbhost       {nameOrIPaddress}         Sets the host name or IP address to the Derby server (default 'localhost')\n" +
        "  -dbport       {port}                    Sets the port number to the Derby server (default 1527)\n" +
        "  -dbautostart  {true|false}              Turns on (default) or off automatic database server start\n" +
        "  -dbautocreate {true|false}              Turns on (default) or off database creation at start\n" +

        "\nApplication:\n" +
        "  -hotdeploy    {true|false}              Turns on (default) or off for the application defintions that follows\n" +
        "  -app          {appID:...:appIDnn}       Begins the definition of the application 'appID' with additional colon-separated aliases\n" +
        "  -env          {name}                    Defines the name for the application environment (specify '-env' after '-app')\n" +
        "  -project      {directory}               A module project directory 'dir' (as defined in Eclipse) to the current application\n" +
        "  -appjar       {iiziApp.jar}             Adds an IIZI Distribution Application 'iiziApp.jar' by Jar file path and name\n\n");

    if (!development) {
      sb.append("Modules:\n  -module       {fullyQualifiedclassName} Adds a server module to load and initialize\n\n");
    }

    return sb.toString();
  }

  /**
   * Loads the code signing certificates from a file and assigns them to the
   * <code>com.galvedor.*</code> and <code>com.iizigo.*</code> Eclipse bundles.
   * 
   * @param certificate the certificate file
   * @throws CertificateException
   * @throws FileNotFoundException
   * @throws IOException
   */
  private static void loadCodeSigningCertificates(File certificate) throws CertificateException, FileNotFoundException, IOException {

    X509Certificate[] certf = CertificateHelper.loadCertificates(certificate);

    CertificateHelper.assignCertificateFromEclipseBundle((bundle) -> {
      // Only com.galvedor.* and com.iizigo.* bundles get the certificates:
      String name = bundle.getName();
      if(name.startsWith("com.galvedor.") ||
         name.startsWith("com.iizigo.")) {
        return certf;
      }

      // All other bundles get an empty certificate array.
      return CertificateHelper.EMPTY_ARRAY;
    });

  }

  /**
   * @param configFile the server configuration file
   * @param serverExternalHostName the external server URL, or <code>null</code>
   * @param rootDirectory the root directory of the web server
   * @param hotDeploy the hot deploy flag for applications loaded from the database
   * @param appDefinitions the application definitions from the command line
   * @param appAliases the alias application IDs mapped to their application IDs
   * @param aliases the web server directory aliases
   * @throws IOException
   * @throws PropException 
   */
  public JettyRunConfiguration(File configFile,
                               String serverExternalHostName,
                               String rootDirectory,
                               boolean hotDeploy,
                               AppDefinition[] appDefinitions,
                               Map<String, String> appAliases,
                               Map<String, File> aliases)
                                   throws IOException, PropException {

      super(configFile, appAliases);

      // Set the external host name of the server or
      // derive it when not set during WebServer start:
      this.externalHostName = serverExternalHostName;

      // Get the canonical directory
      this.rootCanonicalDirectory = rootDirectory != null ?
        new File(rootDirectory).getCanonicalFile() : null;

      // Store the root directory path:
      this.rootDirectory = rootDirectory;

      // Hot deploy flag for applications loaded from the database
      this.hotDeploy = hotDeploy;

      this.appDefinitions = appDefinitions;

      this.directoryAliases = aliases;
  }

  /**
   * Applies the external host name and root directory to the server settings,
   * registers the end points, starts the web server and initializes OAuth with
   * the external server URL.
   */
  @Override
  public void onStartServer() throws Throwable {

    // The license system must be available
    if(getLicenseSystem() == null) {
      // Checked first, so nothing is registered or started without a license system.
      throw new Exception("License System is not found");
    }

    final ServerSettings serverSettings = getServerProperties().getServerSettings();

    // The -extserverurl value wins and is written into the settings. Otherwise the field takes the
    // settings value, which may be null.
    if (externalHostName != null) {
      // The -extserverurl option takes priority over the server settings:
      serverSettings.setExternalHostName(externalHostName);
    } else {
      // Get the external server URL from the server settings:
      externalHostName = serverSettings.getExternalHostName();
    }

    // The root comes from -root first, then the setting Atom.ROOT, then a fixed path, then the
    // current directory.
    if (rootDirectory != null) {
      serverSettings.setRootDirectory(rootDirectory);
    } else if (serverSettings.getString(Atom.ROOT) == null) {
      // set the system root directory
      try {
        rootDirectory = new File("/iizi/com.galvedor.js/js/root").getCanonicalPath();
      } catch (IOException e) {
        rootDirectory = new File(".").getAbsolutePath();
      }
      serverSettings.setRootDirectory(rootDirectory);
    } else {
      rootDirectory = serverSettings.getRootDirectory();
    }

    // The constructor sets this only when -root was given. Otherwise it is derived here from the
    // chosen root.
    if (rootCanonicalDirectory == null && rootDirectory != null) {
      rootCanonicalDirectory = new File(rootDirectory).getCanonicalFile();
    }

    // Open and close a pooled connection to check the database
    DBUtilities.getPooledConnection().close();

    // Register the client end point
    //
    registerEndPointConstructor(new ClientEndPointConstructor());

    // The monitor and VS Viewer end points exist only in development run mode.
    if (RunMode.isServerRunDevelopmentMode()) {

      // Register the Virtualized monitor end point constructor
      // in the development server
      //
      registerEndPointConstructor(new VirtualizedMonitorEndPointConstructor());

      // Register the VSViewer end point constructor
      // in the development server
      //
      registerEndPointConstructor(new VSViewerEndPointConstructor());
    }

    // Create the web server:
    webServer = new RunConfigurationWebServer(rootDirectory,
                                        propertyFactory, propertyManager,
                                        directoryAliases);

    // Create the external browser interface object

    externalBrowserPages = new ExternalBrowserPagesImpl(this);

    // Add the special Push Notification Interceptor and start
    // the web server and initialize
    final ICommonServletInterface[] interceptors = new ICommonServletInterface[]{
      PushNotificationInterceptor.register(this),
    };

    // initializeCompressedFiles runs inside startWebServer through this callback.
    PortConfig[] boundPorts = webServer.startWebServer(externalBrowserPages,
                                                       this,
                                                       serverSettings,
                                                 // Initializes the compressed files
                                                 //
                                                 () -> {

                                                   initializeCompressedFiles();
                                                   return null;
                                                 },
                                                 interceptors);

    // Next, compose the external URL, based either on the configured
    // external host name or on the bound ports.

    String bindAddress = null;

    // 0 means no port of that kind was found.
    int httpPlaintextPort = 0;
    int httpsSecurePort = 0;

    boolean isFrontEndSecured = false;

    // The first HTTPS or front-end secured port ends the search, otherwise
    // the last plaintext HTTP port is used.
    //
    for(PortConfig b: boundPorts) {

      // bindAddress ends as the bind address of the last port examined.
      if(bindAddress == null || !bindAddress.equals(b.bind)) {
        bindAddress = b.bind;
      }

      // The first HTTPS port stops the search, keeping any plaintext port found before it.
      if(b.isHTTPS) {
        httpsSecurePort = b.port;
        break;
      }

      // A front-end secured port also stops the search, without recording its port number.
      if(b.isFrontEndSecured) {
        isFrontEndSecured = true;
        break;
      }

      // Otherwise the last plain HTTP port is kept. With 8080 HTTP then 8443 HTTPS the result is
      // 8080 and 8443; with plain 8080 and 8081 it is 8081.
      httpPlaintextPort = b.port;
    }

    String externalServerURL =
        WSHelper.getExternalBaseServerURL(externalHostName,
                                                                  bindAddress,
                                                                  httpPlaintextPort,
                                                                  httpsSecurePort,
                                                                  isFrontEndSecured);

    // OAuth is initialized only after the ports are bound and the external URL is known.
    OAuthEngine.initializeNewInstance(externalServerURL);

    ILog.INFO(getClass(), "Web server external server URL is " + externalServerURL);
  }

  @Override
  public String getRootDirectory() {

    return rootDirectory;
  }

  @Override
  public File getRootCanonicalDirectory() {

    return rootCanonicalDirectory;
  }

  public final boolean useHotDeploy() {

    return hotDeploy;
  }

  /**
   * Loads the applications defined on the command line, then the enabled
   * applications of the database that are not among them.
   *
   * @throws Throwable
   */
  @Override
  public final void loadApplications() throws Throwable {

    // Command-line applications load first, and their IDs are passed to the database query.
    HashSet<String> definedAppsIDs = new HashSet<String>();

    for (final AppDefinition appDefinition: appDefinitions) {

      appDefinition.loadApplication(this);

      definedAppsIDs.add(appDefinition.id);
    }

    for (final DBApp aDBApp: DBFunctions.getEnabledApps(definedAppsIDs)) {

      // Database applications use the server-wide hot deploy flag from the constructor.
      new AppDefinition(aDBApp, hotDeploy).
                      loadApplication(this);
    }
  }

  /**
   * Stops the web server.
   */
  @Override
  protected void onDispose() {

    // webServer is null if the start failed before it was created.
    if (webServer != null) {

      webServer.stopWebServer(5000L);
    }
  }

  @Override
  public File getWebServerMapping(String uRI) {

    // Null until onStartServer creates the web server.
    return webServer != null ? webServer.getWebServerMapping(uRI) : null;
  }

  @Override
  public File getWebServerDirectoryAlias(String dirName) {

    return webServer != null ? webServer.getWebServerDirectoryAlias(dirName) : null;
  }

  @Override
  public IWebServerCompression getWebServerCompression() {

    return webServer;
  }

  @Override
  public boolean doCompressNormalHTML() {

    // Either the system-wide flag or -compressHTML turns compression on.
    return SystemConfig.WEB_COMPRESS || compressHTML;
  }

  @Override
  public Proxy getProxy(URL url) {
    // This class does not need or implement any Proxy facilities
    return Proxy.NO_PROXY;
  }

  @Override
  public void configureProxy(HttpURLConnection urlConnection) {

  }

  @Override
  public final IWebServerDirectoryMapper getWebServerDirectoryMapper() {
    return webServer;
  }

  private String externalHostName;
  private String rootDirectory;
  private File rootCanonicalDirectory;
  private final boolean hotDeploy;
  private final Map<String, File> directoryAliases;
  private RunConfigurationWebServer webServer;
  private final AppDefinition[] appDefinitions;
  private boolean compressHTML;
}
