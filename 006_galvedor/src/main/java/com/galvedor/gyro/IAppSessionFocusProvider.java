package com.galvedor.gyro;

import com.galvedor.prop.vs.IVSComponent;

/**
 * Provides the VirtualSpace focus a new client session of an application starts on.
 */
public interface IAppSessionFocusProvider {

    /**
     * @return the component to focus first, or null for the default start focus
     */
    public IVSComponent getInitialVSFocus(IAppSessionGyro appGyro, IClientSessionGyro clientGyro);
}
