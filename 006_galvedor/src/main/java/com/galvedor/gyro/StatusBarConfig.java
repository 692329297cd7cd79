package com.galvedor.gyro;

/**
 * Style and color of the status bar of a mobile device app.
 */
public class StatusBarConfig {

    public enum Style {
        Default, LightContent, BlackTranslucent, BlackOpaque
    }

    private Style style = Style.Default;
    /**
     * -1 means the default color; 0x000000 to 0xFFFFFF is an RGB value.
     */
    private int backgroundColor = -1;

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        // Null resets to Default, so getStyle never returns null.
        this.style = style != null ? style : Style.Default;
    }

    /**
     * @return the RGB color, or -1 for the default color
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int rgb) {
        // No alpha is taken: 0xFFFFFF is the largest value, and -1 is the only negative allowed.
        if( rgb < -1 || rgb > 0xFFFFFF ) {
            throw new IllegalArgumentException("RGB color out of range: " + rgb);
        }
        this.backgroundColor = rgb;
    }

    @Override
    public String toString() {
        // Example: 0x00FF80 prints as #00FF80, and -1 prints as default.
        return getClass().getName() + "[style=" + style + ",backgroundColor=" + (backgroundColor < 0 ? "default" : String.format("#%06X", backgroundColor)) + ']';
    }
}
