/*
 * Looks up the region of an IP address with the geoPlugin JSON service, which needs no key. The
 * service status decides the result: 404 gives an empty location, 200 or 206 the parsed fields,
 * and any other status a location holding the status text.
 */
package com.galvedor.server.region;

import com.galvedor.IWebServiceEngine;
import com.galvedor.geo.RegionLocation;
import com.galvedor.server.prop.ServerSettings;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The region location service of geoPlugin (no key needed, HTTP only).
 */
public class GeoPlugin extends WebRegionLocationService {

	public GeoPlugin(IWebServiceEngine webServiceEngine, ServerSettings serverSettings) {
		super("GeoPlugin", webServiceEngine, serverSettings, "http://www.geoplugin.net/json.gp?ip=");
	}

	@Override
	protected RegionLocation request(String hostAddress) throws IOException {
		JSONObject json = requestJSON(hostAddress, "");
		// A missing status defaults to 0, so it ends in the last case, e.g. "GeoPlugin: status 0".
		int status = json.optInt("geoplugin_status", 0);
		if (status == 404) {
			// The address is valid but unknown to the service, e.g. a private address
			return new RegionLocation(hostAddress, null, null, null, null, Double.NaN, Double.NaN);
		}
		if (status != 200 && status != 206) {
			return new RegionLocation(hostAddress, getName() + ": status " + status);
		}
		// getString turns blank values into null, and getDouble gives NaN for missing coordinates.
		return new RegionLocation(hostAddress, getString(json, "geoplugin_countryCode"), getString(json, "geoplugin_countryName"),
				getString(json, "geoplugin_regionName"), getString(json, "geoplugin_city"), getDouble(json, "geoplugin_latitude"),
				getDouble(json, "geoplugin_longitude"));
	}
}
