package com.galvedor.gyro;

/**
 * Caches images on the client devices at runtime.
 */
public interface IRuntimeImageCache {

    /**
     * Caches the SVG image at the reference.
     *
     * @return the number of client devices the image is sent to
     */
    public int cacheSVG(String reference);
}
