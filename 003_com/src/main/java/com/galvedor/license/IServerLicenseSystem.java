package com.galvedor.license;

import com.galvedor.RunMode;
import com.galvedor.prop.PropFactory;
import com.galvedor.server.ServerShell;

import java.io.File;

/**
 * The license system of a server product. The implementation is loaded by {@link LicenseSystem#getInstanceImplementation(Object, Class)}
 * from the encrypted license package.
 */
public interface IServerLicenseSystem
    {
    /**
     * Assigns the callback that is told when the server must shut down.
     */
    void assignCallback(ILicenseCallback callback);

    /**
     * Initializes the license system for the server.
     *
     * @param propFactory The property factory of the server.
     * @param server The server.
     * @param key The key of the product.
     * @param runModeClass The run mode class of the server.
     * @param licenseDirectory The directory of the license files.
     */
    void initialize(PropFactory propFactory, ServerShell server, long key, Class<RunMode> runModeClass, File licenseDirectory) throws Exception;

    /**
     * Opens the license before the server loads its applications.
     */
    void preOpen() throws Exception;

    /**
     * Ends the use of the license system by the server.
     */
    void dispose();
    }
