package com.galvedor.server.gyro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.Loggers;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.chart.UIChart;

import java.nio.file.Path;
import java.nio.file.Paths;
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
		// The child JVM gets the directory; main copies nothing itself and loads the demo project
		// named below.
		SampleAppSession.run(DemoChartsSessionTest.class, dir.toString());
	}

	public static void main(String[] args) {
		int exitCode = 1;
		try {
			Loggers.setRedirector(null);
			SampleAppSession session = new SampleAppSession(Paths.get(args[0]), "demo", "013_vs/project", "en");
			// An empty string always matches, since contains("") is true, so only the first two
			// charts are checked for series data.
			String[][] expected = { // chart, theme, the data of its first series (the first values of vs/Charts)
					{ "areaChart", "Claro", "\"name\":\"1\"", "[3,5,4,7]" }, { "pieChart", "MiamiNice", "\"name\":\"1\"", "" },
					{ "bubbleChart", "Julie", "", "" }, { "columnChart", "Tufte", "", "" }, { "lineChart", "Dollar", "", "" } };
			for (String[] chart : expected) {
				// chartJSON returns null until both the JSON and the expected theme have arrived.
				SampleAppSession.waitFor(() -> chartJSON(session.root, chart[0], chart[1]) != null, "the chart " + chart[0]);
				String json = chartJSON(session.root, chart[0], chart[1]);
				// Spaces are stripped only for the values check, so "[3, 5, 4, 7]" matches as
				// well.
				assertTrue(json.contains("\"series\":[{") && json.contains(chart[2]) && json.replace(" ", "").contains(chart[3]), json);
			}
			session.stop();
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
		// A chart whose theme has not yet arrived counts as not arrived.
		return json != null && theme.equals(chart.getString(Atom.get("theme"))) ? json : null;
	}
}
