package com.galvedor.license;

/**
 * The license system of the designer product, loaded by {@link LicenseSystem#getInstanceImplementation(Object, Class)}.
 */
public interface IDesignerLicenseSystem
    {
    }
