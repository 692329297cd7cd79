/*
 * Looks up the region of an IP address with ipwho.is over HTTPS, with no key. An answer whose
 * "success" is not true, including one without the field, becomes a location holding the service's
 * "message" or "request failed"; otherwise its fields are parsed.
 */
package com.galvedor.server.region;

import com.galvedor.IWebServiceEngine;
import com.galvedor.geo.RegionLocation;
import com.galvedor.server.prop.ServerSettings;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The region location service of ipwho.is (no key needed).
 */
public class IPWhoIs extends WebRegionLocationService {

	public IPWhoIs(IWebServiceEngine webServiceEngine, ServerSettings serverSettings) {
		super("IPWhoIs", webServiceEngine, serverSettings, "https://ipwho.is/");
	}

	@Override
	protected RegionLocation request(String hostAddress) throws IOException {
		JSONObject json = requestJSON(hostAddress, "");
		if (!json.optBoolean("success", false)) {
			String message = getString(json, "message");
			return new RegionLocation(hostAddress, getName() + ": " + (message != null ? message : "request failed"));
		}
		// Blank values become null, and missing coordinates NaN.
		return new RegionLocation(hostAddress, getString(json, "country_code"), getString(json, "country"), getString(json, "region"),
				getString(json, "city"), getDouble(json, "latitude"), getDouble(json, "longitude"));
	}
}
