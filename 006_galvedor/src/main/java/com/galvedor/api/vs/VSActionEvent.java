package com.galvedor.api.vs;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.VSAction;

import java.util.EventObject;

/**
 * Event of an {@link OnVSAction} handler: the action is executed.
 */
public class VSActionEvent extends EventObject {

    /**
     * These references are transient, so a serialized and restored event returns null from their
     * getters; only the source goes through EventObject's own handling.
     */
    private final transient IAppSessionGyro appSessionGyro;
    private final transient GProp<?> trigger;
    private final transient IClientSessionGyro triggerClientSessionGyro;

    /**
     * @param trigger the property that triggered the action (e.g. a UI component), or null when run by code
     * @param triggerClientSessionGyro the client session that triggered the action, or null when run by code
     */
    public VSActionEvent(VSAction source, IAppSessionGyro appSessionGyro, GProp<?> trigger, IClientSessionGyro triggerClientSessionGyro) {
        super(source);
        this.appSessionGyro = appSessionGyro;
        this.trigger = trigger;
        this.triggerClientSessionGyro = triggerClientSessionGyro;
    }

    /**
     * The cast cannot fail because the only constructor takes a VSAction as source.
     */
    @Override
    public VSAction getSource() {
        return (VSAction) source;
    }

    public IAppSessionGyro getAppSessionGyro() {
        return appSessionGyro;
    }

    public GProp<?> getTrigger() {
        return trigger;
    }

    public IClientSessionGyro getTriggerClientSessionGyro() {
        return triggerClientSessionGyro;
    }
}
