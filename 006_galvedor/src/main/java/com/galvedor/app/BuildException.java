package com.galvedor.app;

import java.io.IOException;

/**
 * An application build failed for a reason given in the message (errors in the project, a failed verification).
 */
public class BuildException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * Being an IOException, it passes through the throws IOException clauses of the build steps.
     */
    public BuildException(String message) {
        super(message);
    }
}
