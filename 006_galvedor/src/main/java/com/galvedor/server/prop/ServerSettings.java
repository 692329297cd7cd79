package com.galvedor.server.prop;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.comm.IServerSettings;
import com.galvedor.event.GEvent;
import com.galvedor.mail.MailSender;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.acme.LetsEncryptDomain;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;

import jakarta.mail.Authenticator;
import jakarta.mail.NoSuchProviderException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

/**
 * The settings of the server, the root container of the server configuration file (config.iiziServer). The settings are child
 * properties named "$name"; the child containers are the ports of the web server ({@link WebServerPortConfig}), the Let's Encrypt
 * domains ({@link LetsEncryptDomain}) and the server configuration environments ({@link ServerConfigEnvProps}).
 */
public class ServerSettings extends PropCnr implements IServerSettings {

    private static final String
            DEFAULT_CONFIG_ENV = "$defaultConfigEnv",
            EXT_SERVER_URL = "$extServerURL",
            LOG_FILE_NAME = "$logFileName", LOG_TO_CONSOLE = "$logToConsole",
            MAX_LOG_FILE_SIZE = "$maxLogFileSize", LOG_HISTORY_SIZE = "$logHistorySize",
            UPLOAD_ALLOW = "$upload.allow", UPLOAD_MAX_SIZE = "$upload.maxSize", UPLOAD_DIR = "$upload.dir",
            IDLE_TIMEOUT = "$idleTimeout", DORMANT_TIMEOUT = "$dormantTimeout", HEART_BEAT_INTERVAL = "$heartBeatInterval",
            CACHE_MIN_LENGTH = "$cache.minLength", CACHE_MAX_LENGTH = "$cache.maxLength", CACHE_COUNT = "$cache.count",
            GZIP = "$gzip", DIR_LIST = "$dirList",
            REALM = "$realm", REALM_PROPERTIES = "$realmProperties", AUTH_BASIC = "$auth.basic",
            WS_MAX_THREADS = "$ws.maxThreads", WS_MIN_THREADS = "$ws.minThreads",
            WS_RESERVED_THREADS = "$ws.reservedThreads", WS_IDLE_TIMEOUT = "$ws.idleTimeout",
            WS_REDIRECT_HTTPS = "$ws.redirectHTTPS", WS_LOGS_RETAIN_DAYS = "$ws.logsRetainDays", WS_LOG_DIR = "$ws.logDirectory",
            REGION_LOCATION_CACHE_SIZE = "$regionLocation.cacheSize",
            MAIL_PROPERTIES = "$mail.properties", MAIL_FROM = "$mail.from", MAIL_USER = "$mail.user",
            MAIL_PASSWORD = "$mail.password";

    public ServerSettings () {
        super();
    }

    public ServerSettings (Atom name) {
        super(name);
    }

    @Override
    public ServerSettings clone () {
        try {
            return (ServerSettings)super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new InternalError("Shouldn't be", e);
        }
    }

    /**
     * Removes a disposed entry of the settings (e.g. an environment or an application deleted in ServerAdmin) from its
     * container, so that it is no longer a setting and is not saved.
     */
    @Override
    public void onEventSelf (GEvent event) {
        // The base handling runs first, then the entry is removed from its own parent.
        super.onEventSelf(event);
        PropCnr parent = event.getSource().getParent();
        // Removal is skipped when the entry has no parent or the parent is itself disposed.
        if (event.getEventID() == 5 && parent != null && ! parent.isDisposed()) {
            parent.removeProp2(event.getSource());
        }
    }

    // ---------- General ----------

    @Override
    public String getDescription () {
        return getString(Atom.DESCR);
    }

    public void setDescription (String description) {
        setString(Atom.DESCR, description);
    }

    /**
     * @return The external URL of the server, e.g. "https://host.domain:8443/", or null if not set.
     */
    public String getExternalHostName () {
        return getString(EXT_SERVER_URL);
    }

    public void setExternalHostName (String externalHostName) {
        setString(EXT_SERVER_URL, externalHostName);
    }

    /**
     * @return The root directory of the web server, or null if not set.
     */
    @Override
    public String getRootDirectory () {
        return getString(Atom.ROOT);
    }

    public void setRootDirectory (String rootDirectory) {
        setString(Atom.ROOT, rootDirectory);
    }

    // ---------- Server configuration environments ----------

    /**
     * @return The name of the environment of the applications that name none, "default" if not set.
     */
    public String getDefaultServerConfigurationEnvironmentName () {
        return getString(DEFAULT_CONFIG_ENV, "default");
    }

    public ServerConfigEnvProps[] getServerConfigEnvironments () {
        return getProps(ServerConfigEnvProps.class);
    }

    /**
     * @return The environment, or null if the settings have no environment of the name.
     */
    public ServerConfigEnvProps getServerConfigEnvironment (String name) {
        // A null name gives null without a lookup.
        return name == null ? null : getProp(name, ServerConfigEnvProps.class, false);
    }

    private IServerApplicationSetup[] getServerApplicationSetups (AppFactory appFactory) {
        // An application whose environment name is null or unknown gets an empty array, so the
        // callbacks below do nothing for it.
        ServerConfigEnvProps environment = getServerConfigEnvironment(appFactory.getServerEnvironmentName());
        return environment == null ? new IServerApplicationSetup[0] : environment.getProps(IServerApplicationSetup.class);
    }

    /**
     * Tells the server application setups of the environment of an application that the application is loaded.
     */
    public void onApplicationLoad (AppFactory appFactory) throws ServerApplicationSetupException {
        // The first setup that throws a RuntimeException stops the loop, and later setups are not
        // told. The exception is wrapped with the setup and application IDs, while Errors pass
        // through unwrapped.
        for (IServerApplicationSetup setup : getServerApplicationSetups(appFactory)) {
            try {
                setup.onApplicationLoad(appFactory);
            }
            catch (RuntimeException e) {
                throw new ServerApplicationSetupException("Server application setup " + setup.getID() + " failed loading application "
                        + appFactory.getAppID(), e);
            }
        }
    }

    /**
     * Tells the server application setups of the environment of an application that the application is unloaded.
     */
    public void onApplicationUnload (AppFactory appFactory) {
        // Each failure is logged and the loop goes on, so one failing setup does not keep the
        // others from being told of the unload.
        for (IServerApplicationSetup setup : getServerApplicationSetups(appFactory)) {
            try {
                setup.onApplicationUnload(appFactory);
            }
            catch (Throwable t) {
                ILog.SEVERE(getClass(), "Server application setup " + setup.getID() + " failed unloading application " + appFactory.getAppID(), t);
            }
        }
    }

    public void onApplicationSessionStarted (AppSessionGyro appSession) {
        // Failures are logged per setup and do not stop the session start or the other setups.
        for (IServerApplicationSetup setup : getServerApplicationSetups(appSession.getAppFactory())) {
            try {
                setup.onApplicationSessionStarted(appSession);
            }
            catch (Throwable t) {
                ILog.SEVERE(getClass(), "Server application setup " + setup.getID() + " failed on application session start", t);
            }
        }
    }

    /**
     * Tells the server application setups of the environment of an application session that the session has an end point,
     * whose properties they may add to.
     */
    public void onAppSessionEndPoint (EndPointPropCnr endPoint, AppSessionGyro appSession) {
        // A failing setup is logged and skipped, and the other setups still see the end point.
        for (IServerApplicationSetup setup : getServerApplicationSetups(appSession.getAppFactory())) {
            try {
                setup.onAppSessionEndPoint(endPoint, appSession);
            }
            catch (Throwable t) {
                ILog.SEVERE(getClass(), "Server application setup " + setup.getID() + " failed on application session end point", t);
            }
        }
    }

    public void onApplicationSessionStopped (AppSessionGyro appSession) {
        // Failures are logged per setup, so every setup is told of the stop.
        for (IServerApplicationSetup setup : getServerApplicationSetups(appSession.getAppFactory())) {
            try {
                setup.onApplicationSessionStopped(appSession);
            }
            catch (Throwable t) {
                ILog.SEVERE(getClass(), "Server application setup " + setup.getID() + " failed on application session stop", t);
            }
        }
    }

    // ---------- Web server ----------

    @Override
    public WebServerPortConfig[] getPortConfigurations () {
        return getProps(WebServerPortConfig.class);
    }

    public LetsEncryptDomain[] getLetsEncryptDomains () {
        return getProps(LetsEncryptDomain.class);
    }

    @Override
    public boolean useGzip () {
        return getBool(GZIP, true);
    }

    @Override
    public boolean isDirectoryListingAllowed () {
        return getBool(DIR_LIST, false);
    }

    @Override
    public String getAuthenticationRealm () {
        return getString(REALM);
    }

    @Override
    public String getRealmPropertiesFileName () {
        return getString(REALM_PROPERTIES);
    }

    @Override
    public boolean isBasicAuthenticationEnabled () {
        return getBool(AUTH_BASIC, false);
    }

    @Override
    public int getWSMaxThreads () {
        return getInt(WS_MAX_THREADS, 200);
    }

    @Override
    public int getWSMinThreads () {
        return getInt(WS_MIN_THREADS, 8);
    }

    /**
     * @return The number of reserved threads of the web server, -1 to let the web server choose.
     */
    @Override
    public int getWSReservedThreads () {
        return getInt(WS_RESERVED_THREADS, -1);
    }

    /**
     * @return The idle time-out of the web server threads in milliseconds.
     */
    @Override
    public int getWSIdleTimeout () {
        return getInt(WS_IDLE_TIMEOUT, 60000);
    }

    /**
     * @return The HTTP status code (e.g. 301, 302) that redirects HTTP requests to HTTPS, 0 for no redirection.
     */
    public int getWSRedirectCodeHTTP_to_HTTPS () {
        return getInt(WS_REDIRECT_HTTPS, 0);
    }

    /**
     * @return The days that the request logs of the web server are kept, 0 for no request log.
     */
    public int getWSLogsRetainDays () {
        return getInt(WS_LOGS_RETAIN_DAYS, 0);
    }

    /**
     * @return The directory of the request logs of the web server.
     */
    public String getWSLogDirectory () {
        return getString(WS_LOG_DIR, "logs");
    }

    /**
     * @return { minimum string length, maximum string length, number of strings } of the write cache of the client connections.
     */
    @Override
    public int[] getCacheParams () {
        // Read on each call. The defaults give { 7, 80, 700 }.
        return new int[] { getInt(CACHE_MIN_LENGTH, 7), getInt(CACHE_MAX_LENGTH, 80), getInt(CACHE_COUNT, 700) };
    }

    // ---------- File upload ----------

    public boolean isFileUploadEnabled () {
        return getBool(UPLOAD_ALLOW, false);
    }

    /**
     * @return The maximum size of an uploaded file in MB.
     */
    public int getMaximumUploadFileSize () {
        return getInt(UPLOAD_MAX_SIZE, 10);
    }

    public String getFileUploadStagingDirectory () {
        // The default is the directory "iiziUpload" in java.io.tmpdir, resolved on each call.
        return getString(UPLOAD_DIR, new File(System.getProperty("java.io.tmpdir"), "iiziUpload").getPath());
    }

    // ---------- Logging ----------

    public String getLogFileName () {
        return getString(LOG_FILE_NAME, "logs/iiziServer.log");
    }

    public boolean getLogToConsole () {
        return getBool(LOG_TO_CONSOLE, true);
    }

    /**
     * @return The size in bytes at which the log file is renewed, 0 for no limit (the setting is in MB).
     */
    public long getMaximumLogFileSize () {
        // A negative setting becomes 0. The MB value is multiplied as a long, so the default 10
        // gives 10 × 1024 × 1024 = 10,485,760 bytes without int overflow.
        return Math.max(0, getInt(MAX_LOG_FILE_SIZE, 10)) * 1024L * 1024L;
    }

    /**
     * @return The number of log entries kept in memory.
     */
    public int getLogHistorySize () {
        return getInt(LOG_HISTORY_SIZE, 500);
    }

    // ---------- Client sessions ----------

    /**
     * @return The time in milliseconds after which a session without connection is disposed.
     */
    public long getClientDormantTimeout () {
        long timeout = getLong(DORMANT_TIMEOUT, 0L);
        // A missing, zero or negative setting gives 10 minutes, 600,000 ms, so the dormant
        // time-out cannot be turned off.
        return timeout > 0 ? timeout : 10 * 60_000L;
    }

    /**
     * @return The time in milliseconds after which an inactive session is disposed, -1 for never.
     */
    public long getClientIdleTimeout () {
        long timeout = getLong(IDLE_TIMEOUT, 0L);
        // A zero or negative setting means never (-1), not an immediate time-out.
        return timeout > 0 ? timeout : -1L;
    }

    /**
     * @return The interval in milliseconds of the heart beats to the clients.
     */
    public long getClientHeartBeatInterval () {
        long interval = getLong(HEART_BEAT_INTERVAL, 0L);
        // A missing or non-positive setting falls back to 30 seconds, 30,000 ms.
        return interval > 0 ? interval : 30_000L;
    }

    // ---------- Region location ----------

    /**
     * @return The number of locations kept in the cache of the region location services.
     */
    public int getRegionLocationGlobalCacheSize () {
        // Smaller settings are raised to 100. The default is 20000.
        return Math.max(100, getInt(REGION_LOCATION_CACHE_SIZE, 20000));
    }

    // ---------- Mail ----------

    /**
     * Creates a mail sender. The mail session (SMTP server) is set up by the Jakarta Mail properties file that the setting
     * "$mail.properties" names (e.g. mail.smtp.host, mail.smtp.port, mail.smtp.auth, mail.smtp.starttls.enable); the user and
     * password of an authenticated server are the settings "$mail.user" and "$mail.password". The sender address is the setting
     * "$mail.from.{sender}", else "$mail.from".
     *
     * @param sender The name of the sender, e.g. an application ID, or null for the default sender.
     * @param executor Executor that sends the mails.
     * @param directory Directory of a relative mail properties file.
     * @throws NotFoundException If the mail settings are missing.
     */
    public MailSender getMailSender (String sender, ExecutorService executor, File directory)
            throws NotFoundException, AddressException, NoSuchProviderException, IOException {
        // The sender-specific address comes first, e.g. "$mail.from.myApp" for the sender "myApp",
        // then the general "$mail.from".
        String from = sender != null ? getString(MAIL_FROM + '.' + sender) : null;
        if (from == null) {
            from = getString(MAIL_FROM);
        }
        // Both missing-setting checks come before any file access.
        if (from == null) {
            throw new NotFoundException("No mail sender address (" + MAIL_FROM + ") in the server settings");
        }
        String fileName = getString(MAIL_PROPERTIES);
        if (fileName == null) {
            throw new NotFoundException("No mail session properties file (" + MAIL_PROPERTIES + ") in the server settings");
        }
        File file = new File(fileName);
        // A relative name is resolved against the given directory, not the working directory.
        if (! file.isAbsolute()) {
            file = new File(directory, fileName);
        }
        // It must be a regular file, so a directory or a missing file raises
        // FileNotFoundException.
        if (! file.isFile()) {
            throw new FileNotFoundException("Mail session properties file \"" + file.getAbsolutePath() + "\" is not found");
        }
        Properties properties = new Properties();
        try (InputStream inputStream = new FileInputStream(file)) {
            properties.load(inputStream);
        }
        String user = getString(MAIL_USER);
        String password = getString(MAIL_PASSWORD);
        Authenticator authenticator = null;
        // The authenticator is made only when both user and password are set. With either one
        // missing, the session has no authenticator.
        if (user != null && password != null) {
            PasswordAuthentication authentication = new PasswordAuthentication(user, password);
            // The same PasswordAuthentication is returned for every request of the session.
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication () {
                    return authentication;
                }
            };
        }
        // Session.getInstance makes a new session on each call, so changed settings apply to the
        // next sender created.
        return new MailSender(Session.getInstance(properties, authenticator), from, executor);
    }

}
