/*
 * Checks that the server fetches a website logo from a local HTTP logo service, stores it under
 * weblogos, reuses it on a second lookup and serves it over HTTP. It also checks that a missing
 * logo, an SVG logo and a path-like site name are refused. The parent picks a free port, writes it
 * into the server's configuration and runs main in a child JVM. Main starts the service and the
 * server, prints one result per key, and the parent compares them.
 */
package com.galvedor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.server.weblogos.WebLogo;
import com.galvedor.server.weblogos.WebLogoState;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 24: ServerShell.getWebLogos fetches a site's logo from the logo service of "$webLogos.url" (a local server here) into
 * the directory "weblogos", keeps it, and the web server serves it; a missing logo and an SVG logo are refused.
 */
class WebLogosTest {
	@TempDir
	Path dir;

	/**
	 * Body served for example.com; both the stored file and the bytes served back are compared to
	 * it.
	 */
	static final byte[] PNG = { (byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3 };

	/** Child JVM: args = work directory, port of the logo service. */
	public static void main(String[] args) {
		OutsideServer.main(() -> {
			// The service's handler threads add to this list while main reads and clears it.
			List<String> requests = new CopyOnWriteArrayList<>();
			HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
			service.createContext("/logo/", exchange -> {
				// The site name is whatever follows "/logo/" in the request path.
				String site = exchange.getRequestURI().getPath().substring("/logo/".length());
				requests.add(site);
				switch (site) {
					case "example.com" -> {
						exchange.getResponseHeaders().set("Content-Type", "image/png");
						exchange.sendResponseHeaders(200, PNG.length);
						exchange.getResponseBody().write(PNG);
					}
					case "vector.net" -> {
						exchange.getResponseHeaders().set("Content-Type", "image/svg+xml");
						// 6 is the byte length of "<svg/>".
						exchange.sendResponseHeaders(200, 6);
						exchange.getResponseBody().write("<svg/>".getBytes());
					}
					// A length of -1 sends the 404 with no body.
					default -> exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			});
			service.start();
			OutsideServer server = OutsideServer.start(new File(args[0]), 0);

			// The lookup uses "Example.com"; the parent expects the file weblogos/example.com.png,
			// and the later lookup of "example.com" to return the same object after a single
			// request.
			WebLogo logo = await(server.getWebLogos().getWebLogo("Example.com"));
			OutsideServer.print("logo", logo.getState() + " " + server.dir.toPath().relativize(logo.getFile().toPath()) + " "
					+ Arrays.equals(PNG, Files.readAllBytes(logo.getFile().toPath())));
			OutsideServer.print("cached", (await(server.getWebLogos().getWebLogo("example.com")) == logo) + " " + requests);
			// The served path is read by reflection from the private field "url" of the logo's
			// web-server file and requested from the server's first port, bypassing any configured
			// proxy.
			Field url = logo.getWSFile().getClass().getDeclaredField("url");
			url.setAccessible(true);
			HttpURLConnection conn = (HttpURLConnection)URI.create("http://127.0.0.1:" + server.ports[0].port + url.get(logo.getWSFile())).toURL()
					.openConnection(Proxy.NO_PROXY);
			OutsideServer.print("served", conn.getResponseCode() + " " + Arrays.equals(PNG, conn.getInputStream().readAllBytes()));

			requests.clear();
			WebLogo missing = await(server.getWebLogos().getWebLogo("missing.org"));
			OutsideServer.print("missing", missing.getState() + " " + requests + " " + missing.getFile().exists());
			WebLogo svg = await(server.getWebLogos().getWebLogo("vector.net"));
			OutsideServer.print("svg", svg.getState() + " " + svg.getException().getMessage());
			// If no exception comes, "invalid" is never printed and the parent's check on it
			// fails.
			try {
				server.getWebLogos().getWebLogo("../etc");
			} catch (IOException e) {
				OutsideServer.print("invalid", e.getMessage());
			}
			server.stop();
			service.stop(0);
		});
	}

	/**
	 * Polls every 20 ms for up to 20 s until the state leaves PENDING, RETRIEVING and
	 * INITIALIZING, then returns the logo in whatever state it has. A timeout therefore shows up
	 * as a wrong state in the parent's assertions.
	 */
	private static WebLogo await(WebLogo logo) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20))
			if (logo.getState() != WebLogoState.PENDING && logo.getState() != WebLogoState.RETRIEVING && logo.getState() != WebLogoState.INITIALIZING)
				break;
		return logo;
	}

	@Test
	void aLogoIsFetchedKeptAndServedAndMissingOrSvgLogosAreRefused() throws Exception {
		// The same port goes into the configuration's $webLogos.url and to the child, which binds
		// the service to it.
		int port = OutsideServer.freePort();
		OutsideServer.configure(dir, "<StringProp name=\"$webLogos.url\" value=\"http://127.0.0.1:" + port + "/logo/\"/>");
		Map<String, String> v = OutsideServer.run(dir, List.of(), WebLogosTest.class, dir.toString(), Integer.toString(port));
		String out = v.get("output");
		assertEquals("SUCCESS weblogos/example.com.png true", v.get("logo"), out);
		assertEquals("true [example.com]", v.get("cached"), out);
		assertEquals("200 true", v.get("served"), out);
		assertEquals("ERROR [missing.org, www.missing.org] false", v.get("missing"), out);
		assertEquals("ERROR Website 'vector.net' logo is in image/svg+xml format: currently unsupported", v.get("svg"), out);
		assertTrue(v.get("invalid").startsWith("Invalid website name"), out);
	}
}
