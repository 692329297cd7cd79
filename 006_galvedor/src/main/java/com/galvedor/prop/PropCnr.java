package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.RunMode;
import com.galvedor.SendTransaction;
import com.galvedor.event.GEvent;
import com.galvedor.event.ParentCnrAddedEvent;
import com.galvedor.event.ParentCnrNameEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.PropNameEvent;
import com.galvedor.event.PropReorderEvent;
import com.galvedor.event.ResolveReferencesEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.gyro.IFocusVetoListener;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSReference;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.text.IKStringInfoProvider;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * <code>PropCnr</code> is a base class for properties which are containers for other properties. Property children must be added to
 * this container using the family of <code>addProp</code>, <code>setProp</code> and <code>removeProp</code> methods. A name lookup
 * table can be enabled using the method enablePropHashMap(). Properties can be reordered through <code>reorderProps</code>.
 * <p/>
 * PropCnr supports synchronizing with a remote party by collecting pending structural changes and writing them, together with the
 * changed child properties, into a transaction.
 *
 */
public class PropCnr extends GProp<GProp<?>[]> implements IPropCnr {

	public static final GProp<?>[] EMPTY = new GProp<?>[0];
	public static final PropCnr[] EMPTY_CNRS = new PropCnr[0];
	public static final Class<?>[] EMPTY_CLASSES = new Class<?>[0];
	private static final Class<?>[] valueClasses = { PropCnr.class, GProp[].class };
	public static final String EXTENDS_FRAMEWORK_ERROR_ID = "extendsFW";

	/**
	 * Pending structural changes. Used and cleared when the container value is written to a transaction.
	 */
	private ArrayList<PendingChange> pendingChanges;
	public HashMap<String, GProp<?>> nameTable;
	private boolean communicating;

	private ExtendsState extendsState;

	// ========== Construction, destruction ==========

	public PropCnr() {
		super();
		// These calls run inside the constructor, so overrides of initPropCnr and
		// addPredefinedProps run before a subclass's field initializers and constructor body.
		// Failures of addPredefinedProps are only logged.
		resetAfterClone();
		addPredefinedPropsSafely();
	}

	public PropCnr(Atom name) {
		super(name);
		resetAfterClone();
		addPredefinedPropsSafely();
	}


	public PropCnr(Atom name, GProp<?>[] props) throws PropException {
		super(name);
		resetAfterClone();
		addPredefinedPropsSafely();
		// setProp gives a predefined child with the same name the new value instead of failing as
		// a duplicate.
		for (GProp<?> p : props)
			setProp(p);
	}

	@Override
	protected void onPropDispose() {
		pendingChanges = null;
		communicating = false;
		// The state is detached first so later calls see no extends state; its references are
		// disposed afterwards.
		ExtendsState s = extendsState;
		extendsState = null;
		if (s != null)
			s.disposeReferences();
		super.onPropDispose();
	}

	// ========== IGProp ==========

	/**
	 * Returns <code>this</code>.
	 */
	@Override
	public final PropCnr getPropCnr() {
		return this;
	}

	@Override
	public boolean usesPropIndex() {
		return false;
	}

	/**
	 * Enables or disables property communication for this container and all child containers recursively. Pending changes are
	 * cleared when the state changes.
	 *
	 * @param enabled True to enable property communication, false otherwise.
	 * @return Returns true if the state was changed, false if it already had that state.
	 * @see IPropCnr#enablePropCommunication(boolean)
	 */
	@Override
	public final boolean enablePropCommunication(boolean enabled) {
		if (communicating == enabled)
			return false;
		communicating = enabled;
		// Pending changes are dropped on every switch, so changes recorded before a switch are
		// never sent.
		pendingChanges = null;
		for (GProp<?> prop : getPropValue())
			if (prop instanceof PropCnr)
				((PropCnr) prop).enablePropCommunication(enabled);
		return true;
	}

	/**
	 * Returns property communication enabled state.
	 * See {@link #enablePropCommunication(boolean)} for more information.
	 *
	 * @return Returns property communication enabled state.
	 *
	 * @see IPropCnr#isPropCommunicating()
	 */
	@Override
	public final boolean isPropCommunicating() {
		return communicating;
	}

	@Override
	public final boolean isPropAddRemoveAllowed(PropMgr mgr) {
		// This class does not use an index, so the result is true unless usesPropIndex is
		// overridden.
		return !usesPropIndex() || mgr.isClient() == isPropClientCreated();
	}

	@Override
	public final synchronized boolean enablePropHashMap() {
		if (nameTable == null) {
			// The table can only be enabled while the container is empty, because existing
			// children would be missing from it. Once enabled it stays enabled, and repeat calls
			// return true.
			if (getPropCount() > 0)
				return false;
			nameTable = new HashMap<>();
		}
		return true;
	}

	@Override
	public final boolean usePropHashMap() {
		return nameTable != null;
	}

	@Override
	public boolean isPropExtended(IGProp<?> prop) {
		// A property whose parent chain does not reach this container counts as extended; one
		// without a parent does not.
		if (prop.getParent() == null)
			return false;
		return !isChild(prop);
	}

	/**
	 * Returns an array of accepted classes for property values. For the PropCnr class, the two classes PropCnr and GProp[] are accepted.
	 * @see GProp#getValueClasses()
	 */
	@Override
	public Class<?>[] getValueClasses() {
		return valueClasses;
	}

	/**
	 * Clones this property container by also cloning all properties in the property array, unless the clone is being virtualized.
	 */

	@SuppressWarnings("unchecked")
	@Override
	public PropCnr clone() throws CloneNotSupportedException {
		GProp<?>[] values;
		PropCnr clone;
		String extendsName;
		// The array is copied under the tree lock and then this lock, so the snapshot matches the
		// state super.clone() copies.
		synchronized (getTreeLock()) {
			synchronized (this) {
				values = getPropValue();
				values = values.clone();
				clone = (PropCnr) super.clone();
				extendsName = extendsState != null ? extendsState.extendsName : null;
			}
		}
		// A clone starts with communication off and no pending changes, so it never sends changes
		// recorded by the original.
		clone.communicating = false;
		clone.pendingChanges = null;
		// A virtualizing clone gets its children from virtualize instead.
		if (!clone.isPropVirtualizing())
			clone.cloneChildProps(values, extendsName);
		return clone;
	}

	@SuppressWarnings("unchecked")
	private void cloneChildProps(GProp<?>[] values, String extendsName) throws CloneNotSupportedException {
		// A fresh map is created, so the clone never writes into a map it may share with the
		// original.
		if (nameTable != null)
			nameTable = new HashMap<>();
		// Each child is cloned into the copied array; the original's array is untouched.
		for (int i = 0, n = values.length; i < n; ++i) {
			GProp<?> prop = (GProp<?>) values[i].clone();
			values[i] = prop;
			if (nameTable != null)
				nameTable.put(prop.getPropName(), prop);
		}
		setPropValueIncognito(values);
		for (GProp<?> prop : values)
			prop.setParent(this);
		// Only the extends name is carried over. The new state starts with an empty override set
		// and no reference.
		setExtendsState(extendsName);
		try {
			getPredefinedProps();
		} catch (Throwable e) {
			severe("getPredefinedProps() failed", e);
		}
	}

	// ========== Virtualization handling ==========

	@Override
	boolean tryMarkVirtualized() {
		if (!super.tryMarkVirtualized())
			return false;
		for (GProp<?> prop : getPropValue())
			prop.tryMarkVirtualized();
		return true;
	}

	/**
	 * Called when a virtual container has been created. The default implementation forwards the call to all child containers
	 * recursively.
	 */
	protected void onVirtualContainerCreated() {
		for (GProp<?> prop : getPropValue())
			if (prop instanceof PropCnr)
				((PropCnr) prop).onVirtualContainerCreated();
	}

	@Override
	protected void onReferenceEvent(ResolveReferencesEvent event) {
		for (GProp<?> prop : getPropValue()) {
			try {
				prop.onReferenceEvent(event);
			} catch (Throwable e) {
				ILog.SEVERE(getClass(), "Failed onReferenceEvent", e);
			}
		}
	}

	/**
	 * Creates a virtualized clone of this container and virtualizes all child properties into it.
	 *
	 * @param appGyro Handle to the Application.
	 * @param cliGyro Handle to the Client Session.
	 * @param vSpace The virtual space property, or null if there is no virtual space ancestor.
	 * @return The virtual clone of <code>this</code>.
	 * @throws PropException Thrown when a child property fails to virtualize
	 * @throws CloneNotSupportedException Thrown when a property in the tree does not support cloning
	 * @see GProp#virtualize(IAppSessionGyro, IClientSessionGyro, VirtualSpace)
	 */

	@SuppressWarnings("unchecked")
	@Override
	protected PropCnr virtualize(IAppSessionGyro appGyro, IClientSessionGyro cliGyro, VirtualSpace vSpace)
			throws CloneNotSupportedException, PropException {
		GProp<?>[] values;
		PropCnr clone;
		String extendsName;
		synchronized (getTreeLock()) {
			synchronized (this) {
				values = getPropValue();
				values = values.clone();
				clone = (PropCnr) super.virtualize(appGyro, cliGyro, vSpace);
				extendsName = extendsState != null ? extendsState.extendsName : null;
			}
		}
		// If the clone is itself a VirtualSpace, its children get it as their space instead of the
		// outer one.
		if (clone instanceof VirtualSpace)
			vSpace = (VirtualSpace) clone;
		clone.virtualizeChildProps(appGyro, cliGyro, vSpace, this, values, extendsName);
		return clone;
	}

	/**
	 * Virtualizes all the child properties inside of values and attaches them to <code>this</code> clone.
	 * @param appGyro
	 * @param cliGyro
	 * @param vSpace
	 * @param cliParent The property being virtualized.
	 * @param values
	 * @throws PropException
	 * @throws CloneNotSupportedException
	 */
	private void virtualizeChildProps(IAppSessionGyro appGyro, IClientSessionGyro cliGyro, VirtualSpace vSpace, PropCnr cliParent,
			GProp<?>[] values, String extendsName)
			throws PropException, CloneNotSupportedException {
		// The virtual clone starts with communication off and no pending changes.
		communicating = false;
		pendingChanges = null;
		if (nameTable != null)
			nameTable = new HashMap<>();
		// Children are virtualized from last to first; each keeps its array position.
		for (int i = values.length; --i >= 0;) {
			GProp<?> prop = values[i].virtualize(appGyro, cliGyro, vSpace);
			values[i] = prop;
			if (nameTable != null)
				nameTable.put(prop.getPropName(), prop);
		}
		setPropValueIncognito(values);
		for (GProp<?> prop : values)
			prop.setParent(this);
		setExtendsState(extendsName);
		try {
			getPredefinedProps();
		} catch (Throwable e) {
			severe("getPredefinedProps() failed", e);
		}
	}

	/**
	 * Completes the virtualize step on the property tree: calls onVirtualizationCompleted on the tree, clears the virtualizing state,
	 * resolves the references from the root parent, logs any property errors and finally calls onVirtualizationCompleted again with
	 * <code>true</code>.
	 *
	 * @param appGyro The application gyro handle.
	 * @param cliGyro The client session gyro handle.
	 * @param vSpace The virtual space where the property resides.
	 * @param root Not used.
	 */

	public final void completeVirtualize(IAppSessionGyro appGyro, IClientSessionGyro cliGyro, VirtualSpace vSpace, PropCnr root) {
		// Must be called on a virtualized container inside a tree that has a root manager.
		if (!isPropVirtualized())
			throw new IllegalStateException("Not virtualized");
		if (getPropRootPropMgr() == null)
			throw new IllegalStateException("getPropRootPropMgr()==null");
		// The order is: notify with false, clear the virtualizing state, resolve references from
		// the root, log errors, then notify with true.
		onVirtualizationCompleted(appGyro, cliGyro, vSpace, false);
		clearVirtualizing();
		getRootParent().resolveReferences(false);
		if (hasPropTreeError(true)) {
			ArrayList<PropErrorItemOrigin> errorItems = new ArrayList<>();
			getErroredPropItems(errorItems, true);
			if (errorItems.isEmpty())
				ILog.WARNING(getClass(), "Property has been virtualized and contains unlistable errors", this);
			else {
				StringBuilder sb = new StringBuilder().append("Property: ").append(this);
				for (PropErrorItemOrigin errorItem : errorItems)
					sb.append("\n - ").append(errorItem);
				ILog.WARNING(getClass(), "Property has been virtualized and contains " + errorItems.size() +
						" error" + (errorItems.size() > 1 ? "s" : ""), sb);
			}
		}
		onVirtualizationCompleted(appGyro, cliGyro, vSpace, true);
	}

	@Override
	final void clearVirtualizing() {
		super.clearVirtualizing();
		for (GProp<?> prop : getPropValue())
			prop.clearVirtualizing();
	}

	@Override
	protected void onVirtualizationCompleted(IAppSessionGyro appGyro, IClientSessionGyro cliGyro, VirtualSpace vSpace, boolean completed) {
		for (GProp<?> prop : getPropValue())
			prop.onVirtualizationCompleted(appGyro, cliGyro, vSpace, completed);
	}

	/**
	 * Prepares the property tree in two passes by calling onPrepare on this container and all properties below it.
	 *
	 * @return The list of errors collected during preparation.
	 */
	public final List<Throwable> prepare(IAppOwner app) throws PropException {
		List<Throwable> errors = new ArrayList<>();
		// Two full passes, false then true, so every onPrepare of the first pass has run before
		// any of the second. Errors from both passes go into one list.
		prepareTree(app, null, false, errors);
		prepareTree(app, null, true, errors);
		return errors;
	}

	/**
	 * Recursively walks the property tree and calls onPrepare on all properties. The closest IModuleOwner container is passed along as
	 * the module owner.
	 *
	 * @param app
	 * @param module
	 * @param pass
	 * @throws PropException
	 */
	private void prepareTree(IAppOwner app, IModuleOwner module, boolean pass, List<Throwable> errors) throws PropException {
		// The nearest module owner, this container included, is passed down to the subtree.
		if (this instanceof IModuleOwner)
			module = (IModuleOwner) this;
		onPrepare(app, module, pass, errors);
		for (GProp<?> prop : getPropValue())
			if (prop instanceof PropCnr)
				((PropCnr) prop).prepareTree(app, module, pass, errors);
			else
				prop.onPrepare(app, module, pass, errors);
	}

	/**
	 * Sends two {@link ResolveReferencesEvent} passes from the root parent (or this container if there is none) through
	 * {@link #onReferenceEvent(ResolveReferencesEvent)}, then synchronizes the markers of all contained
	 * {@link ISynchronizeMarkers} properties. Does nothing if this container is disposed.
	 *
	 * @param clearChanged Passed on in the events.
	 */
	public void resolveReferences(boolean clearChanged) {
		if (!isDisposed()) {
			PropCnr root = getRootParent();
			if (root == null)
				root = this;
			// Both passes start at this container but carry the root. The second pass starts only
			// after the first has reached every child.
			onReferenceEvent(new ResolveReferencesEvent(root, clearChanged, false));
			onReferenceEvent(new ResolveReferencesEvent(root, clearChanged, true));
			clearChangedTree(this);
		}
	}

	/**
	 * Marker sync does not descend into a child that implements ISynchronizeMarkers; other child
	 * containers are searched.
	 */
	private static void clearChangedTree(PropCnr cnr) {
		for (GProp<?> prop : cnr.getPropValue()) {
			if (prop instanceof ISynchronizeMarkers)
				((ISynchronizeMarkers) prop).synchronizeEclipseMarkers();
			else if (prop instanceof PropCnr)
				clearChangedTree((PropCnr) prop);
		}
	}

	/**
	 * Sets the create required state on this container and all child properties, clearing any pending changes.
	 */
	@Override
	protected final boolean setCreateRequiredProp() {
		if (!super.setCreateRequiredProp())
			return false;
		// A container waiting for create sends everything, so its pending changes are dropped;
		// every child is marked as well.
		pendingChanges = null;
		for (GProp<?> prop : getPropValue())
			prop.setCreateRequiredProp();
		return true;
	}

	// ========== Initialization ==========

	@SuppressWarnings("unchecked")
	private void resetAfterClone() {
		setPropValueIncognito((GProp<?>[]) new GProp<?>[0]);
		initPropCnr();
	}

	/**
	 * Called from the constructors after the container value has been set to an empty array.
	 */
	protected void initPropCnr() {
	}

	// ========== Predefined properties methods ==========

	private void addPredefinedPropsSafely() {
		try {
			addPredefinedProps();
		} catch (Throwable e) {
			ILog.SEVERE(getClass(), "addPredefinedProps() failed", e);
		}
	}

	/**
	 * Called from the constructors to add predefined child properties. The default implementation does nothing.
	 *
	 * @throws PropException Thrown when adding a property fails.
	 */
	protected void addPredefinedProps() throws PropException {
	}

	/**
	 * Called after the child properties have been replaced, e.g. after cloning, virtualization or a transfer of child properties. The
	 * default implementation does nothing.
	 */
	protected void getPredefinedProps() {
	}

	/**
	 * Adds the property if no property with the same atom exists. Otherwise the given property is disposed and the existing one is
	 * returned, provided it is of the same class.
	 *
	 * @param prop The property to add.
	 * @return prop or the existing property under that atom.
	 * @throws PropTypeException if the existing property is of another class.
	 * @see #getProp(Atom)
	 */
	@SuppressWarnings("unchecked")
	protected <GP extends IGProp<?>> GP maybeAddProp(GP prop) throws PropException {
		GProp<?> fetched = getProp(prop.getPropAtom());
		if (fetched == null) {
			addProp(prop);
			return prop;
		}
		// prop is disposed even when the class check below then throws.
		prop.dispose();
		if (!fetched.getClass().equals(prop.getClass()))
			throw new PropTypeException(this, "Adding predefined property " + prop.getPropName() +
					" doesn't refer to the same class, found " + fetched.getClass().getCanonicalName() +
					" but " + prop.getClass().getCanonicalName() + " was required");
		return (GP) fetched;
	}

	// ========== Client and server synchronization methods ==========

	/**
	 * Replaces all child properties with clones of the child properties of <code>srcProps</code>. Remove and add events are sent, and
	 * the old child properties are disposed.
	 *
	 * @param srcProps The container whose child properties are cloned.
	 * @throws CloneNotSupportedException Refer to {@link #clone()}
	 */

	public void __transferChildProps(PropCnr srcProps) throws CloneNotSupportedException, IllegalStateException {
		// The source children are cloned before any lock is taken.
		GProp<?>[] newProps = srcProps.getPropValue();
		newProps = newProps.clone();
		for (int i = newProps.length; --i >= 0;)
			newProps[i] = newProps[i].clone();

		GProp<?>[] oldProps = getPropValue().clone();
		// Old children are keyed by atom, so each new child can be paired with the one it
		// replaces.
		HashMap<Atom, GProp<?>> oldPropTAtomMap = new HashMap<>();
		HashMap<Atom, Integer> oldPropTIndexMap = new HashMap<>();

		for (int i = oldProps.length; --i >= 0;) {
			GProp<?> prop = oldProps[i];
			Atom key = prop.getPropAtom();
			oldPropTAtomMap.put(key, prop);
			oldPropTIndexMap.put(key, i);
		}

		synchronized (getTreeLock()) {
			synchronized (this) {
				// The swap bypasses the read-only check and records no pending changes.
				setPropValueIncognito(newProps);

				if (nameTable != null) {
					nameTable.clear();
					for (GProp<?> prop : newProps)
						nameTable.put(prop.getPropName(), prop);
				}

				for (GProp<?> prop : newProps)
					prop.setParent(this);

			}
		}

		// getPredefinedProps runs before the events and again after the old children are disposed.
		getPredefinedProps();

		int y = 0;
		for (final int propLen = newProps.length; y < propLen; ++y) {
			GProp<?> newProp = newProps[y];
			Atom atom = newProp.getPropAtom();

			// The old child with the same atom gets a remove event at its old index, then the new
			// child an add event at its new index.
			GProp<?> oldProp = oldPropTAtomMap.remove(atom);
			if (oldProp != null)
				onEvent(new PropCnrEvent(3, this, oldProp, oldPropTIndexMap.get(atom), null)); // remove

			onEvent(new PropCnrEvent(2, this, newProp, y, null)); // add

			if (newProp instanceof PropCnr) {
				PropCnr propCnr = (PropCnr) newProp;
				newProp.onEvent(new ParentCnrAddedEvent(9, propCnr, false));
			}
		}

		// Old children without a successor are announced as removed after all the new ones.
		for (GProp<?> oldProp : oldPropTAtomMap.values()) {
			onEvent(new PropCnrEvent(3, this, oldProp, oldPropTIndexMap.get(oldProp.getPropAtom()), null));
		}

		// Old children are disposed only after every event has been sent.
		for (GProp<?> prop : oldProps)
			prop.dispose();

		getPredefinedProps();
	}

	/**
	 * Accepts a value of type GProp[] only.
	 */
	@Override
	public void validatePropType(Object value) throws PropTypeException {
		if (!(value instanceof GProp[]))
			throw new PropTypeException(this, "newValue not GProp[]");
	}

	@Override
	public void validatePropValue(Object value) throws PropException {
		GProp<?>[] values = (GProp<?>[]) value;
		int countAddProps = values.length;
		// The same cap as in insertPropInternal: 0x1FFFFFFF is 536,870,911 children.
		if (countAddProps > 0x1FFFFFFF)
			throw new PropException(this, "too many properties");

		for (int i = 0; i < countAddProps; i++) {
			GProp<?> prop = values[i];
			// Null elements are rejected before anything is changed.
			if (prop == null)
				throw new NullPointerException("newValue[" + i + "]=null");

			// A child without a parent is adopted here, during validation. A child that belongs to
			// another container is rejected.
			PropCnr propCnr = prop.getParent();
			if (propCnr == null)
				prop.setParent(this);
			else if (propCnr != this)
				throw new PropException(this, "Property already has a parent: " + prop);

			// Each atom is compared with all later ones, so n children take n*(n-1)/2 comparisons;
			// 4 children take 6.
			Atom lookAtom = prop.getPropAtom();
			for (int j = i + 1; j < countAddProps; j++) {
				Atom atom = values[j].getPropAtom();
				if (lookAtom.equals(atom))
					throw new PropException(this, "Duplicate property name \"" + lookAtom.getAtomName() + "\", array index " + i + " and " + j);
			}

			validateChildPropInValue(prop);
		}

		// Current properties missing in the new array are disposed at the end
		ArrayList<GProp<?>> anySpecialDispose = new ArrayList<>();

		GProp<?>[] current;
		synchronized (this) {
			current = getPropValue();
		}
		// Children are compared by identity. A current child that is not in the new array is
		// disposed at the end.
		for (GProp<?> c : current) {
			boolean found = false;
			for (GProp<?> newProp : values) {
				if (c == newProp) {
					found = true;
					break;
				}
			}
			if (!found)
				anySpecialDispose.add(c);
		}

		synchronized (this) {
			// Pending changes refer to the old children and are dropped, and the name table is
			// rebuilt from the new array.
			pendingChanges = null;
			if (nameTable != null) {
				nameTable.clear();
				for (GProp<?> prop : values)
					nameTable.put(prop.getPropName(), prop);
			}
		}

		setPrivateCreateRequiredProp();

		// Dropped children are disposed after the new table is in place, and are then detached.
		for (GProp<?> p : anySpecialDispose) {
			p.dispose();
			p.setParent(null);
		}
	}

	/**
	 * Override this method to validate child properties of a new container value.
	 *
	 * @param prop Child property in the new value
	 * @throws PropException
	 */
	protected void validateChildPropInValue(GProp<?> prop) throws PropException {
	}

	/**
	 * Removes all properties and adds the properties in <code>props</code>. None of the properties may have a parent.
	 *
	 * @param props The array of new properties to use.
	 * @return Returns true if anything changed and all properties were added, false otherwise.
	 * @throws PropException When a property already has a parent.
	 */
	@Override
	public final boolean setPropValue(GProp<?>[] props) throws PropException {
		// All parents are checked before anything is removed, so a failure here leaves the
		// container unchanged.
		for (GProp<?> property : props) {
			if (property.getParent() != null)
				throw new PropException(property, "Property already has a parent");
		}
		boolean change = false;
		boolean errors = false;

		int index = 0;
		// After removeAllProps, a child that fails to add is logged and skipped. The remaining
		// children are still added, and the result is false.
		change |= removeAllProps();
		for (GProp<?> property : props) {
			try {
				change |= addProp(property);
			} catch (Exception e) {
				ILog.WARNING(getClass(), "setPropertyValue(GProp<?> [] props) -> addProp(props[" + index + "]) failed: props[" +
						index + "] = " + property, props, e);
				errors = true;
			}
			++index;
		}
		getPredefinedProps();
		return errors ? false : change;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean setPropValue(Atom propAtom, Object value) throws PropException {
		GProp<Object> prop = (GProp<Object>) getProp(propAtom);
		if (prop == null)
			throw new PropException(this, "Property " + propAtom + " not found");
		return prop.setPropValue(value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean setPropValue(String propName, Object value) throws PropException {
		GProp<Object> prop = (GProp<Object>) getProp(propName);
		if (prop == null)
			throw new PropException(this, "Property '" + propName + "' not found");
		return prop.setPropValue(value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean setPropValue(int index, Object value) throws PropException {
		return ((GProp<Object>) getProp(index)).setPropValue(value);
	}

	// ========== Property accessor methods ==========

	@Override
	public int getPropCount() {
		GProp<?>[] values = getPropValue();
		// A disposed container reports 0 even though its array is still set.
		return values != null ? (isDisposed() ? 0 : values.length) : 0;
	}

	@Override
	public boolean containsProp(String name) {
		return getProp(name) != null;
	}

	@Override
	public boolean containsProp(Atom name) {
		return getProp(name) != null;
	}

	@Override
	public GProp<?>[] getProps() {
		return (GProp<?>[]) getPropValue();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <GP> GP[] getProps(Class<GP> filter) {
		int count = 0;
		GProp<?>[] values = getPropValue();
		for (GProp<?> p : values)
			if (filter.isInstance(p))
				++count;
		GP[] result = (GP[]) Array.newInstance(filter, count);
		if (count > 0) {
			int index = 0;
			for (GProp<?> p : values)
				if (filter.isInstance(p))
					result[index++] = (GP) p;
		}
		return result;
	}

	/**
	 * Recursively collects all properties of the given type in the list, including those in sub-containers.
	 *
	 * @param filter Class used to filter properties.
	 * @param props The list receiving the properties.
	 * @return Returns the size of the list.
	 */
	@Override
	public final <GP> int getAllProps(Class<GP> filter, List<GP> props) {
		return getAllProps(filter, props, true);
	}

	/**
	 * Recursively collects all properties that are instances of any class in the filter set.
	 *
	 * @param filter The filter set.
	 * @param props The list receiving the properties.
	 * @return Returns the size of the list.
	 */
	@Override
	public final int getAllProps(Class<?>[] filter, List<GProp<?>> props) {
		return getAllProps(filter, props, true);
	}

	/**
	 * Recursively collects all properties of the given type in the list, including those in sub-containers.
	 *
	 * @param filter Class used to filter properties.
	 * @param props The list receiving the properties.
	 * @return Returns the size of the list.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final <GP> int getAllProps(Class<GP> filter, List<GP> props, boolean insist) {
		// insist is not used; nested containers are searched through the two-argument overload. A
		// matching child that is also a container is added and then searched.
		for (GProp<?> p : getPropValue()) {
			if (filter.isInstance(p))
				props.add((GP) p);
			if (p instanceof PropCnr)
				((PropCnr) p).getAllProps(filter, props);
		}
		return props.size();
	}

	/**
	 * Recursively collects all properties that are instances of any class in the filter set.
	 *
	 * @param filter The filter set.
	 * @param props The list receiving the properties.
	 * @return Returns the size of the list.
	 */
	@Override
	public final int getAllProps(Class<?>[] filter, List<GProp<?>> props, boolean insist) {
		for (GProp<?> p : getPropValue()) {
			for (Class<?> cls : filter)
				if (cls.isInstance(p)) {
					props.add(p);
					break;
				}
			if (p instanceof PropCnr)
				((PropCnr) p).getAllProps(filter, props);
		}
		return props.size();
	}

	/**
	 * Recursively collects all properties of the given type, including those in sub-containers.
	 *
	 * @param filter Class used to filter properties.
	 * @return Returns the collected properties.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final <GP> GP[] getAllProps(Class<GP> filter) {
		return getAllProps(filter, true);
	}

	/**
	 * Recursively collects all properties that are instances of any class in the filter set.
	 *
	 * @param filter The filter set.
	 * @return Returns the collected properties.
	 */
	@Override
	public final GProp<?>[] getAllProps(Class<? extends GProp<?>>... filter) {
		return getAllProps(filter, true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final <GP> GP[] getAllProps(Class<GP> filter, boolean insist) {
		ArrayList<GP> props = new ArrayList<>();
		// The argument is evaluated first, so the list is already filled when toArray receives an
		// array of exactly its size.
		return props.toArray((GP[]) Array.newInstance(filter, getAllProps(filter, props, insist)));
	}

	/**
	 * Recursively collects all properties that are instances of any class in the filter set.
	 *
	 * @param filter The filter set.
	 * @return Returns the collected properties.
	 */
	@Override
	public final GProp<?>[] getAllProps(Class<?>[] filter, boolean insist) {
		ArrayList<GProp<?>> props = new ArrayList<>();
		return props.toArray(new GProp<?>[getAllProps(filter, props, insist)]);
	}

	@Override
	public final GProp<?> getProp(Atom[] propAtoms) {
		return propAtoms != null ? getProp(propAtoms, propAtoms.length) : null;
	}

	@Override
	public final GProp<?> getProp(Atom[] propAtoms, int len) {
		if (propAtoms == null)
			return null;
		GProp<?> prop = this;
		// The walk goes down one level per atom, and a non-container on the way ends it with null.
		// Atoms [A, B] with len 2 return child B of child A; len 0 returns this.
		for (int i = 0; i < len; ++i) {
			if (!(prop instanceof PropCnr))
				return null;
			PropCnr propCnr = (PropCnr) prop;
			prop = propCnr.getProp(propAtoms[i]);
		}
		return prop;
	}

	@Override
	public GProp<?> getProp(String name) {
		if (nameTable != null) {
			synchronized (this) {
				return nameTable.get(name);
			}
		}
		// Without a table the name is turned into an atom. When Atom.find returns null, null is
		// returned without a scan.
		Atom propAtom = Atom.find(name);
		if (propAtom != null)
			for (GProp<?> p : getPropValue())
				if (propAtom.equals(p.getPropAtom()))
					return p;
		return null;
	}

	@Override
	public <GP extends IGProp<?>> GP getProp(String propName, Class<GP> type) {
		return getProp(propName, type, true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <GP extends IGProp<?>> GP getProp(String propName, Class<GP> type, boolean warnIfNotFound) {
		GProp<?> result = getProp(propName);
		if (result != null && type != null && !type.isInstance(result)) {
			if (warnIfNotFound)
				warning("getProp(" + propName + ") not instance of " + type.getName() + " but " + result.getClass().getCanonicalName(),
						new Exception("Stack" + "Trace"));
			result = null;
		}
		return (GP) result;
	}

	@Override
	public GProp<?> getProp(Atom propName) {
		if (nameTable != null) {
			synchronized (this) {
				return nameTable.get(propName.getAtomName());
			}
		}
		for (GProp<?> prop : getPropValue())
			if (propName.equals(prop.getPropAtom()))
				return prop;
		return null;
	}

	@Override
	public <GP extends IGProp<?>> GP getProp(Atom propName, Class<GP> type) {
		return getProp(propName, type, true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <GP extends IGProp<?>> GP getProp(Atom propName, Class<GP> type, boolean warnIfNotFound) {
		GProp<?> result = getProp(propName);
		if (result != null && type != null && !type.isInstance(result)) {
			if (warnIfNotFound)
				warning("getProp(" + propName + ") not instance of " + type.getName() + " but " + result.getClass().getCanonicalName(),
						new Exception("Stack" + "Trace"));
			result = null;
		}
		return (GP) result;
	}

	/**
	 * Finds a property with the given name in this container or, if not found, in the child containers (depth first).
	 * If not found null is returned.
	 *
	 * @param propName
	 * @return
	 * @see #getProp(String)
	 */
	@Override
	public GProp<?> getFirstProp(String propName) {
		GProp<?> prop = getProp(propName);

		if (prop == null) {
			for (GProp<?> child : getPropValue()) {
				if (child instanceof PropCnr) {
					prop = ((PropCnr) child).getFirstProp(propName);
					if (prop != null)
						return prop;
				}
			}
		}
		return prop;
	}

	/**
	 * Finds a property with the given atom in this container or, if not found, in the child containers (depth first).
	 * If not found null is returned.
	 *
	 * @param propName
	 * @return
	 * @see #getProp(Atom)
	 */
	@Override
	public GProp<?> getFirstProp(Atom propName) {
		GProp<?> prop = getProp(propName);

		if (prop == null) {
			for (GProp<?> child : getPropValue()) {
				if (child instanceof PropCnr) {
					prop = ((PropCnr) child).getFirstProp(propName);
					if (prop != null)
						return prop;
				}
			}
		}
		return prop;
	}

	@Override
	public GProp<?> getProp(int index) {
		return getPropValue()[index];
	}

	@SuppressWarnings("unchecked")
	@Override
	public <GP extends IGProp<?>> GP getProp(int index, Class<GP> type) {
		return (GP) getProp(index, type, true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <GP extends IGProp<?>> GP getProp(int index, Class<GP> type, boolean warnIfWrongClass) {
		GProp<?> prop = getProp(index);
		if (prop != null && type != null && !type.isInstance(prop)) {
			if (warnIfWrongClass)
				warning("getProp(" + index + ") not instance of " + type.getName() + " but " + prop.getClass().getCanonicalName(),
						new Exception("Stack" + "Trace"));
			prop = null;
		}
		return (GP) prop;
	}

	public int getPropCount(String... names) {
		int count = 0;
		if (nameTable != null) {
			synchronized (this) {
				for (String name : names)
					if (nameTable.containsKey(name))
						++count;
			}
		} else
			for (GProp<?> p : getPropValue()) {
				String n = p.getPropName();
				for (String name : names)
					if (n.equals(name)) {
						// The scan stops as soon as the count reaches the number of names given.
						if (++count == names.length)
							return count;
						break;
					}
			}
		return count;
	}

	@Override
	public Object getPropValue(Atom atom) {
		GProp<?> prop = getProp(atom);
		return prop == null ? null : prop.getPropValue();
	}

	@Override
	public final <VALUE> VALUE getPropValue(Atom atom, Class<VALUE> type) {
		return getPropValue(atom, type, true);
	}

	@Override
	@SuppressWarnings("unchecked")
	public final <VALUE> VALUE getPropValue(Atom atom, Class<VALUE> type, boolean warnIfNotFound) {
		GProp<?> prop = getProp(atom);
		if (prop == null)
			return null;
		Object value = prop.getPropValue();
		if (value != null && type != null && !type.isInstance(value)) {
			if (warnIfNotFound)
				warning("getPropValue(" + prop + ") not instance of " + type.getName() + " but " + value.getClass().getCanonicalName());
			value = null;
		}
		return (VALUE) value;
	}

	@Override
	public final Object getPropValue(String name) {
		GProp<?> prop = getProp(name);
		return prop == null ? null : prop.getPropValue();
	}

	@Override
	public final <VALUE> VALUE getPropValue(String name, Class<VALUE> type) {
		return getPropValue(name, type, true);
	}

	@Override
	@SuppressWarnings("unchecked")
	public final <VALUE> VALUE getPropValue(String name, Class<VALUE> type, boolean warnIfNotFound) {
		GProp<?> prop = getProp(name);
		if (prop == null)
			return null;
		Object value = prop.getPropValue();
		if (value != null && type != null && !type.isInstance(value)) {
			if (warnIfNotFound)
				warning("getPropValue(" + prop + ") not instance of " + type.getName() + " but " + value.getClass().getCanonicalName());
			value = null;
		}
		return (VALUE) value;
	}


	@Override
	public final Object getPropValue(int index) {
		return getProp(index).getPropValue();
	}

	/**
	 * Sets the value of the property with <code>name</code>. A null value removes an existing property. If the property does not
	 * exist, an instance of <code>clazz</code> is created and set.
	 *
	 * @param <VALUE> The property value Object type
	 * @param name Name of the property to set
	 * @param value The value in the Class's native type.
	 * @param clazz Class to instantiate if property does not already exist.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <VALUE> boolean setPropValue(String name, VALUE value, Class<? extends GProp<VALUE>> clazz) {
		try {
			GProp<VALUE> prop = (GProp<VALUE>) getProp(name);
			// A null value removes an existing child and adds nothing when the child is absent.
			if (prop != null)
				return value != null ? prop.setPropValue(value) : removeProp(prop);
			if (value == null)
				return false;

			// clazz needs a no-argument constructor. Any checked failure surfaces as
			// InternalError.
			prop = clazz.getDeclaredConstructor().newInstance();
			prop.renameProp(Atom.get(name));
			prop.setPropValue(value);
			return setProp(prop);
		} catch (PropException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new InternalError("Failed set property '" + name + "' = " + value, e);
		}
	}

	/**
	 * Sets the value of the property with <code>atom</code>. A null value removes an existing property. If the property does not
	 * exist, an instance of <code>clazz</code> is created and set.
	 *
	 * @param <VALUE> The property value Object type
	 * @param atom Atom name of the property to set
	 * @param value The value in the Class's native type.
	 * @param clazz Class to instantiate if property does not already exist.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <VALUE> boolean setPropValue(Atom atom, VALUE value, Class<? extends GProp<VALUE>> clazz) {
		try {
			GProp<VALUE> prop = (GProp<VALUE>) getProp(atom);
			if (prop != null)
				return value != null ? prop.setPropValue(value) : removeProp(prop);
			if (value == null)
				return false;

			prop = clazz.getDeclaredConstructor().newInstance();
			prop.renameProp(atom);
			prop.setPropValue(value);
			return setProp(prop);
		} catch (PropException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new InternalError("Failed set property '" + atom + "' = " + value, e);
		}
	}

	/**
	 * Returns the index of the given child property.
	 *
	 * @return The index, or -1 if not found.
	 */
	@Override
	public final int getPropIndex(IGProp<?> prop) {
		int i = 0;
		for (GProp<?> p : getPropValue()) {
			if (p == prop)
				return i;
			++i;
		}
		return -1;
	}

	@Override
	public final int getPropIndex(Atom name) {
		int i = 0;
		for (GProp<?> p : getPropValue()) {
			if (name == p.getPropAtom())
				return i;
			++i;
		}
		return -1;
	}

	/**
	 * Creates an Atom which is not used as a property name in this container, see {@link #createUniqueAtom(String, String)}.
	 *
	 * @param propName
	 * @return The unique Atom.
	 */
	@Override
	public final Atom createUniqueAtom(String propName) {
		return createUniqueAtom(propName, "");
	}

	/**
	 * Creates an Atom which is not used as a property name in this container. The name itself (or "1" if empty) is tried first, then
	 * the name followed by <code>midfix</code> and a number starting with 2.
	 *
	 * @param name The base name.
	 * @param midfix The string between the name and the sequence number.
	 * @return The unique Atom.
	 */
	public final Atom createUniqueAtom(String name, String midfix) {
		// With name "Item" and midfix "_", the names tried are "Item", then "Item_2", "Item_3".
		// With an empty name and midfix, "1" is tried, then "2", "3".
		String atom = name.isEmpty() ? "1" : name;
		int i = 2;
		Atom dummy = Atom.get(atom);
		while (getProp(dummy) != null)
			dummy = Atom.get(name + midfix + i++);
		return dummy;
	}

	/**
	 * Returns <code>atom</code> if it is not used as a property name in this container. Otherwise <code>prefix</code> plus the atom
	 * name is tried, then <code>numbering</code>, a number starting with 2, <code>midfix</code> and the atom name.
	 *
	 * @param atom The atom to make unique.
	 * @param prefix The prefix to place before the atom name.
	 * @param numbering The string to place before the sequence number.
	 * @param midfix The string between the sequence number and the atom name.
	 * @return The unique Atom.
	 */
	@Override
	public final Atom createUniqueAtom(Atom atom, String prefix, String numbering, String midfix) {
		// For createCopyOfAtom with "Foo" taken, the names tried are "Copy of Foo", then "Copy 2
		// of Foo", "Copy 3 of Foo".
		if (getProp(atom) != null) {
			String name = atom.getAtomName();
			Atom newAtom = Atom.get(prefix + name);
			int i = 2;
			while (getProp(newAtom) != null)
				newAtom = Atom.get(numbering + i++ + midfix + name);
			return newAtom;
		}
		return atom;
	}

	/**
	 * Creates a unique Atom for a copy of a property. It uses "Copy of ", then "Copy &lt;number&gt; of " as prefixes.
	 *
	 * @return The unique Atom.
	 */
	@Override
	public final Atom createCopyOfAtom(Atom atom) {
		return createUniqueAtom(atom, "Copy of ", "Copy ", " of ");
	}

	@Override
	public final boolean setProp(IGProp<?> prop) throws PropException {
		return insertPropInternal(prop, -1, true, false, null, false, null);
	}

	@Override
	public final boolean setProp(IGProp<?> prop, IGProp<?> before) throws PropException {
		return insertPropInternal(prop, -1, true, false, null, false, before);
	}

	@Override
	public final boolean setProp2(IGProp<?> prop) {
		try {
			return setProp(prop);
		} catch (PropException e) {
			throw new InternalError("Cannot set property " + GProp.toString(prop), e);
		}
	}

	@Override
	public final boolean setProp2(IGProp<?> prop, IGProp<?> before) {
		try {
			return setProp(prop, before);
		} catch (PropException e) {
			throw new InternalError("Cannot set property " + GProp.toString(prop), e);
		}
	}

	/**
	 * Adds a property. Fails if a property with the same name already exists.
	 *
	 * @param prop The property to add
	 * @return True if the container changed
	 * @throws PropException
	 */
	@Override
	public final boolean addProp(IGProp<?> prop) throws PropException {
		return insertPropInternal(prop, -1, false, false, null, false, null);
	}

	/**
	 * Adds a property. Fails if a property with the same name already exists.
	 *
	 * @param prop The property to add
	 * @return True if the container changed
	 * @throws PropException
	 */
	@Override
	public final boolean addProp(IGProp<?> prop, IGProp<?> before) throws PropException {
		return insertPropInternal(prop, -1, false, false, null, false, before);
	}

	/**
	 * Adds a property, throwing an InternalError on failure.
	 *
	 * @param prop The property to add
	 * @return True if the container changed
	 */
	@Override
	public final boolean addProp2(IGProp<?> prop) {
		try {
			return addProp(prop);
		} catch (PropException e) {
			throw new InternalError("Failed adding property " + prop, e);
		}
	}

	@Override
	public final boolean addProp2(IGProp<?> prop, IGProp<?> before) {
		try {
			return addProp(prop, before);
		} catch (PropException e) {
			throw new InternalError("Failed adding property " + prop, e);
		}
	}

	@Override
	public final boolean setProp(IGProp<?> prop, int index) throws PropException {
		return insertPropInternal(prop, index, true, false, null, false, null);
	}

	/**
	 * Inserts a property at the given index. The index is only used if the container uses property indexes.
	 *
	 * @return True if the container changed
	 */
	@Override
	public final boolean insertProp(IGProp<?> prop, int idx) throws PropException {
		return insertPropInternal(prop, idx, false, false, null, false, null);
	}

	@Override
	public final boolean insertProp2(IGProp<?> prop, int idx) {
		try {
			return insertPropInternal(prop, idx, false, false, null, false, null);
		} catch (PropException e) {
			throw new InternalError("Cannot insert (index=" + idx + ") property " + prop, e);
		}
	}

	/**
	 * Called before a property is inserted into this container.
	 */
	protected void onInsertProp(GProp<?> prop, int idx, boolean replace, boolean systemRemove, PropMgr mgr, boolean fixingRoot)
			throws PropException {
	}

	/**
	 * Inserts a property, or sets the value of an existing property with the same name.
	 *
	 * @param prop The property to insert
	 * @param idx The target index
	 * @param replace True to set the value of an existing property with the same name
	 * @param calledFromEvent True to suppress the add events
	 * @throws PropException
	 */
	final boolean insertPropInternal(
			IGProp<?> prop, // Property to insert
			int idx, // Index to insert at, negative to append
			boolean replace, // True to allow an existing property of the same name
			boolean systemRemove, // True to skip the read-only check and the pending change
			PropMgr mgr, // The property manager who called this method, or null
			boolean calledFromEvent, // True to suppress the add events
			IGProp<?> before) throws PropException {

		if (prop.isDisposed())
			throw new PropException(this, "Property is disposed");

		assert prop instanceof GProp<?> : "Property not instanceof GProp<?>";

		GProp<?> addObject = (GProp<?>) prop;
		if (addObject.getParent() != null)
			throw new PropException(this, "Property already has a parent");

		// The hook runs before any lock is taken and before the duplicate check. Nothing has
		// changed yet when it throws, so throwing vetoes the insert.
		onInsertProp(addObject, idx, replace, systemRemove, mgr, calledFromEvent);

		// In a run mode that allows extends, a local insert of a non-extended property displaces
		// an extended one with the same atom. That one is removed first so the duplicate check
		// below does not reject the insert.
		if (RunMode.isExtendsAllowedRunMode() && mgr == null && !addObject.isPropExtended() && getExtendsContainer() != null) {
			GProp<?> other = getProp(addObject.getPropAtom());
			if (other != null && other.isPropExtended())
				removeProp(other);
		}

		GProp<?> other;
		// Locks are taken tree lock first, then this container, as elsewhere in this class.
		// Keeping that order avoids two threads each holding one lock while waiting for the other.
		synchronized (getTreeLock()) {
			synchronized (this) {
				// A client-side manager may change a read-only container, and systemRemove skips
				// the check for every caller.
				if (!systemRemove && (mgr == null || !mgr.isClient()))
					throwIfReadOnly();
				int endIdx = 0;
				// nameTable and the array must hold the same children, so either gives the same
				// answer.
				other = nameTable != null ? nameTable.get(addObject.getPropName()) : getProp(addObject.getPropAtom());

				if (other != null) {
					if (!replace && !systemRemove)
						throw new PropException(this, "Duplicate name: " + other.getPropName());

					// An existing property only takes a value from a property of exactly the same
					// class; a subclass is rejected as well.
					if (other.getClass() != addObject.getClass())
						throw new PropException(this, "Class mismatch, is " + addObject.getClass().getCanonicalName() +
								" for insertProp " + other.getClass().getCanonicalName() + ", property: " + other.getFullPropName());
				} else {
					GProp<?>[] values = getPropValue();
					endIdx = values.length;
					// 0x1FFFFFFF is 536,870,911 children. The check is made before the array grows
					// by one.
					if (endIdx >= 0x1FFFFFFF)
						throw new PropException(this, "too many properties");
					// An index equal to the current count is allowed and appends.
					if (idx > endIdx)
						throw new PropException(this, "Index after properties array");

					// A non-indexed container always appends, whatever index is given.
					if (idx < 0 || !usesPropIndex())
						idx = endIdx;
					// The array is replaced, not changed in place, so an array returned earlier by
					// getPropValue keeps the old children. Inserting X at 1 into [a, b, c] copies
					// a, then b and c shifted by one, giving [a, X, b, c].
					GProp<?>[] newValues = new GProp<?>[endIdx + 1];
					System.arraycopy(values, 0, newValues, 0, idx);
					System.arraycopy(values, idx, newValues, idx + 1, endIdx - idx);
					newValues[idx] = addObject;

					setPropValueIncognito(newValues);

					// A new child container takes this container's communication state, down its
					// whole subtree.
					if (addObject instanceof PropCnr)
						((PropCnr) addObject).enablePropCommunication(communicating);
					if (nameTable != null)
						nameTable.put(addObject.getPropName(), addObject);

					// Only local changes are recorded, and only when neither container nor child
					// is private. Changes applied by a manager came from the other side.
					if (communicating && mgr == null && !systemRemove && !isPropPrivate() && !addObject.isPropPrivate()) {
						addObject.setCreateRequiredProp();
						// If this container is itself waiting for create, the child goes out with
						// it, so no pending insert is needed.
						if (!isPropCreateRequired()) {
							PendingChange pc = new PendingChange(0); // insert
							pc.index = idx;
							pc.prop = addObject;
							pc.atom = addObject.getPropAtom();

							if (pendingChanges == null)
								pendingChanges = new ArrayList<>(16);
							pendingChanges.add(pc);
						}
					}
					// The parent is set only after the array and the name table are updated, still
					// under both locks.
					addObject.setParent(this);
				}
			}
		}

		if (other != null) {
			// Merge the children of a container received from the property manager into the existing container
			if (mgr != null && other instanceof PropCnr) {
				PropCnr c1 = (PropCnr) other;
				PropCnr c2 = (PropCnr) addObject;
				GProp<?> c;
				boolean ret = false;

				// Children missing from the incoming container are removed, and the ones present
				// are inserted with replace so their values go into the existing children. The
				// incoming children still name c2 as parent, and insertPropInternal rejects a
				// property that has one, so the parent is cleared first.
				for (GProp<?> u1 : c1.getPropValue())
					if ((c = c2.getProp(u1.getPropAtom())) == null)
						ret |= c1.removePropInternal(u1, -1, null, null, mgr, false, null);
					else {
						c.setParent(null);
						ret |= c1.insertPropInternal(c, -1, true, false, mgr, false, null);
					}

				// Children that exist only in the incoming container are then moved over as new
				// children.
				for (GProp<?> u2 : c2.getPropValue())
					if (c1.getProp(u2.getPropAtom()) == null) {
						u2.setParent(null);
						ret |= c1.insertPropInternal(u2, -1, false, false, mgr, false, null);
					}
				return ret;
			}

			// For a plain replace the existing child keeps its identity and takes the incoming
			// value; addObject itself is not inserted. A null value changes nothing and returns
			// false.
			Object value = addObject.getPropValue();
			if (value == null)
				return false;
			// With systemRemove the child properties held in the value are detached from
			// addObject, so the existing child can take them as its own.
			if (systemRemove)
				if (value instanceof GProp<?>[])
					for (GProp<?> p : (GProp<?>[]) value)
						p.setParent(null);
				else if (value instanceof GProp<?>)
					((GProp<?>) value).setParent(null);
			return other.setPropValue(value, mgr);
		}
		// Only local changes mark the container changed; changes made by a manager came from the
		// remote side.
		if (mgr == null)
			setChanged();
		if (!calledFromEvent) {
			onEvent(new PropCnrEvent(2, this, addObject, idx, before, mgr)); // add
			if (addObject instanceof PropCnr) {
				PropCnr propCnr = (PropCnr) addObject;
				addObject.onEvent(new ParentCnrAddedEvent(9, propCnr, mgr != null));
			}
		}
		// A property added to a virtualized tree is marked virtualized here. A new container also
		// gets references resolved before onVirtualContainerCreated runs.
		if (isPropVirtualized() && addObject.tryMarkVirtualized() && addObject instanceof PropCnr) {
			resolveReferences(false);
			((PropCnr) addObject).onVirtualContainerCreated();
		}
		return true;
	}

	/**
	 * Renames a child property. The order of the properties is kept.
	 *
	 * @param prop The property to rename
	 * @param newAtom The new name
	 * @param optionalDeleteIfUnnamedExtendingExist True if called from the property manager; then an existing extended property with
	 *        the new name is removed instead of failing, and no change is recorded.
	 * @return True
	 */
	final boolean renameProp22(final GProp<?> prop, final Atom newAtom, final boolean optionalDeleteIfUnnamedExtendingExist)
			throws PropException {
		GProp<?> existingPropWithSameName = null;
		int i = -1;
		int j = 0;

		// The child that already has the new name is left out of the count, so i is the index prop
		// will have once that child is removed. For [a, n, b, prop] with n already named newAtom,
		// i is 2.
		synchronized (this) {
			for (GProp<?> child : getPropValue()) {
				if (newAtom.equals(child.getPropAtom())) {
					existingPropWithSameName = child;
					continue;
				}
				if (prop == child)
					i = j;
				++j;
			}
		}

		if (existingPropWithSameName != null) {
			// Only a manager call on an extends container may remove an extended property holding
			// the new name. Every other clash is a duplicate error.
			if (optionalDeleteIfUnnamedExtendingExist && getExtendsContainer() != null && existingPropWithSameName.isPropExtended())
				removeProp(existingPropWithSameName);
			else
				throw new PropException(prop, "Duplicate name: " + prop.getPropName());
		}

		// prop must be a direct child of this container.
		if (i < 0)
			throw new InternalError("Property for rename not found!");

		boolean changed = false;
		Atom oldAtom;
		synchronized (getTreeLock()) {
			synchronized (this) {
				oldAtom = prop.getPropAtom();
				String name = oldAtom.getAtomName();

				if (nameTable != null) {
					String newname = newAtom.getAtomName();
					assert !newname.equals(name) : "Same name";
					// The table must map the old name to this very property; anything else means
					// the table and the array disagree.
					if (nameTable.remove(name) != prop)
						throw new InternalError("nameTable corrupt: rename prop from " + name + " to " + newname);
					nameTable.put(newname, prop);
				}

				prop.setPropAtom(newAtom);

				// No rename is recorded for a manager call, a container waiting for create, or
				// when either property is private.
				if (communicating && !optionalDeleteIfUnnamedExtendingExist && !isPropCreateRequired()
						&& !isPropPrivate() && !prop.isPropPrivate()) {
					changed = true;
					boolean addRename = true;
					// A pending insert or rename of the same property just gets the new atom
					if (pendingChanges == null) {
						pendingChanges = new ArrayList<>(16);
					} else
						for (int k = pendingChanges.size(); --k >= 0;) {
							PendingChange change = pendingChanges.get(k);
							if (change.prop == prop && (change.type == 3 || change.type == 0)) {
								change.atom = newAtom;
								addRename = false;
								break;
							}
						}

					if (addRename) {
						PendingChange pc = new PendingChange(3); // rename
						pc.index = i;
						pc.prop = prop;
						pc.oldAtom = oldAtom;
						pc.atom = newAtom;
						pendingChanges.add(pc);
					}
				}
			}
		}

		// Only a recorded rename marks the container changed.
		if (changed)
			setChanged();
		// Events are sent after both locks are released.
		prop.onEvent(new PropNameEvent(prop, oldAtom, optionalDeleteIfUnnamedExtendingExist));
		if (prop instanceof PropCnr) {
			PropCnr propCnr = (PropCnr) prop;
			prop.onEvent(new ParentCnrNameEvent(propCnr, oldAtom, optionalDeleteIfUnnamedExtendingExist));
		}

		return true;
	}

	///////////////////////////// REMOVE PROPERTY /////////////////////////////

	@Override
	public final boolean removeProp(IGProp<?> prop) throws PropException {
		return removePropInternal(prop, -1, null, null, null, false, null);
	}

	@Override
	public final boolean removeProp(IGProp<?> prop, IGProp<?> before) throws PropException {
		return removePropInternal(prop, -1, null, null, null, false, before);
	}

	@Override
	public final boolean removeProp2(IGProp<?> prop) {
		try {
			return removeProp(prop);
		} catch (PropException e) {
			throw new InternalError("Cannot remove property " + prop, e);
		}
	}

	@Override
	public final boolean removeProp2(IGProp<?> prop, IGProp<?> before) {
		try {
			return removeProp(prop, before);
		} catch (PropException e) {
			throw new InternalError("Cannot remove property " + prop, e);
		}
	}

	@Override
	public final boolean removeProp(String propName) throws PropException {
		return removePropInternal(null, -1, propName, null, null, false, null);
	}

	@Override
	public final boolean removeProp(String propName, IGProp<?> before) throws PropException {
		return removePropInternal(null, -1, propName, null, null, false, before);
	}

	@Override
	public final boolean removeProp2(String propName) {
		try {
			return removeProp(propName);
		} catch (PropException e) {
			throw new InternalError("Cannot remove property " + propName, e);
		}
	}

	@Override
	public final boolean removeProp2(String propName, IGProp<?> before) {
		try {
			return removeProp(propName, before);
		} catch (PropException e) {
			throw new InternalError("Cannot remove property " + propName, e);
		}
	}

	@Override
	public final boolean removeProp(Atom propName) throws PropException {
		return removePropInternal(null, -1, null, propName, null, false, null);
	}

	@Override
	public final boolean removeProp(Atom propName, IGProp<?> before) throws PropException {
		return removePropInternal(null, -1, null, propName, null, false, before);
	}

	@Override
	public final boolean removeProp2(Atom propName) {
		try {
			return removeProp(propName);
		} catch (PropException e) {
			throw new InternalError("Cannot remove property " + propName, e);
		}
	}

	@Override
	public final boolean removeProp2(Atom propAtom, IGProp<?> before) {
		try {
			return removeProp(propAtom, before);
		} catch (PropException e) {
			throw new InternalError("Cannot remove property " + propAtom, e);
		}
	}

	@Override
	public final boolean removeProp(int idx) throws PropException {
		return removePropInternal(null, idx, null, null, null, false, null);
	}

	@Override
	public final boolean removeProp2(int idx) {
		try {
			return removePropInternal(null, idx, null, null, null, false, null);
		} catch (PropException e) {
			throw new InternalError("Cannot remove property index " + idx, e);
		}
	}

	/**
	 * Removes a child property from this property.
	 *
	 * @param prop The property to remove
	 * @param mgr The property manager who called this method
	 * @return True if property was removed
	 * @throws PropException
	 */
	final boolean removePropInternal(
			IGProp<?> prop, // Property to remove, or null
			int idx, // Index of the property when no other key is given
			final String name, // Name of the property to remove, or null
			final Atom atom, // Atom of the property to remove, or null
			PropMgr mgr, // The property manager who called this method
			boolean detach, // If true, the parent is cleared and the property is neither disposed nor announced
			IGProp<?> before) throws PropException {

		assert prop == null || prop instanceof GProp<?> : "Property not instanceof GProp<?>";

		GProp<?> target = (GProp<?>) prop;

		// A client-side manager may remove from a read-only container.
		if (mgr == null || !mgr.isClient())
			throwIfReadOnly();

		GProp<?>[] values;
		GProp<?> removedProp;

		synchronized (getTreeLock()) {
			synchronized (this) {
				values = getPropValue();

				int endIdx = values.length;

				// The key is chosen in the order prop, name, atom. When all three are null, idx is
				// used as given and must be within range.
				if (target != null) {
					for (idx = 0; idx != endIdx; ++idx)
						if (values[idx] == target)
							break;
					if (idx == endIdx) // Not found
						return false;
				} else if (name != null) {
					for (idx = 0; idx != endIdx; ++idx)
						if (values[idx].getPropName().equals(name))
							break;
					if (idx == endIdx)
						return false;
				} else if (atom != null) {
					for (idx = 0; idx != endIdx; ++idx)
						if (values[idx].getPropAtom().equals(atom))
							break;
					if (idx == endIdx) // Not found
						return false;
				}

				removedProp = values[idx];

				if (communicating) {
					if (mgr == null && !isPropPrivate() && !removedProp.isPropPrivate() &&
							!isPropCreateRequired()) {
						if (pendingChanges == null)
							pendingChanges = new ArrayList<>(16);
						// The index is the position before removal, which is the state the
						// receiver has when it applies this change.
						PendingChange pc = new PendingChange(1); // remove
						pc.index = idx;
						pc.prop = removedProp;
						pc.atom = removedProp.getPropAtom();
						pendingChanges.add(pc);
					}
				}

				// Detaching clears the parent so the property can be inserted elsewhere; it is
				// then neither disposed nor announced.
				if (detach)
					removedProp.setParent(null);

				// Removing index 1 from [a, b, c, d] copies a, then c and d, giving [a, c, d].
				GProp<?> newValues[] = new GProp<?>[endIdx - 1];
				System.arraycopy(values, 0, newValues, 0, idx);
				System.arraycopy(values, idx + 1, newValues, idx, endIdx - idx - 1);

				// A mismatch means the name table and the array disagree.
				if (nameTable != null)
					if (nameTable.remove(removedProp.getPropName()) != removedProp)
						throw new InternalError("nameTable corrupt!");

				setPropValueIncognito(newValues);
			}
		}

		if (mgr == null)
			setChanged();
		// onPropRemoved runs before the remove event and before dispose, so it still sees a live
		// property.
		onPropRemoved(removedProp, mgr, detach);

		if (!detach) {
			// The event is sent before dispose so listeners see the property intact.
			onEvent(new PropCnrEvent(3, this, removedProp, idx, mgr)); // remove
			removedProp.dispose();
		}

		return true;
	}

	/**
	 * Called when a property has been removed, before the remove event is sent and the property is disposed.
	 * The default implementation does nothing.
	 *
	 * @param removedProp The removed property.
	 * @param mgr {@link PropMgr} of the property manager calling this method, or null.
	 * @param detach True if the property was only detached.
	 */
	protected void onPropRemoved(GProp<?> removedProp, PropMgr mgr, boolean detach) {
	}

	///////////////////////////// REMOVE ALL PROPERTIES /////////////////////////////

	@Override
	public final boolean removeAllProps() throws PropException {
		return clearProps(null);
	}

	@Override
	public final boolean removeAllProps2() {
		try {
			return clearProps(null);
		} catch (PropException e) {
			InternalError ie = new InternalError("Cannot removeAllProps");
			ie.initCause(e);
			throw ie;
		}
	}

	private boolean clearProps(PropMgr mgr) throws PropException {
		boolean calledFromMgr = mgr != null;
		GProp<?>[] values;

		synchronized (getTreeLock()) {
			synchronized (this) {

				values = getPropValue();
				// An empty container returns false with no read-only check and no pending change.
				if (values.length == 0)
					return false;
				// A manager call skips the read-only check.
				if (!calledFromMgr)
					if (isPropReadOnly())
						throw new PropException(this, "Property " + toString() + " is read-only");

				if (nameTable != null)
					nameTable.clear();

				if (communicating && !calledFromMgr && !isPropPrivate() && !isPropCreateRequired())
				// A clear replaces all earlier pending changes
				{
					if (pendingChanges == null)
						pendingChanges = new ArrayList<>(16);
					else
						pendingChanges.clear();
					pendingChanges.add(new PendingChange(2)); // clear
				}
				setPropValueIncognito(new GProp<?>[0]);
			}
		}

		if (!calledFromMgr)
			setChanged();

		// Remove events count indexes down while the children are walked forward: for [a, b, c]
		// the events are a at 2, b at 1, c at 0.
		int idx = values.length;

		for (GProp<?> obsoleteProperty : values) {
			onEvent(new PropCnrEvent(3, this, obsoleteProperty, --idx, mgr));
			obsoleteProperty.dispose();
		}

		return true;
	}

	// ========== END REMOVE PROPERTY SECTION ==========

	/**
	 * Replaces all child properties with clones of the child properties of <code>src</code>.
	 *
	 * @param src The container whose child properties are cloned.
	 * @throws CloneNotSupportedException
	 * @throws PropException
	 */
	public final void replaceProps(PropCnr src) throws CloneNotSupportedException, PropException {
		GProp<?>[] props = src.getPropValue().clone();
		for (int i = props.length; --i >= 0;)
			props[i] = props[i].clone();
		setPropValue(props);
	}

	@Override
	public final Atom[] getPropIndexes() {
		GProp<?>[] props = getPropValue();
		Atom[] atoms = new Atom[props.length];
		for (int i = atoms.length; --i >= 0;)
			atoms[i] = props[i].getPropAtom();
		return atoms;
	}

	@Override
	public final boolean reorderProps(Atom[] ordering) throws PropException {
		return reorderPropsInternal(ordering, false);
	}

	/**
	 * Reorders the child properties. The ordering must contain the atoms of all child properties.
	 *
	 * @param ordering The new order of the child properties.
	 * @param calledFromMgr True if called from the property manager.
	 * @return Returns true if property order has changed.
	 */
	private boolean reorderPropsInternal(Atom[] ordering, boolean calledFromMgr) throws PropException {
		boolean change = false;
		GProp<?>[] oldValues;
		GProp<?>[] array2;

		synchronized (this) {
			oldValues = getPropValue();
			int n = ordering.length;
			// The ordering must name every child exactly once.
			if (oldValues.length != n)
				throw new PropException(this, "Atoms array size differs from property count: " + "existing property count = " +
						oldValues.length + ", new ordering = " + n);
			// remainingArray marks children already placed, so an atom listed twice fails as not
			// found the second time. array2 keeps the old order for the change test and for the
			// event.
			GProp<?>[] remainingArray = oldValues.clone();
			array2 = remainingArray.clone();
			GProp<?>[] newArray = new GProp<?>[n];
			for (int k = 0; k < n; ++k) {
				Atom check = ordering[k];
				for (int i = 0; i < n; ++i) {
					GProp<?> o = remainingArray[i];
					if (o != null && check.equals(o.getPropAtom())) {
						newArray[k] = o;
						remainingArray[i] = null;
						check = null;
						break;
					}
				}
				if (check != null)
					throw new PropException(this, "Property " + check + " not found");
			}

			// A child left over was not named in the ordering. change becomes true as soon as one
			// position holds a different child than before.
			while (--n >= 0)
				if (remainingArray[n] != null)
					throw new PropException(this, "Property " + remainingArray[n] + " isn't included in reordering operation");
				else
					change |= (array2[n] != newArray[n]);

			if (change) {
				setPropValueIncognito(newArray);
			}
			// A reorder is recorded whenever the container communicates and is indexed, even when
			// the order did not change.
			if (communicating && usesPropIndex() && !isPropPrivate() && !isPropCreateRequired()) {
				PendingChange pc = new PendingChange(4); // reorder
				pc.atoms = ordering.clone();
				if (pendingChanges == null)
					pendingChanges = new ArrayList<>(16);
				pendingChanges.add(pc);
			}
		}
		// A local call marks the container changed even when the order stayed the same.
		if (!calledFromMgr)
			setChanged();
		if (change)
			onEvent(new PropReorderEvent(this, array2, calledFromMgr));
		return change;
	}

	// ========== Synchronization methods ==========

	/**
	 * Returns true if this container is set for create, has pending changes, or has a changed non-private child property.
	 */
	public boolean hasSendData() {
		synchronized (getTreeLock()) {
			GProp<?>[] props;
			synchronized (this) {
				if (isPropCreateRequired() || (pendingChanges != null && !pendingChanges.isEmpty()))
					return true;
				props = getPropValue();
			}
			// Children are checked outside this container's lock but still under the tree lock.
			for (GProp<?> p : props)
				if (!p.isPropPrivate() && p.hasChanged())
					return true;
		}
		return false;
	}

	/**
	 * Writes a flag byte (1 = create, 2 = indexed). On create all properties are written (private ones skipped unless indexed).
	 * Otherwise the pending structural changes are written, followed by the changed child properties with their sizes.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void appendPropValue(PropMgr mgr, SendTransaction trans, Object value) {
		synchronized (getTreeLock()) {
			GProp<?>[] props;
			int realPropCount;
			boolean isPropCreateRequired;
			boolean usesPropIndex;

			synchronized (this) {
				props = (GProp<?>[]) value;
				realPropCount = props.length;
				isPropCreateRequired = isPropCreateRequired();
				usesPropIndex = usesPropIndex();
			}

			int dataType = 0;
			if (isPropCreateRequired)
				dataType |= 1;
			if (usesPropIndex)
				dataType |= 2;
			// initializeValue must read this byte with the same bit layout. Value 1 means a full
			// create and value 2 means the container is indexed, so a create of an indexed
			// container writes 3.
			trans.appendByte(dataType);

			if (isPropCreateRequired) {
				// A create writes every child in full, so recorded structural changes would only
				// repeat it and are dropped.
				pendingChanges = null;
				// The count must equal the number of children the loop below writes, because the
				// reader reads exactly that many. Five children with two private ones give 3 in a
				// non-indexed container. An indexed container writes all 5, private ones included.
				if (!usesPropIndex) {
					for (GProp<?> p : (GProp<?>[]) props)
						if (p.isPropPrivate())
							--realPropCount;
				}
				trans.appendUnsigned(realPropCount);

				// Private properties are skipped if index is not used
				for (GProp<?> p : props) {
					if (usesPropIndex || !p.isPropPrivate()) {
						p.setPrivateCreateRequiredProp();
						p.writeTo(mgr, trans);
					}
				}
			} else {
				ArrayList<GProp<?>> nestedLists = new ArrayList<>(props.length);
				ArrayList<PendingChange> pending;

				// The pending list is taken and cleared in one locked step. A change recorded
				// while this transaction is being written starts a new list and goes out with the
				// next transaction.
				synchronized (this) {
					pending = pendingChanges;
					pendingChanges = null;

					// Changed properties with a pending insert are written by the insert
					CHANGED_PROPERTIES: for (GProp<?> p : props)
						if (!p.isPropPrivate())
							if (p.hasChanged()) {
								// Only pending inserts (type 0) are matched here. A changed child
								// with a pending rename is still sent as a change, under its
								// current atom.
								if (pending != null)
									for (PendingChange change : pending)
										if (change.prop == p && change.type == 0)
											continue CHANGED_PROPERTIES;
								nestedLists.add(p);
							}
				}

				int i, n;

				// The change count is written even when it is zero, because the reader always
				// reads it and then the count of changed children.
				n = pending != null ? pending.size() : 0;
				trans.appendUnsigned(n);
				// Indexed containers address children by position, the others by atom. Reorders
				// (type 4) are recorded only for indexed containers. A clear (type 2) carries
				// nothing beyond its type byte.
				if (n > 0)
					if (usesPropIndex)
						for (PendingChange p : pending) {
							int type = p.type;
							trans.appendByte(type);
							switch (type) {
								case 4: // reorder
									trans.appendUnsigned(p.atoms.length);
									for (Atom atom : p.atoms)
										mgr.writeAtom(trans, atom);
									break;
								case 0: // insert
									// The index is the position at the time the insert was
									// recorded. The reader applies the changes in list order, so
									// each index refers to the state left by the changes before
									// it.
									trans.appendUnsigned(p.index);
									p.prop.writeTo(mgr, trans);
									break;
								case 1: // remove
									trans.appendUnsigned(p.index);
									break;
								case 3: // rename
									trans.appendUnsigned(p.index);
									mgr.writeAtom(trans, p.atom);
									break;
								case 2: // clear
							}
						}
					else
						for (PendingChange p : pending) {
							int type = p.type;
							trans.appendByte(type);
							switch (type) {
								case 4:
								case 2:
									break;
								case 0: // insert
									p.prop.writeTo(mgr, trans);
									break;
								case 1: // remove
									mgr.writeAtom(trans, p.atom);
									break;
								case 3: // rename
									// Both atoms are written because the receiver finds the child
									// by the old atom it still knows.
									mgr.writeAtom(trans, p.oldAtom);
									mgr.writeAtom(trans, p.atom);
									break;
							}
						}
				{
					trans.appendUnsigned(n = nestedLists.size());
					for (i = 0; i < n; ++i) {
						GProp<?> prop = nestedLists.get(i);
						mgr.writeAtom(trans, prop.getPropAtom()); // Prop name
						// The size slot is written as a placeholder and patched once the value is
						// written, so a reader that does not know this child can skip it. The
						// stored size counts only the bytes after the slot. With longRefPoint 100
						// and a total send size of 130 after writeValue, 130 - 100 - 4 = 26 is
						// stored.
						int longRefPoint = trans.appendLong(0); // Prop size
						prop.writeValue(mgr, trans);
						trans.setLong(trans.getTotalSendSize() - longRefPoint - 4, longRefPoint);
					}
				}
			}
			// Cleared after writing, so the next transaction for this container carries only
			// changes.
			clearCreateRequired();
		}
	}

	protected void logPropNotFound(String msg) {
		fine(msg);
	}

	/**
	 * Reads the data written by {@link #appendPropValue(PropMgr, SendTransaction, Object)}: either all properties on create, or the
	 * structural changes followed by the changed child properties.
	 */
	@Override
	protected boolean initializeValue(PropMgr mgr, ReadTransaction trans) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, PropException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
			SecurityException {
		boolean change = false;

		int dataType = trans.readByte();
		boolean thisCreate = (dataType & 1) != 0;
		boolean usesPropIndex = (dataType & 2) != 0;

		boolean isPropCreateRequired = isPropCreateRequired();
		// A container that still waits for its create cannot apply an update, because the two
		// sides disagree about its state.
		if (isPropCreateRequired && !thisCreate)
			throw new InternalError("Property " + this + " is set for update but is just created!");
		// Only remote indexing without local indexing is rejected. A locally indexed container
		// still reads non-indexed data.
		if (usesPropIndex && !usesPropIndex())
			throw new InternalError("PropCnr " + this + " has no-indexing set contrary to remote party");

		int n = trans.readUnsigned();
		if (thisCreate) {
			while (n-- > 0) {
				GProp<?> prop = mgr.readProp(trans);
				// Replace is true so that a child which already exists here, such as one added by
				// addPredefinedProps, takes the incoming value instead of failing as a duplicate.
				change |= insertPropInternal(prop, -1, true, false, mgr, false, null);
				prop.clearCreateRequired();
			}
		} else {
			if (usesPropIndex) {
				while (n-- > 0) {
					int type = trans.readByte();
					switch (type) {
						case 4: { // reorder
							int count = trans.readUnsigned();
							Atom[] atoms = new Atom[count];
							for (int i = 0; i < count; ++i)
								atoms[i] = mgr.readAtom(trans);
							// Passing true keeps the reorder from marking the container changed as
							// a local edit.
							change |= reorderPropsInternal(atoms, true);
						}
							break;

						case 0: { // insert
							final int idx = trans.readUnsigned();
							final GProp<?> prop = mgr.readProp(trans);
							prop.clearCreateRequired();
							change |= insertPropInternal(prop, idx, true, false, mgr, false, null);
						}
							break;
						case 1: { // remove
							int idx = trans.readUnsigned();
							// The index comes from the remote order and must be within range here,
							// otherwise values[idx] fails.
							change |= removePropInternal(null, idx, null, null, mgr, false, null);
						}
							break;
						case 2: // clear
							change |= clearProps(mgr);
							break;
						case 3: { // rename
							int id = trans.readUnsigned();
							Atom atom = mgr.readAtom(trans);
							// Passing true lets an extended child that already holds the new name
							// be removed instead of raising a duplicate error, and no pending
							// rename is recorded.
							change |= renameProp22(getProp(id), atom, true);
						}
							break;
						default:
							throw new InternalError("Invalid structure transaction action: " + type);
					}
				}
			} else {
				// Non-indexed data has no reorder case. Reorders are recorded only for indexed
				// containers, so a type 4 here ends in the default error.
				while (n-- > 0) {
					int type = trans.readByte();
					switch (type) {
						case 0: { // insert
							final GProp<?> prop = mgr.readProp(trans);
							prop.clearCreateRequired();
							change |= insertPropInternal(prop, -1, true, false, mgr, false, null);
						}
							break;
						case 1: { // remove
							Atom atom = mgr.readAtom(trans);
							GProp<?> prop = getProp(atom);
							if (prop == null) {
								// The remove data is already consumed, so a missing child is only
								// logged and the loop goes on.
								logPropNotFound("Property " + atom + " not present (already removed?)");
								break;
							}
							change |= removePropInternal(prop, -1, null, null, mgr, false, null);
						}
							break;
						case 2: // clear
							change |= clearProps(mgr);
							break;
						case 3: { // rename
							Atom oldAtom = mgr.readAtom(trans);
							Atom newAtom = mgr.readAtom(trans);
							GProp<?> prop = getProp(oldAtom);
							if (prop == null) {
								// Both atoms are already consumed, so a missing child is only
								// logged and the loop goes on.
								logPropNotFound("Renamed property " + oldAtom + " not found (removed?)");
								break;
							}
							change |= renameProp22(prop, newAtom, true);
						}
							break;
						default:
							throw new InternalError("Invalid structure transaction action: " + type);
					}
				}
			}
			// Changed child properties
			n = trans.readUnsigned();
			while (n-- > 0) {
				Atom atom = mgr.readAtom(trans);
				int endPos = trans.readLong();
				GProp<?> prop = getProp(atom);
				if (prop == null) {
					logPropNotFound("Modified property " + atom + " not found (removed?)");
					// endPos is the size patched in by appendPropValue. Skipping that many bytes
					// steps over the value of a child that is gone here, so the next entry is read
					// from the right position.
					trans.skipBytes(endPos);
					continue;
				}
				prop.clearCreateRequired();
				change |= prop.initializeValue(mgr, trans);
			}
		}
		return change;
	}

	// ========== XML serializer methods ==========

	@Override
	public void initializeProp(Element elt) throws PropException {
	}

	@Override
	public void onPropTreeInitialized() throws IOException, PropException {
		for (GProp<?> p : getPropValue())
			p.onPropTreeInitialized();
	}

	@Override
	protected void initializeElement(Element elt) {
	}

	/**
	 * Returns false for "extendsOverride" and "propError" elements, otherwise whether editor props should be created for the element.
	 */
	protected boolean shouldCreateProps(Element element) {
		String elementName = element.getNodeName();
		return !elementName.equals("extendsOverride") && !elementName.equals("propError") &&
				EditorPropCnr.shouldCreateEditorProps(elementName);
	}

	/**
	 * Returns true if the child property should be serialized to XML. The default is true.
	 */
	protected boolean shouldSerializeToXML(int type, GProp<?> prop) {
		return true;
	}

	protected GProp<?> convertLoadedProp(GProp<?> p) throws PropException {
		return p;
	}

	@Override
	public String toElementString(Object value) {
		throw new InternalError("Should never be called!");
	}

	// ========== Property comparison - equals test ==========

	@Override
	protected Object equalsTree(PropCnr cnr, int meta) {
		return equalsTree(cnr, null, meta);
	}

	protected Object equalsTree(PropCnr cnr, Class<? extends IGProp<?>> filterClass, int meta) {
		// Array mode compares by position only. A count mismatch returns cnr, otherwise the first
		// differing element from the end is returned.
		if (doPropEqualsArrayValues()) {
			GProp<?>[] p1 = getPropValue();
			GProp<?>[] p2 = cnr.getPropValue();
			Object diff = null;
			int index = p1.length;
			if (index != p2.length)
				diff = cnr; // Difference in array element count

			while (diff == null && --index >= 0)
				diff = p1[index].equalsValues(p2[index], meta);

			return diff;
		}

		HashSet<Atom> override1 = null;
		HashSet<Atom> override2 = null;
		String val1 = getExtendsName();
		String val2 = cnr.getExtendsName();

		// Different extends names make the containers unequal. Override sets must have the same
		// size, and atoms in them are left out of the compare below.
		if (val1 != null ? !val1.equals(val2) : val2 != null)
			return this;
		if (val1 != null) {
			Atom[] a1 = getExtendsOverride();
			Atom[] a2 = cnr.getExtendsOverride();
			if (a1 == null) {
				if (a2 != null)
					return a2;
			} else {
				if (a2 == null || a1.length != a2.length)
					return a1; // Not same count of overrides
				if (a1.length > 0)
					override1 = new HashSet<>(Arrays.asList(a1));
				if (a2.length > 0)
					override2 = new HashSet<>(Arrays.asList(a2));
			}
		}

		Object diff = null;

		// 1. Compare the filtered properties by position
		if (filterClass != null && (meta & 8) == 0) {
			// Meta bit 8 turns off this positional compare of the filtered children.
			IGProp<?>[] p1 = getProps(filterClass);
			IGProp<?>[] p2 = cnr.getProps(filterClass);
			int index = p1.length;
			if (index != p2.length)
				return cnr;
			while (--index >= 0)
				if ((diff = ((GProp<?>) p1[index]).equalsValues(p2[index], meta)) != null)
					return diff;
		}

		GProp<?>[] props1 = getPropValue();
		GProp<?>[] props2 = cnr.getPropValue();
		HashSet<Atom> equal = null;

		// 2. Compare all other properties by name
		boolean propPrivate = (meta & 0x10) == 0;
		// With bit 0x10 clear, private children are ignored; with bit 4 set, volatile or
		// editor-only children are ignored.
		boolean propVOnly = (meta & 4) != 0;

		HashSet<Atom> ignored1 = override1;
		HashSet<Atom> ignored2 = override2;
		// A child here that is missing in cnr is returned as the difference. Filtered and
		// overridden children are left out of the by-name compare.
		for (GProp<?> p : props1) {
			if (propPrivate && p.isPropPrivate() || propVOnly && p.isPropVolatileOrEditorOnly())
				continue;
			Atom atom = p.getPropAtom();
			GProp<?> t2;
			if ((t2 = cnr.getProp(atom)) == null)
				return p;
			if (!(propPrivate && t2.isPropPrivate() || propVOnly && t2.isPropVolatileOrEditorOnly())
					&& !(filterClass != null && filterClass.isInstance(p)) &&
					!(ignored1 != null && ignored1.contains(atom)))
				(equal != null ? equal : (equal = new HashSet<>(Math.max(props1.length, props2.length)))).add(atom);
		}
		// The second loop finds children that exist only in cnr.
		for (GProp<?> p : props2) {
			Atom atom = p.getPropAtom();
			if (!(equal != null && equal.contains(atom))) {
				if (propPrivate && p.isPropPrivate() || propVOnly && p.isPropVolatileOrEditorOnly())
					continue;

				GProp<?> t1;
				if ((t1 = getProp(atom)) == null)
					return p;
				if (!(filterClass != null && filterClass.isInstance(t1)) &&
						!(propPrivate && t1.isPropPrivate() || propVOnly && t1.isPropVolatileOrEditorOnly()) &&
						!(ignored2 != null && ignored2.contains(atom)))
					(equal != null ? equal : (equal = new HashSet<>(Math.max(props1.length, props2.length)))).add(atom);
			}
		}

		// The result is the first differing object, or null when the containers are equal.
		if (equal != null)
			for (Atom atom : equal) {
				GProp<?> prop1 = getProp(atom);
				if (prop1 == null)
					return this;
				if ((diff = prop1.equalsObj(cnr.getProp(atom), meta)) != null)
					return diff;
			}
		return null;
	}

	protected boolean doPropEqualsArrayValues() {
		return false;
	}

	@Override
	protected Object getPropValue0(Object servantValue, final int arrIndex) throws Exception {
		throw new IllegalArgumentException("invalid index: " + arrIndex);
	}

	@Override
	protected Object toNativeValue0(Object containerValue, final int arrIndex) throws Exception {
		if (containerValue instanceof GProp<?>[])
			return containerValue;
		throw new Exception("Container value not GProp<?>[]");
	}

	// ========== Common methods ==========

	@Override
	protected String paramString() {
		StringBuilder sb = new StringBuilder(super.paramString());
		sb.append(",count=").append(getPropCount());
		if (nameTable != null)
			sb.append(",nameTable");
		if (usesPropIndex())
			sb.append(",indexed");
		if (communicating)
			sb.append(",communicating");
		String extendsName = getExtendsName();
		if (extendsName != null)
			sb.append(",extends=").append(extendsName);
		String extendsError = getExtendsError();
		if (extendsError != null)
			sb.append(",extendsError=").append(extendsError);
		Atom[] overrides = getExtendsOverride();
		if (overrides != null) {
			sb.append(",extendsOverrideInhibit[");
			// Sorting requires Atom to be comparable. It sorts the fresh array from getOverrides,
			// not the override set.
			Arrays.sort(overrides);
			for (int i = 0, n = overrides.length; i < n; ++i) {
				if (i > 0)
					sb.append(',');
				sb.append(overrides[i].getAtomName());
			}
			sb.append(']');
		}
		return sb.toString();
	}

	/**
	 * @see com.galvedor.prop.GProp#list(java.io.PrintStream, int)
	 */
	@Override
	public void list(PrintStream out, int level) {
		super.list(out, level);
		for (GProp<?> p : getPropValue()) {
			p.list(out, level + 1);
		}
	}

	@Override
	public void list(PrintWriter out, int level) {
		super.list(out, level);
		for (GProp<?> p : getPropValue()) {
			p.list(out, level + 1);
		}
	}

	// ========== Specific property value methods ==========

	@Override
	public String getString(String propName) {
		return getString(propName, null);
	}

	@Override
	public final String getString(String propName, String defaultValue) {
		GProp<?> prop = getProp(propName);
		// A child of another type yields the default value.
		return prop != null && prop instanceof StringProp ? ((StringProp) prop).getString(defaultValue) : defaultValue;
	}

	@Override
	public final String getString(Atom propName) {
		return getString(propName, null);
	}

	@Override
	public final String getString(Atom propName, String defaultValue) {
		GProp<?> prop = getProp(propName);
		return prop != null && prop instanceof StringProp ? ((StringProp) prop).getString(defaultValue) : defaultValue;
	}

	@Override
	public final boolean setString(Atom propName, String value) {
		return setString(propName, value, true);
	}

	@Override
	public final boolean setString(String propName, String value) {
		return setString(Atom.get(propName), value, true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final boolean setString(Atom propName, String value, boolean warnOnException) {
		try {
			GProp<?> prop = getProp(propName);
			if (prop == null)
				return setProp(new StringProp(propName, value));
			return ((GProp<Object>) prop).setPropValue(value);
		} catch (Exception e) {
			if (warnOnException)
				ILog.WARNING(getClass(), "setString(" + propName + "," + value + ")", e);
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final boolean setString(Atom propName, String value, boolean warnOnException, IGProp<?> before) {
		try {
			GProp<?> prop = getProp(propName);
			if (prop == null)
				return setProp(new StringProp(propName, value), before);
			return ((GProp<Object>) prop).setPropValue(value, before);
		} catch (Exception e) {
			if (warnOnException)
				ILog.WARNING(getClass(), "setString(" + propName + "," + value + ")", e);
			return false;
		}
	}

	@Override
	public final int getInt(String propName) {
		return getInt(propName, 0);
	}

	@Override
	public final int getInt(String propName, int defaultValue) {
		GProp<?> prop = getProp(propName);
		return prop != null && prop instanceof IntProp ? ((IntProp) prop).getInt(defaultValue) : defaultValue;
	}

	@Override
	public final int getInt(Atom propName) {
		return getInt(propName, 0);
	}

	@Override
	public final int getInt(Atom propName, int defaultValue) {
		GProp<?> prop = getProp(propName);
		return prop != null && prop instanceof IntProp ? ((IntProp) prop).getInt(defaultValue) : defaultValue;
	}

	@Override
	public final boolean setInt(Atom propName, int value) {
		return setInt(propName, value, true);
	}

	@Override
	public final boolean setInt(String propName, int value) {
		return setInt(Atom.get(propName), value, true);
	}

	@Override
	public final boolean setInt(Atom propName, int value, boolean warnOnException) {
		try {
			GProp<?> prop = getProp(propName);
			if (prop == null)
				return setProp(new IntProp(propName, value));
			// An existing child of another class fails the cast, which is caught and returns
			// false.
			return ((IntProp) prop).setPropValue(value);
		} catch (Exception e) {
			if (warnOnException)
				ILog.WARNING(getClass(), "setInt(" + propName + "," + value + ")", e);
			return false;
		}
	}

	@Override
	public final long getLong(String propName) {
		return getLong(propName, 0L);
	}

	@Override
	public final long getLong(String propName, long defaultValue) {
		GProp<?> prop = getProp(propName);
		return prop != null && prop instanceof LongProp ? ((LongProp) prop).getLong(defaultValue) : defaultValue;
	}

	@Override
	public final long getLong(Atom propName) {
		return getLong(propName, 0L);
	}

	@Override
	public final long getLong(Atom propName, long defaultValue) {
		GProp<?> prop = getProp(propName);
		return prop != null && prop instanceof LongProp ? ((LongProp) prop).getLong(defaultValue) : defaultValue;
	}

	@Override
	public final boolean setLong(Atom propName, long value) {
		return setLong(propName, value, true);
	}

	@Override
	public final boolean setLong(String propName, long value) {
		return setLong(Atom.get(propName), value, true);
	}

	@Override
	public final boolean setLong(Atom propName, long value, final boolean warnOnException) {
		try {
			GProp<?> prop = getProp(propName);
			if (prop == null)
				return setProp(new LongProp(propName, value));
			return ((LongProp) prop).setPropValue(value);
		} catch (Exception e) {
			if (warnOnException)
				ILog.WARNING(getClass(), "setLong(" + propName + "," + value + ")", e);
			return false;
		}
	}

	@Override
	public final boolean setLong(Atom propName, long value, final boolean warnOnException, IGProp<?> before) {
		try {
			GProp<?> prop = getProp(propName);
			if (prop == null)
				return setProp(new LongProp(propName, value), before);
			return ((LongProp) prop).setPropValue(Long.valueOf(value), before);
		} catch (Exception e) {
			if (warnOnException)
				ILog.WARNING(getClass(), "setLong(" + propName + "," + value + ")", e);
			return false;
		}
	}

	@Override
	public final double getNumber(String propName) {
		return getNumber(propName, 0.0);
	}

	@Override
	public final double getNumber(String propName, double defaultValue) {
		GProp<?> prop = getProp(propName);
		return prop != null && prop instanceof NumberProp ? ((NumberProp) prop).getDouble(defaultValue) : defaultValue;
	}

	@Override
	public final double getNumber(Atom propName) {
		return getNumber(propName, 0.0);
	}

	@Override
	public final double getNumber(Atom propName, double defaultValue) {
		GProp<?> prop = getProp(propName);
		return prop != null && prop instanceof NumberProp ? ((NumberProp) prop).getDouble(defaultValue) : defaultValue;
	}

	@Override
	public final boolean setNumber(Atom propName, double value) {
		return setNumber(propName, value, true);
	}

	@Override
	public final boolean setNumber(String propName, double value) {
		return setNumber(Atom.get(propName), value, true);
	}

	@Override
	public final boolean setNumber(Atom propName, double value, boolean warnOnException) {
		try {
			GProp<?> prop = getProp(propName);
			if (prop == null)
				return setProp(new NumberProp(propName, value));
			return ((NumberProp) prop).setPropValue(value);
		} catch (Exception e) {
			if (warnOnException)
				ILog.WARNING(getClass(), "setNumber(" + propName + "," + value + ")", e);
			return false;
		}
	}

	@Override
	public final boolean setNumber(Atom propName, double value, boolean warnOnException, IGProp<?> before) {
		try {
			GProp<?> prop = getProp(propName);
			if (prop == null)
				return setProp(new NumberProp(propName, value), before);
			return ((NumberProp) prop).setPropValue(Double.valueOf(value), before);
		} catch (Exception e) {
			if (warnOnException)
				ILog.WARNING(getClass(), "setNumber(" + propName + "," + value + ")", e);
			return false;
		}
	}

	@Override
	public final boolean getBool(String propName) {
		return getBool(propName, false);
	}

	@Override
	public final boolean getBool(String propName, boolean defaultValue) {
		GProp<?> prop = getProp(propName);
		return prop != null && prop instanceof BoolProp ? ((BoolProp) prop).getBool(defaultValue) : defaultValue;
	}

	@Override
	public final boolean getBool(Atom propName) {
		return getBool(propName, false);
	}

	@Override
	public final boolean getBool(Atom propName, boolean defaultValue) {
		GProp<?> prop = getProp(propName);
		return prop != null && prop instanceof BoolProp ? ((BoolProp) prop).getBool(defaultValue) : defaultValue;
	}

	@Override
	public final boolean setBool(Atom propName, boolean value) {
		return setBool(propName, value, true);
	}

	@Override
	public final boolean setBool(String propName, boolean value) {
		return setBool(Atom.get(propName), value, true);
	}

	@Override
	public final boolean setBool(Atom propName, boolean value, boolean warnOnException) {
		return setBool(propName, value, warnOnException, null);
	}

	@Override
	public final boolean setBool(Atom propName, boolean value, boolean warnOnException, IGProp<?> before) {
		try {
			GProp<?> prop = getProp(propName);
			if (prop == null)
				return setProp(new BoolProp(propName, value), before);
			return ((BoolProp) prop).setPropValue(value, before);
		} catch (Exception e) {
			if (warnOnException)
				ILog.WARNING(getClass(), "setBool(" + propName + "," + value + ")", e);
			return false;
		}
	}

	// ========== IFocusable support ==========

	/**
	 * Returns the focus engine of the parent, or null if there is no parent.
	 *
	 * @param focusComponent
	 */
	@Override
	public IFocusEngine getFocusEngine(IFocusComp focusComponent) {
		PropCnr parent = getParent();
		return parent != null ? parent.getFocusEngine(focusComponent) : null;
	}

	@Override
	public String canRequestFocus(boolean defaultFocusing, boolean focusUnlocking) {
		if (isDisposed())
			return "Component " + getReferencePropName() + " " + getClass().getName() + " is disposed";
		if (this instanceof IFocusComp) {
			boolean virtualized = isPropVirtualized();
			// UI components and virtual space components count as virtualized if their panel or space is
			if (!virtualized) {
				if (this instanceof UIComp) {
					UIComp c = (UIComp) this;
					UIPanelBase p = c.getUIPanel();
					virtualized = p != null && p.isPropVirtualized();
				} else if (this instanceof IVSComponent) {
					IVSComponent c = (IVSComponent) this;
					VirtualSpace v = c.getVirtualSpace();
					virtualized = v != null && v.isPropVirtualized();
				}
			}
			return virtualized ? null : "Component " + getReferencePropName() + " " + getClass().getName() + " is not virtualized";
		}
		return "Component " + getReferencePropName() + " " + getClass().getName() + " not focusable";
	}

	@Override
	public String couldRequestFocusIfVirtualized(boolean defaultFocusing, boolean focusUnlocking) {
		if (isDisposed())
			return "Component " + getReferencePropName() + " " + getClass().getName() + " is disposed";
		return (this instanceof IFocusComp) ? null : "Component " + getReferencePropName() + " " + getClass().getName() + " not focusable";
	}

	/**
	 * Requests focus for this component through its focus engine.
	 *
	 * @param focusOnBehalfProp The property focus is requested on behalf of.
	 * @param force Passed on to the focus engine.
	 * @return Returns null on success, otherwise the reason why focus could not be requested.
	 */
	@Override
	public String requestFocus(IGProp<?> focusOnBehalfProp, boolean force) {
		return requestFocus(focusOnBehalfProp, force, null);
	}

	@Override
	public boolean requestFocusEx(IGProp<?> focusOnBehalfProp, boolean force) throws FocusException {
		return requestFocusEx(focusOnBehalfProp, force, null);
	}

	protected String requestFocus(IGProp<?> focusOnBehalfProp, boolean force, IFocusVetoListener vetoListener) {
		String cannot = canRequestFocus();
		if (cannot != null)
			return cannot;
		IFocusComp self = (IFocusComp) this;
		IFocusEngine fe = getFocusEngine(self);
		return fe != null ? fe.requestFocus(self, focusOnBehalfProp, force, vetoListener) : "Focus engine not found";
	}

	protected boolean requestFocusEx(IGProp<?> focusOnBehalfProp, boolean force, IFocusVetoListener vetoListener)
			throws FocusException {
		String cannot = canRequestFocus();
		if (cannot != null)
			throw new FocusException(this, cannot);
		IFocusComp self = (IFocusComp) this;
		IFocusEngine fe = getFocusEngine(self);
		if (fe != null)
			return fe.requestFocusEx(self, focusOnBehalfProp, force, vetoListener);
		throw new FocusException(this, "Focus engine not found");
	}

	@Override
	public boolean hasFocus() {
		if (this instanceof IFocusComp) {
			IFocusComp self = (IFocusComp) this;
			IFocusEngine fe = getFocusEngine(self);
			return fe != null && fe.getCurrentFocus() == this;
		}
		return false;
	}

	// ========== Verification ==========

	/**
	 * Overridden by sub-classes that let another container be verified instead of this one.
	 *
	 * @return Return null or the container which should be verified.
	 */
	protected PropCnr getRetargetedVerifyContainer() {
		return null;
	}


	/**
	 * Verifies this property tree. Must be called on a root property or on a property whose parent is a root, file or folder
	 * container.
	 *
	 * @param visitedSet The containers being verified, used to avoid circular verification.
	 * @param externalStringInfo Used by property verification to check translation tokens.
	 * @return Returns 1 if errors were found, 0 if not, and -1 if verification was not done.
	 */
	public final int verifyInternalUseOnly(Set<PropCnr> visitedSet, IKStringInfoProvider externalStringInfo) {
		PropCnr propCnr;
		// A retargeted container is verified in place of this one.
		if ((propCnr = getRetargetedVerifyContainer()) != null && propCnr != this)
			return propCnr.verifyInternalUseOnly(visitedSet, externalStringInfo);
		if (!isPropRoot()) {
			PropCnr parent = getParent();
			if (parent == null) {
				if (!isDisposed())
					ILog.SEVERE(getClass(), "verifyInternalUseOnly for property without parent",
							"property = " + this,
							new Exception("Stack track"));
				return -1;
			}
			if (!parent.isPropRoot() && !(parent instanceof FileURIPropCnr) && !(parent instanceof FolderURIPropCnr)) {
				ILog.SEVERE(getClass(), "verifyInternalUseOnly for property called with illegal parent",
						"parent = " + parent,
						"property = " + this,
						new Exception("Stack track"));
				return -1;
			}
		}
		// visitedSet stops a container from being verified again while its own verification runs.
		// It is removed afterwards, so a later call verifies again; a repeat while running returns
		// -1.
		if (visitedSet.add(this)) {
			try {
				PropVerification verification = new PropVerification(externalStringInfo);
				verify(verification);
				verifyErrors(verification);
				return verification.hasErrors() ? 1 : 0;
			} finally {
				visitedSet.remove(this);
			}
		}
		return -1;
	}

	@Override
	final void verifyErrors(PropVerification verification) {
		super.verifyErrors(verification);
		for (GProp<?> prop : getPropValue())
			prop.verifyErrors(verification);
	}

	@Override
	public ErrorsProp getErrorsProp(boolean autoCreate) {
		ErrorsProp ep = getProp(Atom.ERROR, ErrorsProp.class);
		if (ep == null && autoCreate) {
			ep = new ErrorsProp(Atom.ERROR);
			try {
				addProp(ep);
			} catch (PropException e) {
				throw new InternalError("Couldn't create ErrorsProp", e);
			}
		}
		return ep;
	}

	@Override
	public final int getChildPropErrorSeverity(Atom propName) {
		GProp<?> prop = getProp(propName);
		if (prop != null)
			return prop.getPropErrorSeverity();
		// When the child is absent, an error recorded under the child's name is used. -1 means
		// neither exists.
		IPropErrorItem propError = getPropError("com.galvedor.prop.verify.$-child-" + propName.getAtomName());
		return propError != null ? propError.getSeverity() : -1;
	}

	@Override
	public final int getChildPropErrorSeverity(String propName) {
		GProp<?> prop = getProp(propName);
		if (prop != null)
			return prop.getPropErrorSeverity();
		IPropErrorItem propError = getPropError("com.galvedor.prop.verify.$-child-" + propName);
		return propError != null ? propError.getSeverity() : -1;
	}

	@Override
	public IPropErrorItem getChildPropError(Atom propName) {
		GProp<?> prop = getProp(propName);
		if (prop != null)
			return prop.getPropError(null);
		return getPropError("com.galvedor.prop.verify.$-child-" + propName.getAtomName());
	}

	@Override
	public IPropErrorItem getChildPropError(String propName) {
		GProp<?> prop = getProp(propName);
		if (prop != null)
			return prop.getPropError(null);
		return getPropError("com.galvedor.prop.verify.$-child-" + propName);
	}


	/**
	 * Verifies this property and then the child properties, stopping at the first one that returns false.
	 *
	 * @return Returns false if verification of this property or a child property returned false.
	 */
	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification))
			return false;
		for (GProp<?> prop : getPropValue())
			if (!prop.verify(verification))
				return false;
		return true;
	}

	/**
	 * Verifies this property tree and lists the errors found.
	 *
	 * @param externalStringInfo Used by property verification to check translation tokens.
	 * @return Returns null if there are no errors, otherwise the error descriptions.
	 */
	public List<String> verifyTree(IKStringInfoProvider externalStringInfo) {
		PropVerification verification = new PropVerification(externalStringInfo);
		verify(verification);
		if (!verification.hasErrors())
			return null;
		ArrayList<String> errors = new ArrayList<>();
		for (PropVerificationError error : verification.getErrors())
			errors.add(error.severity.toString() + " " + error.location + ": " + error.errorText);
		return errors;
	}

	// ========== Property tree operations (below root element) ==========

	@Override
	public final boolean isChild(IGProp<?> prop) {
		if (prop != null)
			for (PropCnr parent = prop.getParent(); parent != null; parent = parent.getParent())
				if (parent == this)
					return true;
		return false;
	}

	@Override
	public final boolean isSibling(IGProp<?> prop) {
		PropCnr parent;
		return (parent = getParent()) != null && prop != null && prop.getParent() == parent;
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		return null;
	}

	/**
	 * Validates the classes of the given properties. The default implementation returns true.
	 */
	@Override
	public boolean validateClassInstances(boolean canInsert, GProp<?>[] requestedObj, boolean replace) {
		return true;
	}

	// ========== Derived class private and friend code ==========

	/**
	 * Returns the VS reference from the parent. Root, folder and file containers, and containers without a parent, return null.
	 *
	 * @param component
	 * @return
	 */
	@Override
	public VSReference getVSReference(Atom component) {
		return (isPropRoot() || isPropFolder() || isPropFile()) ? null : getParent() != null ? getParent().getVSReference(component) : null;
	}

	/**
	 * Creates the VS reference through the parent. Root, folder and file containers, and containers without a parent, return null.
	 *
	 * @param component The Atom of a component.
	 * @param vsRef The containers passed on to the parent.
	 * @return The created VS reference, or null.
	 */
	public VSReference createVSReference(Atom component, PropCnr[] vsRef) {
		return (isPropRoot() || isPropFolder() || isPropFile()) ? null : getParent() != null ? getParent().createVSReference(component, vsRef)
				: null;
	}

	/**
	 * Returns the base reference from the parent. Root, folder and file containers, and containers without a parent, return null.
	 *
	 * @see #getParent()
	 */
	@Override
	public PropCnr getPropBaseReference() {
		return (isPropRoot() || isPropFolder() || isPropFile()) ? null : getParent() != null ? getParent().getPropBaseReference() : null;
	}

	@Override
	public void resolveRuntimeReferences(IRuntimeResolver runtimeResolver) {
		for (GProp<?> prop : getPropValue())
			prop.resolveRuntimeReferences(runtimeResolver);
	}

	// ========== Extends Framework implementation ==========

	private void setExtendsState(String extendsPath) {
		extendsState = extendsPath != null ? new ExtendsState(extendsPath) : null;
	}

	void setExtendsState(String extendsPath, Set<Atom> overrides) {
		setExtendsState(extendsPath);
		// Overrides are kept only when a path is given.
		if (extendsState != null)
			extendsState.extendsOverrides.addAll(overrides);
	}

	/**
	 * State of the Extends Framework for a container with an extends name.
	 */
	private class ExtendsState implements IPropReference {
		private final String extendsName;
		private final HashSet<Atom> extendsOverrides = new HashSet<>();

		private String extendsError;
		private PropReference reference;
		private IPropExtender extender;

		private ExtendsState(String name) {
			extendsName = name;
		}

		private boolean initializeExtender(GEvent event) throws PropException {
			IPropExtender tmp;
			boolean initialized;
			synchronized (this) {
				// The extender is created only once, under the state lock; initialize runs outside
				// that lock.
				if (extender == null) {
					int resolveState = resolveReference(false, event);
					// A resolve state of 0 is an error. A negative state means not resolved yet
					// and returns false without creating an extender.
					if (resolveState == 0) {
						GProp<?> prop = reference.getProperty();
						throw new PropException(PropCnr.this,
								(prop != null ? "Reference not found" : "Reference is not of valid type"));
					}
					if (resolveState < 0)
						return false;
					extender = PropExtenderFactory.createPropExtender();
					if (extender == null)
						throw new PropException(PropCnr.this, "Extends Framework not supported");
				}
				tmp = extender;
			}
			initialized = tmp.initialize(extendsName, (PropCnr) reference.getProperty(), PropCnr.this);
			return initialized;
		}

		@Override
		public boolean isReferenceValid(GProp<?> prop) {
			return PropCnr.this.isExtendsPropertyValid(prop);
		}

		@Override
		public IRefType getReferenceType() {
			return RefType.ExtendsProp;
		}

		private void disposeReferences() {
			PropReference r;
			IPropExtender ex;
			// The fields are cleared under the lock and disposed outside it.
			synchronized (this) {
				r = reference;
				reference = null;
				ex = extender;
				extender = null;
			}
			if (r != null)
				r.dispose();
			if (ex != null)
				ex.dispose();
		}

		/**
		 * Adds or removes property name to override set.
		 *
		 * @param propName The property to set override state for.
		 * @param override True to add to override set, false to remove.
		 * @return True if the set was changed.
		 */
		private synchronized boolean setOverride(Atom propName, boolean override) {
			return override ? extendsOverrides.add(propName) : extendsOverrides.remove(propName);
		}

		/**
		 * Returns true if <code>propName</code> is contained in the override set.
		 *
		 * @param propName
		 * @return
		 */
		private synchronized boolean isOverridden(Atom propName) {
			return extendsOverrides.contains(propName);
		}

		/**
		 * Returns an array of Atom instances constituting the current override set, or null if the set is empty.
		 *
		 * @return
		 */
		private synchronized Atom[] getOverrides() {
			// An empty set gives null, not an empty array.
			return extendsOverrides.isEmpty() ? null : extendsOverrides.toArray(new Atom[extendsOverrides.size()]);
		}

		private int resolveReference(boolean startingQuery, GEvent event) {
			synchronized (this) {
				// The reference is created on the first resolve and kept until disposeReferences.
				if (reference == null)
					reference = new PropReference(PropCnr.this, extendsName, getExtendsPossibleClasses(), this);
			}
			return reference.resolve(PropCnr.this, startingQuery, event);
		}

		/**
		 * Sends the extends name event for a moved or renamed reference and starts the Extends Framework if no extender exists yet.
		 *
		 * @param newReferenceName The new name of the reference.
		 * @param event The event passed on to the initialization.
		 */
		private void onRenamed(String newReferenceName, GEvent event) {
			String fromReferenceName = extendsName;
			try {
				// The event carries the new and the old name. The state's own extendsName is final
				// and keeps the earlier name.
				PropCnr.this.onEvent(new PropAttrEvent(PropCnr.this, 7, newReferenceName, fromReferenceName,
						false));
			} catch (Throwable e) {
				PropCnr.this.severe("setExtendsName.onEvent() failed", e);
			}

			// The extender is started only when none exists and the circular-reference check
			// passes. Failures become a property error with severity 2.
			if (extender == null) {
				ExtendsCircularReferenceFinder finder = new ExtendsCircularReferenceFinder(PropCnr.this);
				if (finder.isValid()) {
					removePropError(EXTENDS_FRAMEWORK_ERROR_ID);
					try {
						initializeExtender(event);
					} catch (PropException e) {
						ILog.SEVERE(getClass(), "Failed to start Extends Framework", e);
						PropErrorItem pe = new PropErrorItem(EXTENDS_FRAMEWORK_ERROR_ID, "Invalid reference '" +
								newReferenceName + "', initialize extender failed: " + e, 2);
						addPropError(pe);
					}
				} else {
					PropErrorItem e = new PropErrorItem(EXTENDS_FRAMEWORK_ERROR_ID, finder.getError(),
							2);
					addPropError(e);
				}
			}
		}

		private PropCnr getContainer() {
			PropReference r = reference;
			return r != null ? (PropCnr) r.getProperty() : null;
		}

		@Override
		public void onReferenceEvent(PropReference reference, ReferenceChangeEvent event, GEvent propEvent) {
			String name = reference.getName();
			switch (event) {
				case FOUND:
					ExtendsCircularReferenceFinder finder = null;
					try {
						finder = new ExtendsCircularReferenceFinder(PropCnr.this);
						if (finder.isValid()) {
							removePropError(EXTENDS_FRAMEWORK_ERROR_ID);
							initializeExtendsFramework(propEvent);
						} else {
							PropErrorItem e = new PropErrorItem(EXTENDS_FRAMEWORK_ERROR_ID, finder.getError(),
									2);
							addPropError(e);
						}
					} catch (PropException e) {
						PropErrorItem pe = new PropErrorItem(EXTENDS_FRAMEWORK_ERROR_ID,
								"Invalid reference '" + name + "', initialize extender failed: " + e,
								2);
						addPropError(pe);
					}
					break;
				case FOUND_WRONG_CLASS: {
					PropErrorItem e = new PropErrorItem(EXTENDS_FRAMEWORK_ERROR_ID,
							"Invalid reference '" + name + "': must refer to same type", 2);
					addPropError(e);
				}
					break;

				case BROKEN: {
					PropErrorItem e = new PropErrorItem(EXTENDS_FRAMEWORK_ERROR_ID, "Reference '" + name + "' not found",
							2);
					addPropError(e);
				}
					break;

				case MOVED:
				case RENAMED:
					onRenamed(reference.getName(), propEvent);
					break;
				case DISPOSED: {
					PropErrorItem e = new PropErrorItem(EXTENDS_FRAMEWORK_ERROR_ID,
							"Reference '" + name + "' not found, disposed", 2);
					addPropError(e);
				}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns the classes a container referred to by the extends name may have, or null if the Extends Framework is not supported.
	 * The default is null.
	 */
	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return null;
	}

	public boolean isExtendsPropertyValid(GProp<?> property) {
		return true;
	}

	/**
	 * Sets the extends reference name for this property. Only allowed in a run mode that allows extends.
	 *
	 * @return true if the name was changed.
	 */
	@Override
	public boolean setExtendsName(String extendsName) throws PropException {
		return setExtendsNameInternal(extendsName, null);
	}

	boolean setExtendsNameInternal(String extendsName, Set<Atom> ignoreOverridePropertys) throws PropException {
		if (!RunMode.isExtendsAllowedRunMode())
			throw new PropException(this, "Only allowed from Designer or Server Development Run");
		if (getExtendsPossibleClasses() == null)
			throw new PropException(this, "Extends Framework not supported");
		// An empty name counts as no name.
		if (extendsName != null && extendsName.isEmpty())
			extendsName = null;

		String fromName = null;
		ExtendsState defaultClassFound = null;
		synchronized (this) {
			defaultClassFound = extendsState;
			if (defaultClassFound != null)
				fromName = defaultClassFound.extendsName;
		}

		// The same name returns false and sends no event.
		if (extendsName != null ? extendsName.equals(fromName) : fromName == null)
			return false;

		// The old references are disposed before the state is replaced; the new state has no
		// overrides.
		if (defaultClassFound != null)
			defaultClassFound.disposeReferences();

		synchronized (this) {
			if (extendsName != null)
				extendsState = new ExtendsState(extendsName);
			else
				extendsState = null;
		}

		// The event is sent outside the lock and carries the new and the old name.
		onEvent(new PropAttrEvent(this, 7, extendsName, fromName, false));

		return true;
	}

	/**
	 * Returns the extends name set for this property container, or null if none has been set.
	 */
	@Override
	public synchronized String getExtendsName() {
		return extendsState != null ? extendsState.extendsName : null;
	}

	/**
	 * Returns the extends error, or null if there is none or no extends name is set.
	 */

	@Override
	public synchronized String getExtendsError() {
		return extendsState != null ? extendsState.extendsError : null;
	}

	/**
	 * Adds a property to or removes it from the extends override set. An event is sent in both cases.
	 *
	 * @see #getExtendsName()
	 * @param propName Property to set override state for.
	 * @param value <code>true</code> to add to the override set, <code>false</code> to remove.
	 * @return Returns <code>true</code> if the override set was changed.
	 */
	@Override
	public boolean setExtendsOverride(Atom propName, boolean value) {
		boolean b;
		synchronized (this) {
			b = extendsState != null ? extendsState.setOverride(propName, value) : false;
		}
		// The event is sent even when nothing changed or no extends name is set. An added atom
		// goes as the new value, a removed one as the old value.
		onEvent(new PropAttrEvent(this, 10, value ? propName : null, value ? null : propName, false));
		return b;
	}

	/**
	 * Returns <code>true</code> if property is currently in the extends override set.
	 *
	 * @see #setExtendsOverride(Atom, boolean)
	 * @param propName
	 * @return
	 */
	@Override
	public synchronized boolean isExtendsOverriden(Atom propName) {
		return extendsState != null ? extendsState.isOverridden(propName) : false;
	}

	/**
	 * Resolves the extends reference and initializes the extender.
	 *
	 * @return Returns false if no extends name is set or the reference could not be resolved yet.
	 */
	@Override
	public boolean initializeExtendsFramework(GEvent source) throws PropException {
		ExtendsState s = extendsState;
		if (s == null)
			return false;
		return s.initializeExtender(source);
	}

	/**
	 * Returns the extends overrides, or null if there are none.
	 *
	 * @return
	 */
	public Atom[] getExtendsOverride() {
		ExtendsState state = extendsState;
		return state != null ? state.getOverrides() : null;
	}

	/**
	 * Returns true if an extends name is set for this container.
	 */
	@Override
	public final boolean isExtendsRoot() {
		return extendsState != null;
	}

	public PropCnr getExtendsContainer() {
		ExtendsState s = extendsState;
		return s != null ? s.getContainer() : null;
	}

}
