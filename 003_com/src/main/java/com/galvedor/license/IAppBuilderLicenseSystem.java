package com.galvedor.license;

/**
 * The license system of the application builder, loaded by {@link LicenseSystem#getInstanceImplementation(Object, Class)}.
 */
public interface IAppBuilderLicenseSystem
    {
    }
