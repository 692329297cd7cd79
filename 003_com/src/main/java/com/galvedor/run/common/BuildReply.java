package com.galvedor.run.common;

/**
 * The outcome of a build step: a result code and, unless it is {@link #OK}, a message telling what failed.
 */
public final class BuildReply {
    /**
     * Shared instances; test success with isOK, since a reply built with BuildRC.OK and a message
     * is not this instance.
     */
    public static final BuildReply OK = new BuildReply(BuildRC.OK, null);
    public static final BuildReply CANCEL = new BuildReply(BuildRC.Canceled, "Build canceled");

    private final BuildRC rc;
    private final String message;

    public BuildReply(BuildRC rc, String message) {
        this.rc = rc;
        this.message = message;
    }

    public boolean isOK() {
        return this.rc == BuildRC.OK;
    }

    @Override
    public String toString() {
        // For example "Canceled: Build canceled", or just "OK" when there is no message.
        return this.message == null ? this.rc.name() : this.rc.name() + ": " + this.message;
    }
}
