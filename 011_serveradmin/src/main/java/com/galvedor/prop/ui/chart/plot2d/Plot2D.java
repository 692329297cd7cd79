package com.galvedor.prop.ui.chart.plot2d;

import org.json.JSONObject;

/**
 * A plot of a two dimensional chart: draws the series that name it, along its axes.
 */
public class Plot2D {
  private final String name;
  private final JSONObject settings = new JSONObject();

  public Plot2D(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Plot2D set(PlotString setting, String value) {
    // Setting a key again replaces its earlier value, whatever type that value had.
    settings.put(setting.key, value);
    return this;
  }

  public Plot2D set(PlotInteger setting, int value) {
    settings.put(setting.key, value);
    return this;
  }

  /**
   * @return the plot as the client draws it
   */
  public JSONObject toJSON() {
    // The settings are copied before the name is added, so repeated calls do not change them. A
    // setting keyed "name" loses to the plot's name.
    return new JSONObject(settings.toMap()).put("name", name);
  }
}
