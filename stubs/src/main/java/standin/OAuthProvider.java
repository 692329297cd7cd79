package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the OAuth providers (Facebook, Google, LinkedIn, Microsoft, Twitter), which can't be reached here: one
 * local HTTP server that answers at the real paths of every provider once the system property
 * "iizi.oauth.&lt;provider&gt;.url" points the provider at it, as the service classes of com.galvedor.server.oauth.services
 * call them. It signs in one user, whose profile it answers with the fields each provider's class reads:
 * <ul>
 * <li>OAuth 2.0 authorize (a path with "auth" or "dialog/oauth"): 302 to redirect_uri with a code and the state, or with
 * error=access_denied when the request has decision=deny (the user refused);</li>
 * <li>token (POST): an access token for a code it gave, else 400 invalid_grant;</li>
 * <li>OAuth 1.0a (Twitter): request_token, authenticate (302 to the callback with oauth_token and oauth_verifier),
 * access_token;</li>
 * <li>revoke: 200; any other GET with an access token it gave: the profile, else 401.</li>
 * </ul>
 * Start: <code>java standin.OAuthProvider PORT [EMAIL]</code>.
 */
public final class OAuthProvider implements AutoCloseable {

	private final HttpServer server;
	private final String email;
	private final Set<String> codes = ConcurrentHashMap.newKeySet(), tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, String> oauth1Callbacks = new ConcurrentHashMap<>();

	public OAuthProvider(int port, String email) throws IOException {
		this.email = email;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		query.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Map<String, String> oauth1 = authorization != null && authorization.startsWith("OAuth ")
				? parse(authorization.substring(6).replace("\"", "").replace(", ", "&").replace(",", "&")) : Map.of();
		try (exchange) {
			if (path.endsWith("/request_token")) {
				String token = newToken(oauth1Callbacks.keySet());
				oauth1Callbacks.put(token, oauth1.getOrDefault("oauth_callback", ""));
				answer(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=s&oauth_callback_confirmed=true");
			} else if (path.endsWith("/authenticate")) {
				String token = query.get("oauth_token"), callback = oauth1Callbacks.get(String.valueOf(token));
				if (callback == null)
					answer(exchange, 400, "text/plain", "unknown oauth_token");
				else
					redirect(exchange, callback, "deny".equals(query.get("decision")) ? "denied=" + token
							: "oauth_token=" + token + "&oauth_verifier=" + newToken(codes));
			} else if (path.endsWith("/access_token") && !oauth1.isEmpty()) {
				// The OAuth 1.0a signature and consumer key are never checked here, unlike
				// Twitter, which rejects a request whose signature does not verify.
				if (!codes.remove(String.valueOf(oauth1.get("oauth_verifier"))))
					answer(exchange, 401, "text/plain", "invalid verifier");
				else
					answer(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=" + newToken(tokens) + "&oauth_token_secret=s&user_id=7");
			} else if (path.contains("revoke")) {
				answer(exchange, 200, "application/json", "{}");
			} else if (exchange.getRequestMethod().equals("POST") && (path.contains("token") || path.contains("Token"))) {
				String code = query.get("code"), refresh = query.get("refresh_token");
				// Unlike a real provider, this checks neither client_id, client secret nor
				// redirect_uri. A refresh token stays valid after use, and the access token never
				// expires even though expires_in says 3600.
				if (code != null ? !codes.remove(code) : !tokens.contains(String.valueOf(refresh)))
					answer(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
				else
					answer(exchange, 200, "application/json", "{\"access_token\":\"" + newToken(tokens) + "\",\"token_type\":\"Bearer\","
							+ "\"expires_in\":3600,\"refresh_token\":\"" + newToken(tokens) + "\"}");
			} else if (query.containsKey("redirect_uri") && (path.contains("auth") || path.contains("dialog/oauth"))) {
				redirect(exchange, query.get("redirect_uri"), ("deny".equals(query.get("decision")) ? "error=access_denied"
						: "code=" + newToken(codes)) + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8));
			} else if (authorization != null && tokens.contains(authorization.startsWith("Bearer ") ? authorization.substring(7)
					: String.valueOf(oauth1.get("oauth_token")))) {
				String name = email.substring(0, email.indexOf('@'));
				answer(exchange, 200, "application/json", "{\"sub\":\"u7\",\"id\":\"u7\",\"id_str\":\"7\",\"name\":\"" + name + "\",\"displayName\":\""
						+ name + "\",\"given_name\":\"" + name + "\",\"givenName\":\"" + name + "\",\"first_name\":\"" + name + "\",\"email\":\""
						+ email + "\",\"mail\":\"" + email + "\",\"email_verified\":true,\"locale\":\"en-GB\",\"lang\":\"en\"}");
			} else {
				answer(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
			}
		}
	}

	private static String newToken(Set<String> set) {
		String token = UUID.randomUUID().toString();
		set.add(token);
		return token;
	}

	private static void redirect(HttpExchange exchange, String target, String parameters) throws IOException {
		exchange.getResponseHeaders().set("Location", target + (target.indexOf('?') < 0 ? '?' : '&') + parameters);
		exchange.sendResponseHeaders(302, -1);
	}

	private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> map = new HashMap<>();
		if (form != null && !form.isEmpty())
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	public static void main(String[] args) throws IOException {
		OAuthProvider provider = new OAuthProvider(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "user@example.org");
		System.out.println("OAuth provider stand-in on http://127.0.0.1:" + provider.getPort());
	}
}
