package com.galvedor.license;

/**
 * Receives the requests of the license system to the licensed product.
 */
public interface ILicenseCallback
    {
    /**
     * The license no longer permits the product to run: it must shut down.
     *
     * @param reason Why the product must shut down.
     */
    void onLicenseShutdown(String reason);
    }
