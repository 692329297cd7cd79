package com.galvedor.prop.ui.chart.series;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A named series of values drawn by a plot of a chart ("default" unless set).
 */
public class Series {
  private final String name;
  /**
   * A series not given a plot is drawn by the plot named "default".
   */
  private String plot = "default";
  private final JSONArray values = new JSONArray();

  public Series(String name) {
    this.name = name;
  }

  /**
   * @param plot the name of the plot drawing the series
   * @return this
   */
  public Series setPlot(String plot) {
    this.plot = plot;
    return this;
  }

  public Series addValue(double value) {
    // Plain numbers and bubbles can be mixed in one series. JSONArray rejects NaN or infinite
    // values.
    values.put(value);
    return this;
  }

  public Series addValue(Bubble value) {
    // The bubble is turned into JSON when it is added, so only its values at that moment are kept.
    values.put(value.toJSON());
    return this;
  }

  /**
   * @return the series as the client draws it
   */
  public JSONObject toJSON() {
    // The values are copied into a new array, so changing the returned object leaves the series
    // unchanged.
    return new JSONObject().put("name", name).put("plot", plot).put("data", new JSONArray(values.toList()));
  }
}
