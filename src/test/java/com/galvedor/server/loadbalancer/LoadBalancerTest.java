/*
 * Runs this class's main in a child JVM against a Derby database and checks the "@key=value" lines
 * it prints. The child puts two weighted nodes in LB.NODES and drives the load balancer's end
 * point through request, which fakes a WebSocket connection. The test expects new sessions to
 * spread by weight, a known key to stay on its node until that node is disabled, an unknown key to
 * get a new key, and no handling once all nodes are disabled.
 */
package com.galvedor.server.loadbalancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.db.DBUtilities;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The load balancer module (job 23) with the server's Derby database, in a JVM of its own (main below): its end point
 * spreads new sessions over the enabled nodes of LB.NODES by weight, keeps a known session on its node while the node is
 * enabled, and answers the client with the node's URL and the session key.
 */
class LoadBalancerTest {

	@TempDir
	Path dir;

	/** Child JVM: args = database directory, Derby port. Prints "@key=value" lines. */
	public static void main(String[] args) throws Throwable {
		DBUtilities.setDirectory(args[0]);
		DBUtilities.setServerHost("127.0.0.1");
		DBUtilities.setServerPort(Integer.parseInt(args[1]));
		DBUtilities.getPooledConnection().close();
		@SuppressWarnings("unchecked")
		IEndPointConstructor<Object> constructor = (IEndPointConstructor<Object>) new LoadBalancer().initialize(null);
		// Weights 1 and 2 give the expected split of three new sessions: one to one.example, two
		// to two.example.
		sql("INSERT INTO LB.NODES (host, port, weight, updated) VALUES ('one.example', 8443, 1, 0), ('two.example', 8444, 2, 0)");

		// With no socket or parameter map, only the query string: the test expects true while a
		// node is enabled.
		System.out.println("@precheck=" + constructor.isHandled(null, null, "/iizi/lb.ws", "app=demo&user=Ann", null));
		List<String> nodes = new ArrayList<>();
		List<String> keys = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			JSONObject reply = request(constructor, null);
			nodes.add(reply.getString("url").replaceAll("ws://([^.]*).*", "$1"));
			keys.add(reply.getString("lbsession"));
		}
		System.out.println("@new=" + nodes);
		JSONObject again = request(constructor, keys.get(0));
		System.out.println("@again=" + again.getString("url") + " " + again.getString("lbsession").equals(keys.get(0)));
		// Disabling the first key's node should move that session to two.example with the same
		// key.
		sql("UPDATE LB.NODES SET enabled=false WHERE host='one.example'");
		JSONObject moved = request(constructor, keys.get(0));
		System.out.println("@moved=" + moved.getString("url").replaceAll("ws://([^.]*).*", "$1") + " " + moved.getString("lbsession").equals(keys.get(0)));
		JSONObject unknown = request(constructor, "no-such-session");
		System.out.println("@unknown=" + !unknown.getString("lbsession").equals("no-such-session"));
		// With no enabled node left, both prechecks, with an empty map and with the query string,
		// should print null.
		sql("UPDATE LB.NODES SET enabled=false");
		System.out.println("@none=" + constructor.isHandled(null, null, "/iizi/lb.ws", "", Map.of()) + " "
				+ constructor.isHandled(null, null, "/iizi/lb.ws", "app=demo&user=Ann", null));
		DBUtilities.getConnectionPool(null).dispose();
	}

	private static void sql(String sql) throws Exception {
		try (Connection conn = DBUtilities.getPooledConnection()) {
			conn.createStatement().executeUpdate(sql);
			// Commits when auto-commit is off, so the end point's own connections see the change.
			if (!conn.getAutoCommit())
				conn.commit();
		}
	}

	/** A client's request "/iizi/lb.ws?app=demo&user=Ann[&lbsession=key]": the reply the end point sends once connected. */
	private static JSONObject request(IEndPointConstructor<Object> constructor, String key) throws Exception {
		Map<String, List<String>> parameters = new LinkedHashMap<>();
		parameters.put("app", List.of("demo"));
		parameters.put("user", List.of("Ann"));
		if (key != null)
			parameters.put("lbsession", List.of(key));
		StringBuilder sent = new StringBuilder();
		// The proxy collects every send into sent, gives fixed address values to a few getters,
		// and returns null for any other method.
		IWebSocketComm comm = (IWebSocketComm) Proxy.newProxyInstance(LoadBalancerTest.class.getClassLoader(), new Class<?>[] { IWebSocketComm.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "send" -> {
						sent.append(args[0]);
						yield null;
					}
					case "getSocketAddress" -> new InetSocketAddress("127.0.0.1", 40000);
					case "getRemoteHost", "getRemoteAddr", "getDomain" -> "127.0.0.1";
					case "getPort" -> 8080;
					case "isSecure", "close" -> false;
					default -> null;
				});
		// The node that isHandled picks is passed on to createInstance; onCommConnected then sends
		// the reply that the proxy captures.
		Object node = constructor.isHandled(null, comm, "/iizi/lb.ws", "", parameters);
		IEndPoint endPoint = constructor.createInstance(null, 1, comm, "/iizi/lb.ws", "", parameters, node);
		endPoint.getWebSocketCommListener(comm).onCommConnected(comm);
		return new JSONObject(sent.toString());
	}

	@Test
	void sessionsAreSpreadByWeightAndKeptOnTheirNode() throws Exception {
		Files.createDirectories(dir.resolve("db"));
		int port;
		// Port 0 asks the system for a free port, closed again so the child's Derby server can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		List<String> command = List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), LoadBalancerTest.class.getName(), dir.resolve("db").toString(), Integer.toString(port));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Reading the output to its end before waitFor keeps the child from blocking on a full
		// pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(180, TimeUnit.SECONDS), output);
		assertEquals(0, process.exitValue(), output);
		assertTrue(output.contains("@new=[one, two, two]"), output);
		assertTrue(output.contains("@again=ws://one.example:8443/iizi/app.ws?app=demo&user=Ann true"), output);
		assertTrue(output.contains("@moved=two true"), output);
		assertTrue(output.contains("@unknown=true"), output);
		assertTrue(output.contains("@precheck=true"), output);
		assertTrue(output.contains("@none=null null"), output);
	}
}
