package com.galvedor.prop.ui.chart.plot2d;

/**
 * The integer settings of a {@link Plot2D}.
 */
public enum PlotInteger {
  /** The duration of the animation of changes, in milliseconds */
  ANIMATION_DURATION("animationDuration");

  /** The name of the setting on the client */
  public final String key;

  /**
   * The key is sent as is, so it must match the client's setting name.
   */
  PlotInteger(String key) {
    this.key = key;
  }
}
