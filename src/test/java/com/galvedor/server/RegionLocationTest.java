/*
 * Tests the region location providers against a local JSON server. The test points both provider
 * URLs at one free port and runs main in a child JVM. The child serves JSON chosen by request path
 * and counts the requests. It then registers the providers, prints lookups, a cache hit, a refused
 * address and a timed-out one, and checks the state after dispose.
 */
package com.galvedor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.RunMode;
import com.galvedor.geo.RegionLocation;
import com.galvedor.geo.RegionLocationService;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 32: the region location providers registered as the start registers them after the licence check, with the settings
 * "$regionLocation.&lt;name&gt;.url" pointing IPWhoIs and GeoPlugin at a local JSON server; lookups, the cache, a refused
 * address, a timeout, and the shutdown at dispose.
 */
class RegionLocationTest {
	@TempDir
	Path dir;

	/** Child JVM: args = work directory, port of the JSON stand-in. */
	public static void main(String[] args) {
		OutsideServer.main(() -> {
			AtomicInteger requests = new AtomicInteger();
			// A backlog of 0 leaves the queue length to the system default.
			HttpServer services = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
			services.createContext("/", exchange -> {
				requests.incrementAndGet();
				String path = exchange.getRequestURI().toString(), json;
				// The specific addresses are tested before the generic "/ipwho/" prefix, which
				// would otherwise answer them. Paths without that prefix get the GeoPlugin-shaped
				// reply.
				if (path.startsWith("/ipwho/192.0.2.9")) {
					sleep(15_000); // longer than the timeout of the service
					json = "{}";
				} else if (path.equals("/ipwho/10.0.0.1"))
					json = "{\"success\":false,\"message\":\"Reserved range\"}";
				else if (path.startsWith("/ipwho/"))
					json = "{\"success\":true,\"country\":\"France\",\"country_code\":\"FR\",\"region\":\"Ile-de-France\",\"city\":\"Paris\",\"latitude\":48.85,\"longitude\":2.35}";
				else
					json = "{\"geoplugin_status\":200,\"geoplugin_countryCode\":\"SE\",\"geoplugin_countryName\":\"Sweden\",\"geoplugin_city\":\"Lund\",\"geoplugin_latitude\":\"55.7\"}";
				// The body is encoded first so its exact length can go into the response headers.
				byte[] body = json.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			// Each exchange runs on its own virtual thread, so the one held for 15 s holds up no
			// other request.
			services.setExecutor(java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor());
			services.start();

			RunMode.setRunMode(RunMode.SERVER_DEVELOPMENT); // as JettyRunConfiguration.main does
			OutsideServer server = OutsideServer.start(new File(args[0]), 0);
			ServerShell.registerRegionLocationServiceProviders(server.getServerSettings(), false); // as the start does after the licence check
			OutsideServer.print("names", Arrays.toString(RegionLocationService.getNames()) + " default " + RegionLocationService.getDefaultName());
			// A null name gives the default provider, IPWhoIs in this setup.
			RegionLocationService ipWhoIs = RegionLocationService.getInstance(null);
			OutsideServer.print("ipwhois", describe(ipWhoIs.createRegionLocation("8.8.8.8").getRegionLocation()));
			int before = requests.get();
			OutsideServer.print("cached", describe(ipWhoIs.createRegionLocation("8.8.8.8").getRegionLocation()) + " requests " + (requests.get() - before));
			OutsideServer.print("geoplugin", describe(RegionLocationService.getInstance("GeoPlugin").createRegionLocation("8.8.8.8").getRegionLocation()));
			OutsideServer.print("refused", describe(ipWhoIs.createRegionLocation("10.0.0.1").getRegionLocation()));
			// Elapsed whole seconds must stay under 14, below the 15 s server delay, proving the
			// service's own timeout ended the lookup.
			long start = System.currentTimeMillis();
			OutsideServer.print("timeout", describe(ipWhoIs.createRegionLocation("192.0.2.9").getRegionLocation()));
			OutsideServer.print("waited", (System.currentTimeMillis() - start) / 1000);

			server.stop(); // dispose shuts the providers down
			// After dispose, no names are listed, the provider reports disposed and a lookup
			// yields an error rather than a request.
			OutsideServer.print("afterDispose", Arrays.toString(RegionLocationService.getNames()) + " " + ipWhoIs.isDisposed() + " "
					+ describe(ipWhoIs.createRegionLocation("8.8.4.4").getRegionLocation()));
			services.stop(0);
		});
	}

	private static String describe(RegionLocation location) {
		// An invalid location prints its error, e.g. "error IPWhoIs: Reserved range".
		return location.isValid() ? location.countryCode + " " + location.country + " " + location.city + " " + location.latitude : "error " + location.error;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored because the exception is swallowed here.
			Thread.currentThread().interrupt();
		}
	}

	@Test
	void lookupsGoThroughTheProvidersOfTheSettingsAndAreCached() throws Exception {
		int port = OutsideServer.freePort();
		OutsideServer.configure(dir, "<StringProp name=\"$regionLocation.IPWhoIs.url\" value=\"http://127.0.0.1:" + port + "/ipwho/\"/>\n"
				+ "<StringProp name=\"$regionLocation.GeoPlugin.url\" value=\"http://127.0.0.1:" + port + "/json.gp?ip=\"/>");
		Map<String, String> v = OutsideServer.run(dir, List.of(), RegionLocationTest.class, dir.toString(), Integer.toString(port));
		String out = v.get("output");
		assertEquals("[IPWhoIs, GeoPlugin] default IPWhoIs", v.get("names"), out);
		assertEquals("FR France Paris 48.85", v.get("ipwhois"), out);
		assertEquals("FR France Paris 48.85 requests 0", v.get("cached"), out);
		assertEquals("SE Sweden Lund 55.7", v.get("geoplugin"), out);
		assertEquals("error IPWhoIs: Reserved range", v.get("refused"), out);
		assertTrue(v.get("timeout").startsWith("error ") && v.get("timeout").toLowerCase().contains("timed out"), out);
		assertTrue(Integer.parseInt(v.get("waited")) < 14, out);
		assertEquals("[] true error IPWhoIs is disposed of", v.get("afterDispose"), out);
	}
}
