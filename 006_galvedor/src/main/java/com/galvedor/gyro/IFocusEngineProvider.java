package com.galvedor.gyro;

/**
 * Lets different components be handled by different focus engines.
 */
public interface IFocusEngineProvider {

    /**
     * Returns the focus engine that handles the focus of the component, or null.
     */
    public IFocusEngine getFocusEngine(IFocusComp requestor);
}
