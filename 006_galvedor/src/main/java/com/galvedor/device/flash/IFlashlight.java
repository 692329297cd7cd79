package com.galvedor.device.flash;

/**
 * The flashlight of a client device.
 */
public interface IFlashlight {
}
