package com.galvedor.prop.ui.chart;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.chart.axis2d.Axis2D;
import com.galvedor.prop.ui.chart.plot2d.Plot2D;
import com.galvedor.prop.ui.chart.series.Series;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A chart of series of values drawn by plots along axes. Changes are drawn by the client when {@link #render()} sends
 * the chart.
 */
public class UIChart extends UIComp {
  private static final Atom THEME = Atom.get("theme");
  private static final Atom CHART = Atom.get("chart");

  private ArrayList<Axis2D> axes = new ArrayList<>();
  private ArrayList<Plot2D> plots = new ArrayList<>();
  private ArrayList<Series> series = new ArrayList<>();

  public UIChart() {
    super();
  }

  public UIChart(Atom id) {
    super(id);
  }

  public UIChart(Atom id, GProp<?>[] props) throws PropException {
    super(id, props);
  }

  /**
   * The clone gets its own lists, so adding to one chart leaves the other unchanged, but both
   * share the same axis, plot and series objects.
   */
  @Override
  public UIChart clone() {
    final UIChart clone = (UIChart) super.clone();
    // The lists are copied under this chart's lock so that a concurrent add or remove cannot
    // change them mid-copy.
    synchronized (this) {
      clone.axes = new ArrayList<>(axes);
      clone.plots = new ArrayList<>(plots);
      clone.series = new ArrayList<>(series);
    }
    return clone;
  }

  public synchronized Axis2D getAxis(String name) {
    for (Axis2D axis : axes)
      if (axis.getName().equals(name))
        return axis;
    return null;
  }

  /**
   * Adds an axis, replacing the axis of the same name.
   */
  public synchronized void addAxis(Axis2D axis) {
    // With no axis of that name, remove(null) changes nothing and the axis is simply appended. A
    // replaced axis moves to the end of the list.
    axes.remove(getAxis(axis.getName()));
    axes.add(axis);
  }

  public synchronized Plot2D getPlot(String name) {
    for (Plot2D plot : plots)
      if (plot.getName().equals(name))
        return plot;
    return null;
  }

  /**
   * Adds a plot, replacing the plot of the same name.
   */
  public synchronized void addPlot(Plot2D plot) {
    // As in addAxis: a replaced plot moves to the end, and a new name is appended.
    plots.remove(getPlot(plot.getName()));
    plots.add(plot);
  }

  /**
   * @return the series, in the order they were added
   */
  public synchronized Series[] getSeries() {
    // Returns a copy, so later adds or removes do not change the array already returned.
    return series.toArray(new Series[series.size()]);
  }

  public synchronized void addSeries(Series s) {
    series.add(s);
  }

  public synchronized boolean removeSeries(Series s) {
    return series.remove(s);
  }

  /**
   * @return the theme, or null for the default theme of the client
   */
  public ChartTheme getTheme() {
    // A stored name that matches no theme also gives null, the same as when no theme is set.
    final String name = getString(THEME);
    if (name != null)
      for (ChartTheme theme : ChartTheme.values())
        if (theme.themeName.equals(name))
          return theme;
    return null;
  }

  public boolean setTheme(ChartTheme theme) {
    // A null theme removes the prop rather than storing an empty name, so getTheme returns null
    // again.
    return theme != null ? setString(THEME, theme.themeName) : removeProp2(THEME);
  }

  /**
   * Sends the axes, plots and series to the client, which draws the chart anew.
   *
   * @return true if the chart changed since it was last sent
   */
  public boolean render() {
    final JSONObject chart = new JSONObject();
    // Axes, plots and series are read under the lock so that all three lists are sent in one
    // consistent state.
    synchronized (this) {
      final JSONArray axesJSON = new JSONArray();
      for (Axis2D axis : axes)
        axesJSON.put(axis.toJSON());
      final JSONArray plotsJSON = new JSONArray();
      for (Plot2D plot : plots)
        plotsJSON.put(plot.toJSON());
      final JSONArray seriesJSON = new JSONArray();
      for (Series s : series)
        seriesJSON.put(s.toJSON());
      chart.put("axes", axesJSON).put("plots", plotsJSON).put("series", seriesJSON);
    }
    // The whole chart travels as a single string prop. Even one new value resends every axis, plot
    // and series.
    return setString(CHART, chart.toString());
  }
}
