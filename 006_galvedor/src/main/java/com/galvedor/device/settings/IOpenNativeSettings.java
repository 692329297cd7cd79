package com.galvedor.device.settings;

/**
 * Opens a settings page of the operating system of a client device.
 */
public interface IOpenNativeSettings {

    /**
     * For a client without the native settings plug-in: it opens none.
     */
    public static final IOpenNativeSettings DEFAULT_IMPL = setting -> false;

    /**
     * @return true if the device was told to open the setting
     */
    public boolean open(INativeSetting setting);
}
