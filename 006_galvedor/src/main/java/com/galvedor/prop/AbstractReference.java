package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.GEvent;
import com.galvedor.event.ProjectNameEvent;
import com.galvedor.event.ResolveReferencesEvent;

import java.util.Set;

/**
 * Abstract Reference Property class.
 * 
 */
public abstract class AbstractReference<TARGET extends IPropCnr> extends GProp<ReferenceString> implements IPropReference, IReferencingGProp {

	// -------------------------------------------------------------------------------------------
	// constants

	private static final Class<?>[] VALUE_CLASSES = new Class<?>[] { ReferenceString.class, String.class, StringBuilder.class,
			StringBuffer.class };

	/** Property Error Id. */
	public static final String ERROR_ID = "ref";

	/** Quick fix for delete property. */
	public static final String QUICK_FIX_DELETE_PROP = "DeleteProperty";

	// -------------------------------------------------------------------------------------------
	// variables

	/** Target Reference object. */
	protected PropReference reference;

	/** true if target has been validated. */
	protected boolean hasBeenValidated;

	// -------------------------------------------------------------------------------------------
	// constructors

	/**
	 * Constructor for clone.
	 */
	protected AbstractReference() {
	}

	/**
	 * Constructor for new instance.
	 * 
	 * @param atom
	 *            Predefined atom representing property name.
	 */
	protected AbstractReference(Atom atom) {
		super(atom);
	}

	/**
	 * Constructor for new instance.
	 * 
	 * @param atom
	 *            Predefined atom representing property name.
	 * @param value
	 *            Reference reference name, Prop Path.
	 */
	protected AbstractReference(Atom atom, String value) {
		super(atom);
		// Any PropException from setting the initial value becomes an InternalError, so this
		// constructor declares no checked exception.
		try {
			setPropValue(value);
		} catch (PropException pe) {
			throw new InternalError("Shouldn't be", pe);
		}
	}

	// -------------------------------------------------------------------------------------------
	// overridable methods

	/**
	 * @return true if the reference is resolved in the post-resolving pass. By default it returns false.
	 */
	protected boolean doPostResolve() {
		return false;
	}

	/**
	 * Should provide a fixed target, irrespective of reference value. NOTE: may be null when not implemented.
	 * 
	 * @return The fixed target, if any.
	 */
	protected TARGET getFixedTarget() {
		return null;
	}

	/**
	 * Clear result of getFixedTarget() if previously set.
	 */
	protected void clearFixedTarget() {
	}

	// -------------------------------------------------------------------------------------------

	/**
	 * @return absolute referenced property reference name of Cached prop references, else null.
	 */
	public final String getAbsoluteReference() {
		PropReference ref = reference;
		if (ref != null) {
			GProp<?> prop = ref.getProperty();
			if (prop != null) {
				return prop.isDisposed() ? "" : prop.getReferencePropName();
			}
		}
		return null;
	}

	/**
	 * @param prPath
	 *            PropPath
	 * @return true if property value was changed.
	 * @throws PropTypeException
	 *             if newValue is invalid due to its type.
	 * @throws PropValidateException
	 *             if newValue would fail to validate.
	 */
	public final boolean setPropValue(String prPath) throws PropTypeException, PropValidateException {
		// The two declared exception types pass through unchanged. Any other PropException becomes
		// an InternalError, so callers only handle what the signature declares.
		try {
			return super.setPropValue(new ReferenceString(prPath));
		} catch (PropTypeException pte) {
			throw pte;
		} catch (PropValidateException pve) {
			throw pve;
		} catch (PropException pe) {
			throw new InternalError("Shouldn't be", pe);
		}
	}

	/**
	 * Checks if newValue class is valid for this property.
	 * 
	 * @param newValue
	 *            Object to be set as Property value.
	 * @throws PropTypeException
	 * @see #getValueClasses()
	 */
	@Override
	public final void validatePropType(Object newValue) throws PropTypeException {
		// Only ReferenceString passes, even though getValueClasses() also lists String,
		// StringBuilder and StringBuffer. Those forms have to go through toNativeValue0 first,
		// which wraps them in a ReferenceString.
		if (!(newValue instanceof ReferenceString)) {
			throw new PropTypeException(this, "newValue not a ReferenceString");
		}
	}

	/**
	 * Checks if newValue is a valid value for this property.
	 * 
	 * @param newValue
	 *            Prop value to be set.
	 * @throws PropException
	 *             as an invalid value for this property.
	 * @see #validatePropType(Object)
	 */
	@Override
	public final void validatePropValue(Object newValue) throws PropException {
	}

	/**
	 * @param oldValue
	 *            Prop value, old value.
	 * @param newValue
	 *            New prop value, to be assigned.
	 * @param propMgr
	 *            Involved PropMgr.
	 * @return Number of bytes of additional Property space required. Buffer will be extended with this space, immediately following the value of this
	 *         property. If > 0, method <code>modifyContent()</code> will be called after modifying this Property value, allowing the modification of the
	 *         newly allocated space. If < 0, buffer will be truncated immediate following this property value. <code>modifyContent()</code> will not be
	 *         called.
	 * @see #appendPropValue(PropMgr, SendTransaction, Object)
	 */
	@Override
	protected final int modifyPropValue(Object oldValue, Object newValue, PropMgr propMgr) {
		// Always negative: per the contract above, the buffer is truncated right after this value
		// and modifyContent() is never called.
		return -1;
	}

	/**
	 * Returns an array of Java Classes, representing property value Java wrapper values. It is a string-property type, which implements multiple standard
	 * Java Class-representations and their primitives, for example when scanning using reflection.
	 * 
	 * @return Value Classes valid for property
	 */
	@Override
	public final Class<?>[] getValueClasses() {
		return VALUE_CLASSES;
	}

	/**
	 * Appends this atom property to a Transaction object.
	 * 
	 * @param propMgr
	 *            Atom Mgr
	 * @param transaction
	 *            Target to which the value is appended
	 * @param newValue
	 *            Value to append.
	 * @see #initializeValue(PropMgr, ReadTransaction)
	 */
	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction transaction, Object newValue) {
		ReferenceString obj = (ReferenceString) newValue;
		// A null value is written as an empty string, so initializeValue() reads it back as
		// ReferenceString("") rather than null.
		transaction.appendString(obj != null ? obj.toString() : ""); // Prop Path
	}

	/**
	 * Initialize property value from a Transaction.
	 * 
	 * @param propMgr
	 *            IDE Mgr
	 * @param transaction
	 *            Read Transaction object
	 * @return true if this object's value was changed.
	 * @exception PropException
	 *                if new prop value could not be set.
	 */
	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction transaction) throws PropException {
		return setPropValue(new ReferenceString(transaction.readString()), propMgr);
	}

	/**
	 * Gets reference name.
	 * 
	 * @return Reference name.
	 */
	public final String getReference() {
		ReferenceString rps = getReferenceString();
		return rps != null ? rps.toString() : null;
	}

	/**
	 * Gets property values of specific type.
	 * 
	 * @param value
	 *            Value in Property's implemented type.
	 * @param index
	 *            Implemented value index: 1 String, 2 StringBuilder, 3 StringBuffer.
	 * @return Requested value.
	 * @throws Exception
	 *             if value could not be returned or converted.
	 */
	@Override
	protected final Object getPropValue0(Object value, int index) throws Exception {
		ReferenceString ps = (ReferenceString) value;
		// Indexes 1 to 3 match the positions in VALUE_CLASSES (String, StringBuilder,
		// StringBuffer), and index 0 is ReferenceString itself. Keep this switch, toNativeValue0
		// and that array in the same order.
		switch (index) {
		case 1:
			return ps.toString();

		case 2:
			return new StringBuilder(ps.toString());

		case 3:
			return new StringBuffer(ps.toString());

		default:
			throw new IllegalArgumentException("invalid index: " + index);
		}
	}

	/**
	 * Converts a property values of specific for an implemented type value.
	 * 
	 * @param nativeValue
	 *            Value to be converted to Property's implemented type.
	 * @param index
	 *            Implemented value index: 1 String, 2 StringBuilder, 3 StringBuffer.
	 * @return Requested value.
	 * @throws Exception
	 *             if value could not be done.
	 */
	@Override
	protected final Object toNativeValue0(Object nativeValue, int index) throws Exception {
		switch (index) {
		case 1:
		case 2:
		case 3:
			return new ReferenceString(nativeValue.toString());
		default:
			throw new IllegalArgumentException("invalid index: " + index);
		}
	}

	// -------------------------------------------------------------------------------------------

	/**
	 * Dispose Reference object and any resources immediately.
	 */
	protected final void disposeReference() {
		PropReference ref;
		// The field is swapped to null under the lock, so only one caller gets the old reference
		// and disposes it. Dispose and the callbacks run outside the lock.
		synchronized (this) {
			if ((ref = reference) == null) {
				return;
			}
			reference = null;
			hasBeenValidated = false;
		}
		ref.dispose();

		// Runs only when a reference existed; a second call returns early and neither hook fires
		// again.
		onReferenceDisposed();
		clearError();
	}

	protected void onReferenceDisposed() {
	}

	/**
	 * Dispose Property Object and its resources immediately.
	 */
	@Override
	protected final void onPropDispose() {
		// The reference goes first; its clearError() does nothing once isDisposed() returns true.
		disposeReference();
		super.onPropDispose();
		clearFixedTarget();
	}

	/**
	 * Clones this object.
	 * 
	 * @return AbstractReference clone.
	 * @see java.lang.Object#clone()
	 */
	@Override
	@SuppressWarnings("unchecked")
	public AbstractReference<TARGET> clone() {
		AbstractReference<TARGET> clone;
		try {
			// Object.clone() copies fields shallowly. Without the resets below, the clone would
			// share this object's PropReference, which was created with the original as callback
			// target, and disposing one would dispose the other's reference.
			clone = (AbstractReference<TARGET>) super.clone();
		} catch (CloneNotSupportedException cnse) {
			throw new InternalError("Shouldn't be", cnse);
		}
		clone.clearFixedTarget();
		clone.reference = null;
		clone.hasBeenValidated = false;
		return clone;
	}

	/**
	 * Checks for equality of 2 Native Values, <code>this</code> and <code>prop</code>. When all of the level bits 0x16 are set, only the reference
	 * strings are compared.
	 * 
	 * @param prop
	 *            Property whose value to check whether it is equal to this value.
	 * @param thisNativeValue
	 *            This property's current value in native type suitable for prop.
	 * @param otherNativeValue
	 *            Other property's value.
	 * @param levels
	 *            Compare levels.
	 * @return When only comparing reference strings: <code>null</code> if equal, else <code>this</code>. Otherwise the result of the base class.
	 */
	@Override
	protected final Object equalValues(GProp<?> prop, ReferenceString thisNativeValue, ReferenceString otherNativeValue, int levels) {
		// 0x16 is 22, so the short path needs bits 0x02, 0x04 and 0x10 all set. Example: levels
		// 0x17 masks to 22 and compares only the reference strings, while levels 0x06 masks to 6
		// and uses the base comparison. Two null values count as equal (null result).
		return (levels & 0x16) != 22 ? super.equalValues(prop, thisNativeValue, otherNativeValue, levels)
				: !(thisNativeValue != null ? thisNativeValue.equalsOnlyReferenceString(otherNativeValue) : otherNativeValue == null) ? this : null;
	}

	/**
	 * Checks Property errors for duplicate errors. <p/>
	 * This method may be overridden to support more specific comparisons.
	 * 
	 * @param thisError
	 *            1st property error or null
	 * @param otherError
	 *            2nd property error or null
	 * @param levels
	 *            Compare levels. Usually, 0 or level flags.
	 */
	@Override
	protected final boolean equalsErrors(PropError thisError, PropError otherError, int levels) {
		// If either of the two low bits is set (levels 1, 2 or 3 for example), any two errors
		// count as equal and the base class is not consulted.
		return (levels & 3) != 0 || super.equalsErrors(thisError, otherError, levels);
	}

	/**
	 * Its reference property class, based on getReferenceType().
	 * 
	 * @return GProp class. Always SubType of GProp.
	 */
	public abstract Class<?> getPropertyClass();

	// --------------------------------------------------------------------------------------------
	// PropEvent handling & PropReference listener interface

	/**
	 * Processes enqueued Property Events for this object and its sub-objects. This should be overridden to handle other types of events, as it allows
	 * users to stop event processing just by not calling the super implementation.
	 * 
	 * @param propEvent
	 *            Event to process.
	 */
	@Override
	public void onEventSelf(GEvent propEvent) {
		switch (propEvent.getEventID()) {
		// Resolve reference for this file, but only if there is no overriding FileURIPropCnr object.
		case 9:
		case 10:
		case 11:
			if (getFixedTarget() == null) {
				checkCreateReference(propEvent);
			}
			break;
		// Project name change
		case 15:
			onProjectNameChanged((ProjectNameEvent) propEvent);
			break;
		case 1:
			// The fixed target is dropped before the reference is rebuilt, so the new reference
			// comes from the current value.
			clearFixedTarget();
			updateReference(propEvent);
			break;
		default:
			break;
		}
	}

	/**
	 * Reference listener call-back, from resolving references or from anyone desiring to resolve the reference.
	 * 
	 * @param event
	 *            Resolve Reference Event.
	 */
	@Override
	protected final void onReferenceEvent(ResolveReferencesEvent event) {
		// Acts only in the pass matching doPostResolve(), which by default is the non-post pass. A
		// fixed target suppresses resolving altogether.
		if (getFixedTarget() == null && event.isPostResolving() == doPostResolve()) {
			createUpdateReference(reference, event.doReCheck(), event);
		}
	}

	/**
	 * Checks this property prop part for being an IDEProject, matching event name, and updates it.
	 * 
	 * @param event
	 *            IDEProject Name Change | Move Event.
	 */
	protected final void onProjectNameChanged(ProjectNameEvent event) {
		String oldName = event.getOldName(); // Referenced Project Name | Path
		String propRef = getReference();
		String prefix;

		// Matching on oldName plus ':' keeps old name "A" from matching "AB:x". The substring
		// keeps the colon: oldName "A", reference "A:img/x" and new name "B" give "B:img/x".
		if (propRef != null && propRef.startsWith(oldName + (prefix = ":"))) {
			changeReference(propRef, event.getNewName() + propRef.substring(oldName.length() + prefix.length() - 1), reference);
		}
	}

	/**
	 * Creates or resolves the Reference.
	 * 
	 * @param event
	 *            Resolve Reference Event.
	 */
	protected final void createUpdateReference(PropReference reference, boolean doReCheck, ResolveReferencesEvent event) {
		// With no reference yet, a full update builds one from the current value.
		if (reference == null) {
			updateReference(event);
		} else if (reference.resolve(doReCheck, event) != 0) {
			clearError();
		} else if (getPropError(ERROR_ID) == null) {
			assignNotFoundError(reference);
		}
	}

	/**
	 * Updates Reference. Sets reference path to value of this property.
	 * 
	 * @param event
	 *            Originating refactoring event, which caused this update, if any.
	 * @see #getLookupPropReference(ReferenceString)
	 */
	protected final void updateReference(GEvent event) {
		// Always starts from scratch: the old reference is disposed and its error cleared. A null
		// value or an invalid reference tree therefore leaves no reference and no error.
		disposeReference();

		if (isPropReferenceTreeValid()) {
			PropReference ref = reference;

			if (ref == null) {
				// Built under the lock so the value read and the field set stay together. This
				// object is passed as the callback target, so changes arrive in
				// onReferenceEvent(PropReference, ...).
				synchronized (this) {
					ReferenceString rps = getReferenceString();
					if (rps != null) {
						ref = (reference = new PropReference(this, getLookupPropReference(rps), null, this));
					} else {
						return;
					}
				}
			}
			if (ref.resolve(false, event) != 0) {
				clearError();
			} else if (getPropError(ERROR_ID) == null) {
				assignNotFoundError(ref);
			}
		}
	}

	/**
	 * Gets reference path to use for resolving reference.
	 * 
	 * @param reference
	 *            Prop Path reference.
	 * @return Reference path to use for resolving reference (usually returns the parameter <code>reference</code> value).
	 */
	protected String getLookupPropReference(ReferenceString reference) {
		// Hook mapping the stored value to a lookup path. setLookedUpReference() maps a new name
		// back before it is stored.
		return reference.toString();
	}

	/**
	 * Sets reference path to use for referencing.
	 * 
	 * @param reference
	 *            Prop Path referenced.
	 * @return Reference path to use for resolving reference (usually returns the parameter <code>reference</code> value).
	 */
	protected String setLookedUpReference(String reference) {
		return reference;
	}

	/**
	 * Check and creates a new reference.
	 * 
	 * @see #updateReference(GEvent)
	 */
	protected void checkCreateReference(GEvent event) {
		PropReference ref = reference;
		if (ref == null) {
			updateReference(event);
		} else {
			// An existing reference is only revalidated, not resolved again, and informResolved()
			// is not fired.
			validateTarget(ref, false);
		}
	}

	/**
	 * Overridden to update target after parent change.
	 * 
	 * @param previousParent
	 *            Previous Prop Parent whose onParentChanged method is being called.
	 * @param currentParent
	 *            New Prop Parent, or null.
	 */
	@Override
	protected void onPropParentChanged(PropCnr previousParent, PropCnr currentParent) {
		// No originating event exists here, so null is passed on to resolving.
		checkCreateReference(null);
	}

	/**
	 * Clears Error.
	 * 
	 * @see #assignNotFoundError(PropReference)
	 */
	protected void clearError() {
		// informClearError() fires only when an error was actually removed, so repeated calls stay
		// silent.
		if (!isDisposed() && getPropError(ERROR_ID) != null) {
			removePropError(ERROR_ID);
			informClearError();
		}
	}

	/**
	 * Assigns an Error, because the Reference Name was not found.
	 * 
	 * @param refPath
	 *            Prop Path, base reference for resolving.
	 * @see #assignError(String)
	 * @see #clearError()
	 */
	protected void assignNotFoundError(PropReference refPath) {
		// Reset even when no error is recorded because this object is disposed or its reference
		// tree is not valid.
		hasBeenValidated = false;
		if (!isDisposed() && isPropReferenceTreeValid()) {
			addPropError(new PropErrorItem(ERROR_ID, "Reference '" + refPath.getName() + "' not found", 2, new String[] { QUICK_FIX_DELETE_PROP }));
			informError();
		}
	}

	/**
	 * Assigns an Error.
	 * 
	 * @param message
	 *            Status Message.
	 * @see #assignNotFoundError(PropReference)
	 * @see #clearError()
	 */
	protected void assignError(String message) {
		hasBeenValidated = false;
		if (!isDisposed() && isPropReferenceTreeValid()) {
			addPropError(new PropErrorItem(ERROR_ID, message, 2, new String[] { QUICK_FIX_DELETE_PROP }));
			informError();
		}
	}

	/**
	 * Called back by PropReference when things change.
	 * 
	 * @param refPath
	 *            Prop Path, absolute path to Prop that this manages.
	 * @param changeEvent
	 *            Event identifying what happened with the reference.
	 * @param event
	 *            Originating event.
	 */
	@Override
	public void onReferenceEvent(PropReference refPath, ReferenceChangeEvent changeEvent, GEvent event) {
		if (!isDisposed()) {
			switch (changeEvent) {
			case FOUND:
				// Along with isValid(), this is the only path that fires informResolved().
				validateTarget(refPath, true);
				break;
			case FOUND_WRONG_CLASS:
				assignError("Invalid reference '" + refPath.getName() + "' type, must be " + getReferenceType().getFallback());
				break;
			case MOVED:
			case RENAMED:
				// If it's a rename, do the conversion or even a move.
				changeReference(getReference(), refPath.getName(), refPath);
				break;
			case BROKEN:
				assignNotFoundError(refPath);
				break;
			case DISPOSED:
				assignError("Reference '" + refPath.getName() + "' not found, it has been disposed of");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Change Reference. Updates property to point to new reference.
	 * 
	 * @param oldReference
	 *            Old Prop Path reference.
	 * @param newReference
	 *            New Prop Path reference.
	 * @param refPath
	 *            The reference to validate afterwards, or null.
	 */
	protected void changeReference(String oldReference, String newReference, PropReference refPath) {
		// Failures are logged, not thrown, since the callers are listener callbacks that declare
		// no checked exception. hasBeenValidated stays false unless validateTarget() succeeds.
		try {
			hasBeenValidated = false;
			if (!isDisposed()) {
				setPropValue(setLookedUpReference(newReference));
				// onRefactored() receives the name as passed in, not the value returned by
				// setLookedUpReference().
				onRefactored(oldReference, newReference);
				if (refPath != null) {
					validateTarget(refPath, false);
				}
			}
		} catch (PropException pe) {
			ILog.SEVERE(getClass(), "onReferenceEvent.setPropValue(referenceName)", pe);
		}
	}

	/**
	 * Override to implement when Reference Name changes. NOTE: Reference Name may also be the same, so do not rely on reference.getName() changing.
	 * 
	 * @param oldReference
	 *            Old reference.
	 * @param newReference
	 *            New reference value.
	 */
	protected void onRefactored(String oldReference, String newReference) {
	}

	/**
	 * Validates Reference. If a valid new referenced target is now found, set hasBeenValidated to true and clear error, if any.
	 * 
	 * @param refPath
	 *            Prop Reference.
	 * @see #validateReferenceScope(IPropCnr)
	 */
	@SuppressWarnings("unchecked")
	private void validateTarget(PropReference refPath, boolean inform) {
		// Reset first, so every early return and error path leaves the property unvalidated. Only
		// a non-null, in-scope target sets it true.
		hasBeenValidated = false;
		if (refPath == null || refPath.isDisposed() || isDisposed()) {
			return;
		}
		GProp<?> prop = refPath.getProperty();
		if (prop == null) {
			assignNotFoundError(refPath);
		} else {
			String message = validateReferenceScope((TARGET) prop);
			if (message != null) {
				assignError(message);
			} else {
				hasBeenValidated = true;
				clearError();
				if (inform) {
					informResolved();
				}
			}
		}
	}

	// -------------------------------------------------------------------------------------------

	public boolean isValid() {
		// A live fixed target is valid without consulting the reference. A disposed one is dropped
		// and the reference is rebuilt from the value.
		IPropCnr prop = getFixedTarget();
		if (prop != null) {
			if (!prop.isDisposed()) {
				return true;
			}
			clearFixedTarget();
			updateReference(null);
		}
		PropReference ref = reference;
		if (ref != null && !isDisposed()) {
			if (ref.isResolved()) {
				if (!hasBeenValidated) { // Could have been invalidated
					validateTarget(ref, true);
				}
				return hasBeenValidated;
			} else if (ref.resolve(true, null) == 1) {
				if (!hasBeenValidated) {
					validateTarget(ref, true);
				}
				return hasBeenValidated;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public String wouldValidate(GProp<?> prop) {
		// Checks the stored value against the tree of prop without touching this.reference or the
		// error list, and returns null when valid. Only a disposed fixed target causes side
		// effects: it is cleared and the reference rebuilt.
		IPropCnr target = getFixedTarget();
		if (target != null) {
			if (!target.isDisposed()) {
				return null;
			}
			clearFixedTarget();
			updateReference(null);
		}

		ReferenceString ref = getReferenceString();
		if (ref != null) {
			Object found = prop.getPropFromReference(getLookupPropReference(ref));
			if (found == null) {
				return "Reference not found";
			} else if (((GProp<?>) found).isDisposed()) {
				return "Reference is disposed";
			} else if (!isReferenceValid((GProp<?>) found)) {
				return "Reference is not of a valid class";
			} else {
				return validateReferenceScope((TARGET) found);
			}
		} else {
			return "Reference is undefined";
		}
	}

	/**
	 * Validates the class (Atom) and the scope, where the file is located.
	 * 
	 * @param target
	 *            Prop Cnr target.
	 * @return Error status message, if any, else null.
	 */
	protected String validateReferenceScope(TARGET target) {
		return null;
	}

	/**
	 * @return null or first valid referenced PropCnr.
	 */
	@SuppressWarnings("unchecked")
	public TARGET getTargetReference() {
		IPropCnr prop = getFixedTarget();
		if (prop != null) {
			if (!prop.isDisposed()) {
				return (TARGET) prop;
			}
			clearFixedTarget();
			updateReference(null);
		}
		PropReference ref = reference;
		// isValid() may resolve and validate the reference, and so add or clear the error and fire
		// informResolved().
		if (ref != null && isValid()) {
			GProp<?> property = ref.getProperty();
			if (property != null && !property.isDisposed()) {
				return (TARGET) property;
			}
		}
		return null;
	}

	/**
	 * @param other
	 *            PropParent to inspect for referenced target (GProp).
	 * @return null or first valid referenced PropCnr from other.
	 */
	@SuppressWarnings("unchecked")
	public TARGET getTargetReference(GProp<?> other) {
		// Unlike getTargetReference(), a disposed fixed target is only cleared, not replaced by a
		// rebuilt reference. The lookup below runs against other and records no error.
		IPropCnr prop = getFixedTarget();
		if (prop != null) {
			if (!prop.isDisposed()) {
				return (TARGET) prop;
			}
			clearFixedTarget();
		}

		// Not fixed so continue

		ReferenceString ref = getReferenceString();
		if (ref == null) {
			return null;
		}

		Object found = other.getPropFromReference(getLookupPropReference(ref));
		if (found == null) {
			return null;
		} else if (((GProp<?>) found).isDisposed()) {
			return null;
		} else if (!isReferenceValid((GProp<?>) found)) {
			return null;
		} else if (validateReferenceScope((TARGET) found) == null) {
			return (TARGET) found;
		} else {
			return null;
		}
	}

	/**
	 * @return false, as a single reference.
	 * @see com.galvedor.prop.IReferencingGProp#isReferencingMultipleTargets()
	 */
	@Override
	public final boolean isReferencingMultipleTargets() {
		return false;
	}

	/**
	 * @return This is referencing the GProp returned by {@link #getTargetReference()}.
	 */
	@Override
	public final IGProp<?> getDirectReferencedTarget() {
		return getTargetReference();
	}

	/**
	 * @return null, because referencing a single target at the most.
	 */
	@Override
	public final Set<IGProp<?>> getDirectReferencedTargetSet() {
		// Null rather than an empty set; the single target comes from getDirectReferencedTarget().
		return null;
	}

	/**
	 * Gets the reference string.
	 * 
	 * @return The reference string.
	 */
	protected ReferenceString getReferenceString() {
		return (ReferenceString) getPropValue();
	}

	/**
	 * Override debugging method.
	 */
	@Override
	protected String paramString() {
		return super.paramString() + ",reference=" + PropReference.toString(reference) + ",hasBeenValidated=" + hasBeenValidated;
	}

	/**
	 * Fires event for implementations to implement.
	 */
	protected void informResolved() {
	}

	/**
	 * Fires error event for implementations to implement.
	 */
	protected void informError() {
	}

	/**
	 * Fires clear error event for implementations to implement.
	 */
	protected void informClearError() {
	}

	@Override
	public abstract IRefType getReferenceType();

	@Override
	public abstract boolean isReferenceValid(GProp<?> prop);
}
