package com.galvedor.server.gyro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.Loggers;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.ui.chart.UIChart;
import com.galvedor.test.client.ClientManager;
import com.galvedor.test.client.DestinationServer;
import com.galvedor.test.client.NonUIClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The demo charts (job 66): a client session of the README's demo project 013_vs/project; when its panel is created,
 * com.landelix.demo.vs.ChartsPanel fills each chart from the VirtualSpace with its helper, and the client gets the series.
 */
class DemoChartsSessionTest {

	@Test
	void theClientGetsTheChartsFilledFromTheVirtualSpace(@TempDir Path dir) throws Exception {
		Path log = dir.resolve("session.log");
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), DemoChartsSessionTest.class.getName(), dir.toString()).redirectErrorStream(true)
				.redirectOutput(log.toFile()).start();
		boolean ended = process.waitFor(120, TimeUnit.SECONDS);
		if (!ended)
			process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		String output = Files.readString(log);
		assertTrue(ended, output);
		assertEquals(0, process.exitValue(), output);
	}

	public static void main(String[] args) {
		int exitCode = 1;
		try {
			Loggers.setRedirector(null);
			EngineServer server = EngineServer.start(Paths.get(args[0]), "demo", Paths.get("013_vs/project"));
			PropFactory clientFactory = new PropFactory(0);
			clientFactory.loadPropDefinitions();
			ClientManager manager = new ClientManager(clientFactory, "demo", "en", "tester", "secret pwd", false);
			NonUIClient client = new NonUIClient(manager, "T", new DestinationServer("127.0.0.1", server.port, false));
			manager.addClient(client);
			client.connect();
			PropCnr root = client.getRootProp();
			String[][] expected = { // chart, theme, the data of its first series (the first values of vs/Charts)
					{ "areaChart", "Claro", "\"name\":\"1\"", "[3,5,4,7]" }, { "pieChart", "MiamiNice", "\"name\":\"1\"", "" },
					{ "bubbleChart", "Julie", "", "" }, { "columnChart", "Tufte", "", "" }, { "lineChart", "Dollar", "", "" } };
			long end = System.currentTimeMillis() + 20_000;
			for (String[] chart : expected) {
				String json;
				while ((json = chartJSON(root, chart[0], chart[1])) == null) {
					assertTrue(System.currentTimeMillis() < end, "Timed out waiting for the chart " + chart[0]);
					Thread.sleep(20);
				}
				assertTrue(json.contains("\"series\":[{") && json.contains(chart[2]) && json.replace(" ", "").contains(chart[3]), json);
			}
			manager.dispose();
			server.stop();
			exitCode = 0;
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
		System.out.flush();
		Runtime.getRuntime().halt(exitCode);
	}

	/** The chart the client got, when it has the theme and series, or null. */
	private static String chartJSON(PropCnr root, String name, String theme) {
		UIChart chart = Stream.of(root.getAllProps(UIChart.class)).filter(c -> c.getPropName().equals(name)).findFirst().orElse(null);
		String json = chart != null ? chart.getString(Atom.get("chart")) : null;
		return json != null && theme.equals(chart.getString(Atom.get("theme"))) ? json : null;
	}
}
