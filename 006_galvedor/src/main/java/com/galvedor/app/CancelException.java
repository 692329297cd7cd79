package com.galvedor.app;

/**
 * An application build was cancelled.
 */
public class CancelException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * It is not an IOException, so catch blocks for IOException, as in verifyModules, let a cancel
     * through.
     */
    public CancelException() {
        super("Build cancelled");
    }
}
