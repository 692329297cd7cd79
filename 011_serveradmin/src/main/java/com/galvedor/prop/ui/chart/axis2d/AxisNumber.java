package com.galvedor.prop.ui.chart.axis2d;

/**
 * The number settings of an {@link Axis2D}.
 */
public enum AxisNumber {
  /** The lowest value of the axis */
  MINIMUM("min");

  /** The name of the setting on the client */
  public final String key;

  /**
   * The key is sent as is, so it must match the client's setting name.
   */
  AxisNumber(String key) {
    this.key = key;
  }
}
