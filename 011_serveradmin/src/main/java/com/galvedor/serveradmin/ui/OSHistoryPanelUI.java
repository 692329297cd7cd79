/*
 * Draws server history on the panel's Chart component: each run of update removes every series and
 * rebuilds one series per row of the SERIES table from ServerShell's history. SERIES is read in
 * groups of four (series name, plot name, axis name, value extractor), and rows that share a plot
 * or axis reuse the one made by the first such row. onUICreate stores the chart and then calls
 * update.
 */
package com.galvedor.serveradmin.ui;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.os.OSSystemInfo.HistoryEntry;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.chart.UIChart;
import com.galvedor.prop.ui.chart.axis2d.Axis2D;
import com.galvedor.prop.ui.chart.axis2d.AxisNumber;
import com.galvedor.prop.ui.chart.plot2d.Plot2D;
import com.galvedor.prop.ui.chart.plot2d.PlotInteger;
import com.galvedor.prop.ui.chart.plot2d.PlotString;
import com.galvedor.prop.ui.chart.series.Series;
import com.galvedor.server.ServerShell;
import com.galvedor.server.UserInfoHistoryEntry;

@UI(ref = "ServerAdmin:/panel/desktop/OS-History")
public class OSHistoryPanelUI
{
	/**
	 * Set in onUICreate; update dereferences it, so update must not run before the panel is
	 * created.
	 */
	private UIChart chart;
	
	@OnUICreate(name = "")
	public void onUICreate(UICreateEvent event) throws PropException
	{
		chart = event.getPanelUIComponent("Chart", UIChart.class);
		
		update();
	}
	
	/**
	 * Pulls one plotted number out of a history entry; each SERIES row supplies its own
	 * implementation.
	 */
	private interface HistoryInfo
	{
		double get(HistoryEntry<UserInfoHistoryEntry> historyEntry);
	}

	// Flat table of series: name, plot, axis, value extractor
	private static final Object[] SERIES =
	{
		"App sessions", "cnt", "CNT", new HistoryInfo()
		{
			@Override
			public double get(HistoryEntry<UserInfoHistoryEntry> historyEntry)
			{
				return historyEntry.info.appSessionCount;
			}
		},
		"Client sessions", "cnt", "CNT", new HistoryInfo()
		{
			@Override
			public double get(HistoryEntry<UserInfoHistoryEntry> historyEntry)
			{
				return historyEntry.info.clientSessionCount;
			}
		},
		"JVM free", "jvm", "JVM", new HistoryInfo()
		{
			@Override
			public double get(HistoryEntry<UserInfoHistoryEntry> historyEntry)
			{
				return historyEntry.details.freeJVMMemorySize;
			}
		},
		"JVM total", "jvm", "JVM", new HistoryInfo()
		{
			@Override
			public double get(HistoryEntry<UserInfoHistoryEntry> historyEntry)
			{
				return historyEntry.details.totalJVMMemorySize;
			}
		},
		"Physical total", "phys", "PHYS", new HistoryInfo()
		{
			@Override
			public double get(HistoryEntry<UserInfoHistoryEntry> historyEntry)
			{
				return historyEntry.details.totalPhysicalMemorySize;
			}
		},
		"Physical free", "phys", "PHYS", new HistoryInfo()
		{
			@Override
			public double get(HistoryEntry<UserInfoHistoryEntry> historyEntry)
			{
				return historyEntry.details.freePhysicalMemorySize;
			}
		},
		"Virtual committed", "phys", "PHYS", new HistoryInfo()
		{
			@Override
			public double get(HistoryEntry<UserInfoHistoryEntry> historyEntry)
			{
				return historyEntry.details.committedVirtualMemorySize;
			}
		},
		"Swap total", "swap", "SWAP", new HistoryInfo()
		{
			@Override
			public double get(HistoryEntry<UserInfoHistoryEntry> historyEntry)
			{
				return historyEntry.details.totalSwapSpaceSize;
			}
		},
		"Swap free", "swap", "SWAP", new HistoryInfo()
		{
			@Override
			public double get(HistoryEntry<UserInfoHistoryEntry> historyEntry)
			{
				return historyEntry.details.freeSwapSpaceSize;
			}
		},
		"System load", "default", "load", new HistoryInfo()
		{
			@Override
			public double get(HistoryEntry<UserInfoHistoryEntry> historyEntry)
			{
				// Scales the load by 100 and keeps one decimal: 0.4567 times 1000 is 456.7, rounds
				// to 457, divided by 10 gives 45.7.
				return Math.round(historyEntry.details.systemCPULoad * 1000.0) / 10.0;
			}
		},
		"Process load", "default", "load", new HistoryInfo()
		{
			@Override
			public double get(HistoryEntry<UserInfoHistoryEntry> historyEntry)
			{
				return Math.round(historyEntry.details.processCPULoad * 1000.0) / 10.0;
			}
		}
	};

	
	public void update() throws PropException
	{
		// One history snapshot feeds all series, so every series gets one value per entry, in the
		// same order.
		HistoryEntry<UserInfoHistoryEntry>[] history = ServerShell.getInstance().getHistory(0L);
		
		// Removing old series first makes repeated calls replace the data instead of appending to
		// it.
		for (Series series : chart.getSeries()) chart.removeSeries(series);
		
		// The index advances inside the body, four times per row, so the SERIES length must be a
		// multiple of four.
		for (int i = 0; i < SERIES.length;)
		{
			String name = (String) SERIES[i++];
			String plot = (String) SERIES[i++];
			String axis = (String) SERIES[i++];
			HistoryInfo info = (HistoryInfo) SERIES[i++];
			
			// An axis is created only the first time its name appears, with minimum 0; for example
			// JVM free creates axis JVM and JVM total reuses it.
			Axis2D a = chart.getAxis(axis);
			if (a == null)
			{
				a = new Axis2D(axis);
				a.set(AxisNumber.MINIMUM, 0.0);
				chart.addAxis(a);
			}
			
			Plot2D p = chart.getPlot(plot);
			if (p == null)
			{
				p = new Plot2D(plot);
				// The vertical axis is bound only when the plot is created, so a later row naming
				// the same plot keeps the first row's axis.
				p.set(PlotString.V_AXIS, axis);
				chart.addPlot(p);
			}
			
			p.set(PlotInteger.ANIMATION_DURATION, 100);
			
			Series s = new Series(name).setPlot(plot);

			for (HistoryEntry<UserInfoHistoryEntry> h : history)
			{
				// Negative values are plotted as 0, matching the axis minimum.
				s.addValue(Math.max(0.0, info.get(h)));
			}
			
			chart.addSeries(s);
		}
		
		chart.render();
	}
}
