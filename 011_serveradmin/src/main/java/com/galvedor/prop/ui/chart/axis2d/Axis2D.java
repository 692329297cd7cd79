package com.galvedor.prop.ui.chart.axis2d;

import org.json.JSONObject;

/**
 * An axis of a two dimensional chart, known by its name to the plots that use it.
 */
public class Axis2D {
  private final String name;
  private final JSONObject settings = new JSONObject();

  public Axis2D(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Axis2D set(AxisNumber setting, double value) {
    // Setting a key again replaces its value. JSONObject rejects NaN or infinite numbers with a
    // JSONException.
    settings.put(setting.key, value);
    return this;
  }

  /**
   * @return the axis as the client draws it
   */
  public JSONObject toJSON() {
    // The settings are copied, so adding the name leaves them unchanged. A setting keyed "name"
    // would be overwritten by it.
    return new JSONObject(settings.toMap()).put("name", name);
  }
}
