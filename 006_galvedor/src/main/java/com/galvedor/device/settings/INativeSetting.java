package com.galvedor.device.settings;

/**
 * A settings page of the operating system of a device.
 */
public interface INativeSetting {

    /**
     * The platform of the setting: 0 none, 2 iOS.
     */
    public int getType();

    /**
     * The name of the setting in the iOS settings plug-in.
     */
    public String getNativeOp_iOS();
}
