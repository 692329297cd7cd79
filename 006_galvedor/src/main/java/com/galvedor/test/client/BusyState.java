package com.galvedor.test.client;

/**
 * The busy state the server has set for a {@link NonUIClient} session: the message to show and the progress.
 */
public final class BusyState {

    /** The message to show, may be empty */
    public final String message;

    /** The progress, negative if not known */
    public final int progress;

    /** The maximum progress, -1 when there is no progress to show */
    public final int progressMax;

    public BusyState(String message, int progress, int progressMax) {
        this.message = (message != null) ? message : "";
        this.progress = progress;
        this.progressMax = progressMax;
    }

    @Override
    public String toString() {
        String text = "Busy \"" + message + '"';
        // No progress text when progressMax is negative. Example: 3 of 10 gives "progress 3/10",
        // and a negative progress shows as unknown.
        if (progressMax >= 0) {
            text += (progress >= 0) ? (", progress " + progress + '/' + progressMax) : (", progress unknown of " + progressMax);
        }
        return text;
    }
}
