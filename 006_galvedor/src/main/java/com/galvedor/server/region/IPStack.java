/*
 * Looks up the region of an IP address with ipstack, sending the account access key as a query
 * after the address. The key is read once with getSetting at construction, and the service reports
 * itself unavailable while it is null. An answer with an "error" object or with "success" false
 * becomes a location holding the message; otherwise its fields are parsed.
 */
package com.galvedor.server.region;

import com.galvedor.IWebServiceEngine;
import com.galvedor.geo.RegionLocation;
import com.galvedor.server.prop.ServerSettings;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * The region location service of ipstack. It needs the access key of an ipstack account, the setting
 * "$regionLocation.IPStack.accessKey" (or system property "iizi.regionLocation.IPStack.accessKey"): without it the
 * service is not available.
 */
public class IPStack extends WebRegionLocationService {

	private final String accessKey;

	public IPStack(IWebServiceEngine webServiceEngine, ServerSettings serverSettings) {
		super("IPStack", webServiceEngine, serverSettings, "http://api.ipstack.com/");
		this.accessKey = getSetting(serverSettings, "accessKey", null);
	}

	@Override
	protected boolean isAvailable() {
		return accessKey != null;
	}

	@Override
	protected RegionLocation request(String hostAddress) throws IOException {
		// The key is URL-encoded so that characters such as '&' or '=' stay inside one query
		// value.
		JSONObject json = requestJSON(hostAddress, "?access_key=" + URLEncoder.encode(accessKey, ENCODING));
		JSONObject error = json.optJSONObject("error");
		// "success" is checked only when present, because && binds before ||, so an answer without
		// it still counts as good.
		if (error != null || json.has("success") && !json.optBoolean("success")) {
			// Only the error object carries "info"; without it the text is "IPStack: request
			// failed".
			String info = error != null ? getString(error, "info") : null;
			return new RegionLocation(hostAddress, getName() + ": " + (info != null ? info : "request failed"));
		}
		return new RegionLocation(hostAddress, getString(json, "country_code"), getString(json, "country_name"), getString(json, "region_name"),
				getString(json, "city"), getDouble(json, "latitude"), getDouble(json, "longitude"));
	}
}
