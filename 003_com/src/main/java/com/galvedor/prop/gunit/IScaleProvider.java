package com.galvedor.prop.gunit;

/**
 * Provides the measures (in pixels) from which the scale of each GUnit unit is computed.
 */
public interface IScaleProvider {
	/**
	 * All values are in pixels. They are read on every evaluation of a formula to build its unit
	 * scales.
	 */
	double getParentWidth();

	double getParentHeight();

	double getViewportWidth();

	double getViewportHeight();

	double getDevicePixelRatio();

	/** Pixels per point. */
	double getFontPT();

	/** Pixels per em of the current font. */
	double getFontEM();

	/** Pixels per ex of the current font. */
	double getFontEX();

	double getFontAverageWidth();

	double getFontHeight();

	double getRootFontSize();

	double getNotchLeft();

	double getNotchRight();

	double getNotchWidth();

	double getNotchTop();

	double getNotchBottom();

	double getNotchHeight();

	double getNotchX();

	double getNotchY();

	double getComponentMinWidth();

	double getComponentMaxWidth();

	double getComponentMinHeight();

	double getComponentMaxHeight();
}
