package com.galvedor.prop;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * Reference whose target is fixed when it is virtualized: the virtualized clone points to the target resolved by the
 * original, without resolving the reference again. A subclass may also fix the target itself.
 *
 * @param <TARGET> the type of the referenced container
 */
public abstract class FixedVirtualizedAbstractReference<TARGET extends IPropCnr> extends AbstractReference<TARGET> {
	/** The fixed target, or null to resolve the reference. */
	protected TARGET fixedTarget;

	protected FixedVirtualizedAbstractReference() {
	}

	protected FixedVirtualizedAbstractReference(Atom atom) {
		super(atom);
	}

	protected FixedVirtualizedAbstractReference(Atom atom, String value) {
		super(atom, value);
	}

	@Override
	protected TARGET getFixedTarget() {
		return fixedTarget;
	}

	@Override
	protected void clearFixedTarget() {
		// With no fixed target, the reference resolves normally again.
		fixedTarget = null;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected GProp<?> virtualize(IAppSessionGyro appGyro, IClientSessionGyro clientGyro, VirtualSpace vs) throws CloneNotSupportedException, PropException {
		// The target is resolved on the original before cloning. The clone then points to it
		// without resolving again.
		TARGET target = getTargetReference();
		FixedVirtualizedAbstractReference<TARGET> clone = (FixedVirtualizedAbstractReference<TARGET>) super.virtualize(appGyro, clientGyro, vs);
		clone.fixedTarget = target;
		return clone;
	}
}
