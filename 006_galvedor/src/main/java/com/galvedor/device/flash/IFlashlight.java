package com.galvedor.device.flash;

/**
 * The flashlight of a client device.
 */
public interface IFlashlight {

    public boolean isOn();

    /**
     * Switches the flashlight on or off.
     *
     * @return true if the device was told to switch it
     */
    public boolean setOn(boolean on);
}
