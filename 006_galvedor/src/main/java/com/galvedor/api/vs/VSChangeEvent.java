package com.galvedor.api.vs;

import com.galvedor.Value;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.vs.IVSComponent;

import java.util.EventObject;

/**
 * Event of an {@link OnVSChange} handler: the value of a field or the content of a table changed.
 */
public class VSChangeEvent extends EventObject {

    /**
     * Only the session is transient, so it is null after deserialization; the old and new values
     * are ordinary fields.
     */
    private final transient IAppSessionGyro appSessionGyro;
    private final Value oldValue;
    private final Value newValue;

    public VSChangeEvent(IVSComponent source, IAppSessionGyro appSessionGyro, Value oldValue, Value newValue) {
        super(source);
        this.appSessionGyro = appSessionGyro;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /**
     * The field or table that changed.
     */
    @Override
    public IVSComponent getSource() {
        // The cast holds because the only constructor takes an IVSComponent.
        return (IVSComponent) source;
    }

    public IAppSessionGyro getAppSessionGyro() {
        return appSessionGyro;
    }

    /**
     * The value of the field before the change, null for a table.
     */
    public Value getOldValue() {
        return oldValue;
    }

    /**
     * The value of the field after the change, null for a table.
     */
    public Value getNewValue() {
        return newValue;
    }

    /**
     * The session is left out of the text, so only the source and the two values show.
     */
    @Override
    public String toString() {
        return getClass().getName() + "[source=" + source + ",oldValue=" + oldValue + ",newValue=" + newValue + ']';
    }
}
