package com.galvedor.prop.ui.chart;

/**
 * The themes (colors, fonts, markers) a {@link UIChart} is drawn with.
 */
public enum ChartTheme {
  CLARO("Claro"),
  JULIE("Julie"),
  TUFTE("Tufte"),
  DOLLAR("Dollar"),
  MIAMI_NICE("MiamiNice");

  /** The name of the theme on the client */
  public final String themeName;

  /**
   * The name must match the client's theme name exactly, since getTheme finds a theme by comparing
   * this string.
   */
  ChartTheme(String themeName) {
    this.themeName = themeName;
  }
}
