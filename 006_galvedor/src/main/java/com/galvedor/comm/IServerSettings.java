/*
 * Read-only view of web server settings: description, cache parameters, root directory, gzip,
 * WebSocket thread limits and idle timeout, HTTP-to-HTTPS redirect code, logs, port
 * configurations, directory listing and authentication realm.
 */
package com.galvedor.comm;

import com.galvedor.prop.IWebServerPortConfig;

public interface IServerSettings {

    String getDescription();

    int[] getCacheParams();

    String getRootDirectory();

    boolean useGzip();

    int getWSMaxThreads();

    int getWSMinThreads();

    int getWSReservedThreads();

    int getWSIdleTimeout();

    int getWSRedirectCodeHTTP_to_HTTPS();

    int getWSLogsRetainDays();

    String getWSLogDirectory();

    public IWebServerPortConfig[] getPortConfigurations();

    boolean isDirectoryListingAllowed();

    String getRealmPropertiesFileName();

    String getAuthenticationRealm();

    boolean isBasicAuthenticationEnabled();

}
