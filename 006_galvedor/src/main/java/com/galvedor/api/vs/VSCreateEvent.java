package com.galvedor.api.vs;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.EventObject;

/**
 * Event of an {@link OnVSCreate} handler: the VirtualSpace or one of its components is created for an application session.
 */
public class VSCreateEvent extends EventObject {

    /**
     * Both fields are transient; after deserialization they are null, and the lookup getters below
     * then throw NullPointerException.
     */
    private final transient IAppSessionGyro appSessionGyro;
    private final transient VirtualSpace virtualSpace;

    public VSCreateEvent(IVSComponent source, IAppSessionGyro appSessionGyro) {
        super(source);
        this.appSessionGyro = appSessionGyro;
        // A null source is rejected by the EventObject constructor before this line runs. The
        // space is read once, so the lookups below always search the space of the created
        // component.
        this.virtualSpace = source.getVirtualSpace();
    }

    /**
     * The created component: the VirtualSpace itself or the component named by the handler.
     */
    @Override
    public IVSComponent getSource() {
        return (IVSComponent) source;
    }

    public IAppSessionGyro getAppSessionGyro() {
        return appSessionGyro;
    }

    /**
     * The virtualized VirtualSpace of the application session.
     */
    public VirtualSpace getVirtualSpace() {
        return virtualSpace;
    }

    /**
     * The name is relative to the VirtualSpace, as in the handler annotations.
     */
    public VSField getField(@VSRef String name) {
        return virtualSpace.getField(name);
    }

    public VSTable getTable(@VSRef String name) {
        return virtualSpace.getTable(name);
    }

    public VSAction getAction(@VSRef String name) {
        return virtualSpace.getAction(name);
    }

    public VSGroup getGroup(@VSRef String name) {
        return virtualSpace.getGroup(name);
    }
}
