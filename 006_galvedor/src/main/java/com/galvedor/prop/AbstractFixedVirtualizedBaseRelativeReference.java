package com.galvedor.prop;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * Reference relative to a base container whose target is fixed when it is virtualized (see
 * {@link FixedVirtualizedAbstractReference}).
 *
 * @param <TARGET> the type of the referenced container
 */
public abstract class AbstractFixedVirtualizedBaseRelativeReference<TARGET extends IPropCnr> extends AbstractBaseRelativeReference<TARGET> {
	/** The fixed target, or null to resolve the reference. */
	protected TARGET fixedTarget;

	protected AbstractFixedVirtualizedBaseRelativeReference() {
	}

	protected AbstractFixedVirtualizedBaseRelativeReference(Atom atom) {
		super(atom);
	}

	protected AbstractFixedVirtualizedBaseRelativeReference(Atom atom, String value) {
		super(atom, value);
	}

	@Override
	protected TARGET getFixedTarget() {
		return fixedTarget;
	}

	@Override
	protected void clearFixedTarget() {
		fixedTarget = null;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected GProp<?> virtualize(IAppSessionGyro appGyro, IClientSessionGyro clientGyro, VirtualSpace vs) throws CloneNotSupportedException, PropException {
		// Resolved on the original before cloning, so the clone keeps the target found in the
		// original's context.
		TARGET target = getTargetReference();
		AbstractFixedVirtualizedBaseRelativeReference<TARGET> clone = (AbstractFixedVirtualizedBaseRelativeReference<TARGET>) super.virtualize(appGyro, clientGyro, vs);
		// Only the clone is fixed; the original keeps resolving its reference.
		clone.fixedTarget = target;
		return clone;
	}

	@Override
	protected String getReferenceString(IPropCnr cnr) {
		// Both the relative path and the error message use the reference prop name.
		return cnr != null ? cnr.getReferencePropName() : null;
	}

	@Override
	protected String getScopeErrorMessage(TARGET target, PropCnr base) {
		return "Target reference (" + getReferenceString(target) + ") is not a child of the base container (" + getReferenceString(base) + ")";
	}
}
