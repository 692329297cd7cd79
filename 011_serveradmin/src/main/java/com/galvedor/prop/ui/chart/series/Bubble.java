package com.galvedor.prop.ui.chart.series;

import org.json.JSONObject;

/**
 * A value of a bubble chart series: a bubble of a size at a point.
 */
public class Bubble {
  private final double x;
  private final double y;
  private final double size;

  public Bubble(double x, double y, double size) {
    this.x = x;
    this.y = y;
    this.size = size;
  }

  /**
   * @return the bubble as the client draws it
   */
  public JSONObject toJSON() {
    // JSONObject rejects NaN or infinite numbers, so a bad bubble fails here rather than in the
    // constructor.
    return new JSONObject().put("x", x).put("y", y).put("size", size);
  }
}
