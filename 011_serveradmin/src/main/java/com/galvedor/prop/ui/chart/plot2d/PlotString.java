package com.galvedor.prop.ui.chart.plot2d;

/**
 * The text settings of a {@link Plot2D}.
 */
public enum PlotString {
  /** The name of the vertical axis of the plot */
  V_AXIS("vAxis");

  /** The name of the setting on the client */
  public final String key;

  /**
   * The key is sent as is, so it must match the client's setting name.
   */
  PlotString(String key) {
    this.key = key;
  }
}
