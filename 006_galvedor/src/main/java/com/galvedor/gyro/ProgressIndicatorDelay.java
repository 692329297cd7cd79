package com.galvedor.gyro;

public enum ProgressIndicatorDelay {

    DISABLED(-1), IMMEDIATE(0), SHORT(400), NORMAL(1500), LONG(3000);

    public final int delay;

    private ProgressIndicatorDelay(int delay) {
        this.delay = delay;
    }

    /**
     * Takes an ordinal, not a delay field. fromValue(400) gives NORMAL, as do -1 and anything past
     * 4.
     */
    public static ProgressIndicatorDelay fromValue(int d) {
        // the value is the ordinal of the constant
        return d >= 0 && d <= 4 ? values()[d] : NORMAL;
    }
}
