package com.galvedor.server.region;

import com.galvedor.IWebServiceEngine;
import com.galvedor.geo.RegionLocationService;
import com.galvedor.server.prop.ServerSettings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Objects;

import org.json.JSONObject;

/**
 * A region location service reached over HTTP that answers in JSON. Its settings are read from the server setting
 * "$regionLocation.&lt;name&gt;.&lt;key&gt;", else the system property "iizi.regionLocation.&lt;name&gt;.&lt;key&gt;";
 * the key "url" is the start of the request URL, to which the IP address is appended.
 */
abstract class WebRegionLocationService extends RegionLocationService {

	/**
	 * In milliseconds. It is given to the base service and also used as the connect timeout.
	 */
	static final long TIMEOUT = 10_000;

	private final IWebServiceEngine webServiceEngine;
	private final String serviceURL;

	WebRegionLocationService(String name, IWebServiceEngine webServiceEngine, ServerSettings serverSettings, String defaultURL) {
		super(name, TIMEOUT);
		this.webServiceEngine = Objects.requireNonNull(webServiceEngine, "webServiceEngine is null");
		// Read once here, so a later change to the setting needs a new instance.
		this.serviceURL = getSetting(serverSettings, "url", defaultURL);
	}

	/**
	 * @return the value of the setting, the system property or the default value
	 */
	final String getSetting(ServerSettings serverSettings, String key, String defaultValue) {
		// For example, the name "IPStack" and key "accessKey" read
		// "$regionLocation.IPStack.accessKey", then "iizi.regionLocation.IPStack.accessKey". Blank
		// counts as missing, and the value returned is trimmed.
		String value = serverSettings.getString("$regionLocation." + getName() + '.' + key);
		if (value == null || value.isBlank())
			value = System.getProperty("iizi.regionLocation." + getName() + '.' + key);
		return value != null && !value.isBlank() ? value.trim() : defaultValue;
	}

	/**
	 * Requests the location of the address from the service.
	 *
	 * @param query the end of the URL after the address, e.g. "?key=value", or ""
	 */
	final JSONObject requestJSON(String hostAddress, String query) throws IOException {
		URL url;
		try {
			// The address is encoded, so the colons of an IPv6 address become %3A. URI.create
			// throws IllegalArgumentException on bad syntax, and toURL throws it on a relative
			// URI; both become an IOException naming the service.
			url = URI.create(serviceURL + URLEncoder.encode(hostAddress, ENCODING) + query).toURL();
		}
		catch (IllegalArgumentException e) {
			throw new IOException("Invalid URL of " + getName() + ": " + serviceURL, e);
		}
		// A null proxy means a direct connection.
		Proxy proxy = webServiceEngine.getProxy(url);
		HttpURLConnection connection = (HttpURLConnection)(proxy != null ? url.openConnection(proxy) : url.openConnection());
		webServiceEngine.configureProxy(connection);
		connection.setConnectTimeout((int)TIMEOUT);
		connection.setRequestProperty("Accept", "application/json");
		try {
			return parse(connection);
		}
		finally {
			// Disconnects even when parsing throws.
			connection.disconnect();
		}
	}

	/**
	 * @return the string, null if it is missing or empty
	 */
	static String getString(JSONObject json, String key) {
		// Blank strings also count as missing.
		String value = json.optString(key, null);
		return value != null && !value.isBlank() ? value : null;
	}

	/**
	 * @return the number, which may be a string, NaN if it is missing
	 */
	static double getDouble(JSONObject json, String key) {
		return json.optDouble(key, Double.NaN);
	}
}
