/*
 * Fills the panel's five demo charts when the panel is created. Each chart helper is built from a
 * VSGroup of the event's VirtualSpace and updates the matching UIChart with its own ChartTheme,
 * none of them shared.
 */
package com.landelix.demo.vs;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.chart.ChartTheme;
import com.galvedor.prop.ui.chart.UIChart;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * The panel of the demo charts: when it is created, each chart is filled from its group of the VirtualSpace "Charts" by
 * its helper.
 */
@UI(ref = "Demo:/panel/Charts")
public class ChartsPanel {

	@OnUICreate(name = "")
	public void onChartsCreate(UICreateEvent event) throws PropException {
		VirtualSpace vs = event.getVirtualSpace();
		// Groups ("area", "bubble", ...) and components ("areaChart", ...) are paired only by
		// these strings, so a rename on either side must be made here too. A PropException from
		// any step leaves the method, and the later charts are not filled.
		new AreaChart(vs.getProp("area", VSGroup.class)).update(event.getPanelUIComponent("areaChart", UIChart.class), ChartTheme.CLARO);
		new BubbleChart(vs.getProp("bubble", VSGroup.class)).update(event.getPanelUIComponent("bubbleChart", UIChart.class), ChartTheme.JULIE);
		new ClusteredColumnChart(vs.getProp("column", VSGroup.class)).update(event.getPanelUIComponent("columnChart", UIChart.class),
				ChartTheme.TUFTE);
		new LineChart(vs.getProp("line", VSGroup.class)).update(event.getPanelUIComponent("lineChart", UIChart.class), ChartTheme.DOLLAR);
		new PieChart(vs.getProp("pie", VSGroup.class)).update(event.getPanelUIComponent("pieChart", UIChart.class), ChartTheme.MIAMI_NICE);
	}
}
