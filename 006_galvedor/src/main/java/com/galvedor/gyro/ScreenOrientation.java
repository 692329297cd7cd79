package com.galvedor.gyro;

/**
 * Screen orientations of a client device, named as the client names them ("portrait-primary" is portrait_primary).
 */
public enum ScreenOrientation {
    /**
     * Hyphens become underscores because a Java name cannot hold them; map them back when
     * comparing with the client's text.
     */
    portrait, landscape, portrait_primary, portrait_secondary, landscape_primary, landscape_secondary
}
