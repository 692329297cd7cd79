/*
 * Configuration for a single statement result that is written to one VSField. The target field is
 * cached from resolution callbacks (onResolved and onBroken) and otherwise read from the
 * VSFieldReference child. It reports participant details for its virtual space and suggests Long
 * as the field's value type. It can also supply an IUpdateProcessor built from its class
 * reference. Other field and virtual-space events are ignored.
 */
package com.galvedor.db.prop;

import com.galvedor.Value;
import com.galvedor.db.api.IUpdateProcessor;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IClassInstantiationAtResolve;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSFieldListener;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * "Result" of a "Statement", mapped to a {@code VSField}.
 *
 */
public class ResultProps extends PropCnr implements IClassInstantiationAtResolve, 
        IVSFieldListener, IVSParticipant {

    /**
     * Cache set by onResolved and cleared by onBroken. Clones start without it.
     */
    private VSField resolvedVSField;

    public ResultProps() {
    }

    public ResultProps(Atom kind) {
        super(kind);
    }

    @Override
    public ResultProps clone() {
        // Unlike InputProps, the parent clone here declares CloneNotSupportedException, so it is
        // caught and rethrown as an InternalError.
        try {
            ResultProps copy = (ResultProps) super.clone();
            // A copy must resolve its own field rather than share the original's resolved
            // component.
            copy.resolvedVSField = null;
            return copy;
        }
        catch (CloneNotSupportedException x) {
            throw new InternalError("Shouldn't be", x);
        }
    }

    public DatabaseProps getDatabaseProps() {
        return (DatabaseProps) getParent();
    }

    /**
     * Returns the value of a String property <code>Atom.DESCR</code> 
     * or <code>null</code>.
     */
    public String getDescription() {
        return getString(Atom.DESCR);
    }


    public String getParticipantDescription() {
        return getDescription();
    }

    public String getParticipantType() {
        return "SQL Result";
    }

    /**
     * The relationship argument is ignored.
     */
    public VSParticipant getVSReference(Atom relationship) {
        return getTargetVirtualSpaceParticipant();
    }

    public VirtualSpace getVirtualSpace() {
        VSParticipant vsParticipant = getTargetVirtualSpaceParticipant();
        return vsParticipant != null ? vsParticipant.getVirtualSpace() : null;
    }

    public VSParticipant getTargetVirtualSpaceParticipant() {
        return getProp(Atom.VIRTUALSPACE, VSParticipant.class);
    }
    
    public VSFieldReference getVSFieldReference() {
        // Null when no Atom.VSFIELD reference is configured.
        return (VSFieldReference) getProp(Atom.VSFIELD, VSFieldReference.class);
    }

    /**
     * Returns the resolved {@code VSField} if available or 
     * {@code getVSFieldReference().getVSTarget()}.
     * @return the resolved {@code VSField} if available or 
     * {@code getVSFieldReference().getVSTarget()} which may be {@code null}
     */
    public VSField getVSField() {
        // A resolved field takes precedence over the reference's own target.
        if (resolvedVSField != null) {
            return resolvedVSField;
        }
        VSFieldReference fRef = getVSFieldReference();
        return fRef != null ? fRef.getVSTarget() : null;
    }

    /**
     * Long is offered for every reference, whatever field is being resolved.
     */
    public Value.Type getBestVSFieldValueType(VSRelativeReference<?> vSRtor) {
        return Value.Type.Long;
    }

    @Override
    public void onResolved(VSRelativeReference<?> vSRtor, VSField vsComponent) {
        resolvedVSField = vsComponent;
    }

    @Override
    public void onBroken(VSRelativeReference<?> vSRtor, VSField vsComponent) {
        // Unlike InputVariable, this clears the cache for any broken notification, even one for a
        // different field than the cached one.
        resolvedVSField = null;
    }

    @Override
    public void onStateChanged(VSField vsComponent, IVSComponentState.State state, boolean add) {
        // Nothing to do
    }

    @Override
    public void onParentStateChanged(IVSComponent vsComponent,
            IVSComponentState.State state, boolean added) {
        // Nothing to do
    }

    @Override
    public void onValueChanged(VSField vsComponent, Value value,
            GProp<?> cause, IPostEventProcessing postEventProcessing) {
        // Nothing to do
    }

    
    public ClassReference getClassReference() {
        return getProp(Atom.CLASS, ClassReference.class);
    }
    
    /**
     * Null when no class reference is configured.
     */
    public IUpdateProcessor getResultProcessor() {
        ClassReference classReference = getClassReference();
        return classReference != null ? classReference.
                getRuntimeInstance(IUpdateProcessor.class) : null;
    }

    /**
     * Nothing to prepare, because getVSField reads the cache or the reference on demand.
     */
    @Override
    public void onVirtualSpaceVirtualized(IAppSessionGyro gyro,
            VirtualSpace vs) {
        // Nothing to do.
    }

}
