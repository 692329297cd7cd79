package com.galvedor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.RunMode;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.device.AutoSignInPermission;
import com.galvedor.device.DeviceParameter;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.user.IAuthenticatedUser;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.OAuthProvider;

/**
 * Job 27: an app's sign-in with Google through IUserAuthenticationUI.performExternalLogin, against the OAuth provider
 * stand-in (system property "iizi.oauth.google.url"): the provider page opens on the client, the provider calls back the
 * web server's /oauth_cb and the user of the server database is signed in; the automatic sign-in the server recorded for the
 * device; a user's refusal, a forged callback, a client's claim of another user and a closed sign-in are refused.
 * The client device is a stand-in of IClientSessionGyro that keeps its device parameters and opens windows in a "browser".
 */
class OAuthSignInTest {
	@TempDir
	Path dir;

	/** A client device: its stored parameters, and the windows the app opens, followed as a browser follows them. */
	static final class Device {
		final Map<String, String> parameters = new ConcurrentHashMap<>();
		final AtomicInteger windows = new AtomicInteger();
		volatile String decision = "allow", page;
		/**
		 * Implements only the calls a sign-in makes. Any other call throws with the method name,
		 * so a new dependency shows up in the output.
		 */
		final IClientSessionGyro session = (IClientSessionGyro)Proxy.newProxyInstance(Device.class.getClassLoader(),
				new Class<?>[] { IClientSessionGyro.class }, (proxy, method, args) -> switch (method.getName()) {
					case "getDeviceParameters" -> {
						// A requested parameter the device does not hold is marked NOT_FOUND.
						for (DeviceParameter p : (DeviceParameter[])args[0])
							if (parameters.containsKey(p.getName()))
								p.setValue(parameters.get(p.getName()), DeviceParameter.State.SUCCESS);
							else
								p.setState(DeviceParameter.State.NOT_FOUND);
						yield true;
					}
					case "saveDeviceParameters" -> {
						for (DeviceParameter p : (DeviceParameter[])args[0])
							parameters.put(p.getName(), p.getValue());
						yield true;
					}
					case "triggerRemoteOpenWindow" -> {
						windows.incrementAndGet();
						String url = (String)args[1];
						// Browsing runs on its own thread, so triggerRemoteOpenWindow returns
						// before the callback reaches the server.
						Thread.ofVirtual().start(() -> browse(url));
						yield true;
					}
					case "getAppSessionGyro" -> null;
					default -> throw new UnsupportedOperationException(method.getName());
				});

		/** The user at the provider page: allows or denies, and the provider sends the browser to the callback. */
		private void browse(String url) {
			try {
				// The user's choice goes to the provider as "decision". Redirects are not
				// followed, so the callback in Location is fetched separately and its page kept.
				HttpURLConnection provider = (HttpURLConnection)URI.create(url + "&decision=" + decision).toURL().openConnection(java.net.Proxy.NO_PROXY);
				provider.setInstanceFollowRedirects(false);
				String callback = provider.getHeaderField("Location");
				page = get(callback);
			} catch (Exception e) {
				page = e.toString();
			}
		}
	}

	static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection)URI.create(url).toURL().openConnection(java.net.Proxy.NO_PROXY);
		int code = conn.getResponseCode();
		// An error status is read from the error stream, so a 404 comes back as text instead of an
		// exception.
		return code + " " + new String((code < 400 ? conn.getInputStream() : conn.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Runs a sign-in and waits for the result its callback gets. */
	static String signIn(IUserAuthenticationUI ui, Device device, boolean force) throws Exception {
		CompletableFuture<String> result = new CompletableFuture<>();
		// Cleared so the wait below sees only this sign-in's page.
		device.page = null;
		SigninResult now = ui.performExternalLogin(device.session, AuthenticationProvider.Google, force,
				(r, user) -> result.complete(r + " " + (user != null ? ((IAuthenticatedUser)user).getUserName() : null)));
		String outcome = result.get(30, TimeUnit.SECONDS);
		// A result returned at once opens no browser. Otherwise this waits up to 10 s for the
		// callback page.
		for (long end = System.currentTimeMillis() + 10_000; now == null && device.page == null && System.currentTimeMillis() < end;)
			Thread.sleep(20); // the browser reads the page of the callback
		return (now != null ? "at once " : "") + outcome;
	}

	/** Child JVM: args = work directory, Derby port, provider port. */
	public static void main(String[] args) {
		OutsideServer.main(() -> {
			RunMode.setRunMode(RunMode.SERVER_DEVELOPMENT);
			// Set before the server starts, so the sign-in uses this provider URL.
			System.setProperty("iizi.oauth.google.url", "http://127.0.0.1:" + args[2]);
			try (OAuthProvider google = new OAuthProvider(Integer.parseInt(args[2]), "alice@example.org")) {
				OutsideServer server = OutsideServer.start(new File(args[0]), Integer.parseInt(args[1]));
				AppDefinition app = new AppDefinition("signin", null, null, false);
				app.addModuleDirectory(new File(args[0], "SignIn").getCanonicalFile());
				app.loadApplication(server);
				IUserAuthenticationUI ui = server.getApplication("signin").getUserAuthenticationUI();
				BasicUserInfo.createNewUser("alice@example.org", null, false, "alice@example.org", "en", true, null, null);

				Device device = new Device();
				OutsideServer.print("signIn", signIn(ui, device, true) + " | " + device.page);
				// Records an automatic BIOMETRIC sign-in for this device. initialize then reports
				// it, and the parent checks the stored token's length.
				ui.saveUser(device.session, AuthenticationProvider.Google, "alice@example.org", null, true, AutoSignInPermission.BIOMETRIC);
				OutsideServer.print("initialize", ui.initialize(device.session, null, null, null, null) + " token "
						+ device.parameters.get("autoSignIn").length());
				// Reset so the automatic sign-in is shown to open no window.
				device.windows.set(0);
				OutsideServer.print("auto", signIn(ui, device, false) + " windows " + device.windows);

				// Another client names Alice and the provider as its auto sign-in: it is sent to the provider, where its user refuses
				Device claim = new Device();
				// This device holds a username and provider but no token the server issued, so
				// initialize refuses it and the sign-in goes to the provider.
				claim.parameters.putAll(Map.of("username", "alice@example.org", "autoSignIn", "google"));
				claim.decision = "deny";
				OutsideServer.print("claimInitialize", ui.initialize(claim.session, null, null, null, null));
				OutsideServer.print("claim", signIn(ui, claim, false) + " windows " + claim.windows + " | " + claim.page);
				// A callback with an unknown state gets 404; only the status is printed.
				OutsideServer.print("forged", get("http://127.0.0.1:" + server.ports[0].port + "/oauth_cb?state=forged&code=x").substring(0, 3));

				// With user sign-in disabled, the external sign-in is refused at once and the
				// internal one throws UserException.
				server.setUserLoginEnabled(false);
				OutsideServer.print("closed", signIn(ui, device, false));
				try {
					ui.performInternalLogin(device.session, "alice@example.org", "pw");
				} catch (UserException e) {
					OutsideServer.print("closedInternal", e.getMessage());
				}
				server.stop();
			}
		});
	}

	@Test
	void theProviderSignsInTheUserAndOnlyTheRecordedDeviceSignsInAutomatically() throws Exception {
		OutsideServer.configure(dir, "");
		Files.createDirectories(dir.resolve("db"));
		Files.createDirectories(dir.resolve("SignIn/bin"));
		// The app's Google client ID and secret come from this module's customAppMap.
		Files.writeString(dir.resolve("SignIn/.iiziModule"), """
				<ModuleProjectPropCnr name="SignIn">
					<PropCnr name="$settings">
						<StringMapProp name="customAppMap">
							<entry key="google.clientID" value="client-1"/>
							<entry key="google.clientSecret" value="secret-1"/>
						</StringMapProp>
					</PropCnr>
				</ModuleProjectPropCnr>
				""");
		// The two free ports are for Derby and the provider, in that order.
		Map<String, String> v = OutsideServer.run(dir, List.of(), OAuthSignInTest.class, dir.toString(), Integer.toString(OutsideServer.freePort()),
				Integer.toString(OutsideServer.freePort()));
		String out = v.get("output");
		assertEquals("SUCCESS alice@example.org | 200 <!DOCTYPE html><html><body onload=\"window.close()\"><p>Signed in: you may close this window.</p></body></html>",
				v.get("signIn"), out);
		assertEquals("BIOMETRIC token 43", v.get("initialize"), out);
		assertEquals("at once SUCCESS alice@example.org windows 0", v.get("auto"), out);
		assertEquals("NOT_ALLOWED", v.get("claimInitialize"), out);
		assertTrue(v.get("claim").startsWith("WRONG_PASSWORD null windows 1 | 200 "), v.get("claim") + "\n" + out);
		assertEquals("404", v.get("forged"), out);
		assertEquals("at once LOGIN_NOT_PERMITTED null", v.get("closed"), out);
		assertEquals("Signing in to app ID 'signin' is not allowed now", v.get("closedInternal"), out);
	}
}
