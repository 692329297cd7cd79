/*
 * Declares the contract of a property whose value is an array of child properties. It covers
 * lookup, typed reading and writing of children by String name, Atom or index, and adding,
 * removing and reordering children. It also covers focus requests, child errors and the Extends
 * Framework. Most set, add, insert and remove edits come in pairs: the plain form declares
 * PropException and the form ending in 2 declares no checked exception.
 */
package com.galvedor.prop;

import com.galvedor.event.GEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;

import java.util.List;

/**
 * A property whose value is an array of child properties.
 */
public interface IPropCnr extends IGProp<GProp<?>[]> {
	PropCnr getPropCnr();
	boolean usesPropIndex();
	boolean enablePropCommunication(boolean enabled);
	boolean isPropAddRemoveAllowed(PropMgr mgr);
	boolean enablePropHashMap();
	boolean usePropHashMap();
	boolean isPropExtended(IGProp<?> prop);
	/**
	 * This overload takes the whole GProp<?>[] value that IGProp<GProp<?>[]> is parameterised
	 * with. The next three overloads take one child, named by Atom, String or index, and a value
	 * for it.
	 */
	boolean setPropValue(GProp<?>[] props) throws PropException;
	boolean setPropValue(Atom propAtom, Object value) throws PropException;
	boolean setPropValue(String propName, Object value) throws PropException;
	boolean setPropValue(int index, Object value) throws PropException;
	int getPropCount();
	boolean containsProp(String name);
	boolean containsProp(Atom name);
	/**
	 * The generic overloads filter by a Class, so the result array comes back typed as that class.
	 */
	GProp<?>[] getProps();
	<GP> GP[] getProps(Class<GP> filter);
	<GP> int getAllProps(Class<GP> filter, List<GP> props);
	/**
	 * The getAllProps forms with a List parameter take the result list from the caller and return
	 * an int. The forms without a list return an array. The Class<?>[] forms accept several
	 * classes at once, and the varargs form is bounded to GProp subclasses.
	 */
	int getAllProps(Class<?>[] filter, List<GProp<?>> props);
	<GP> int getAllProps(Class<GP> filter, List<GP> props, boolean insist);
	int getAllProps(Class<?>[] filter, List<GProp<?>> props, boolean insist);
	<GP> GP[] getAllProps(Class<GP> filter);
	GProp<?>[] getAllProps(Class<? extends GProp<?>>... filter);
	<GP> GP[] getAllProps(Class<GP> filter, boolean insist);
	GProp<?>[] getAllProps(Class<?>[] filter, boolean insist);
	GProp<?> getProp(Atom[] propAtoms);
	GProp<?> getProp(Atom[] propAtoms, int len);
	GProp<?> getProp(String name);
	<GP extends IGProp<?>> GP getProp(String propName, Class<GP> type);
	<GP extends IGProp<?>> GP getProp(String propName, Class<GP> type, boolean warnIfNotFound);
	GProp<?> getProp(Atom propName);
	<GP extends IGProp<?>> GP getProp(Atom propName, Class<GP> type);
	<GP extends IGProp<?>> GP getProp(Atom propName, Class<GP> type, boolean warnIfNotFound);
	GProp<?> getFirstProp(String propName);
	GProp<?> getFirstProp(Atom propName);
	GProp<?> getProp(int index);
	<GP extends IGProp<?>> GP getProp(int index, Class<GP> type);
	<GP extends IGProp<?>> GP getProp(int index, Class<GP> type, boolean warnIfWrongClass);
	Object getPropValue(Atom atom);
	<VALUE> VALUE getPropValue(Atom atom, Class<VALUE> type);
	<VALUE> VALUE getPropValue(Atom atom, Class<VALUE> type, boolean warnIfNotFound);
	Object getPropValue(String name);
	<VALUE> VALUE getPropValue(String name, Class<VALUE> type);
	<VALUE> VALUE getPropValue(String name, Class<VALUE> type, boolean warnIfNotFound);
	Object getPropValue(int index);
	<VALUE> boolean setPropValue(String name, VALUE value, Class<? extends GProp<VALUE>> clazz);
	<VALUE> boolean setPropValue(Atom atom, VALUE value, Class<? extends GProp<VALUE>> clazz);
	int getPropIndex(IGProp<?> prop);
	int getPropIndex(Atom name);
	Atom createUniqueAtom(String propName);
	Atom createUniqueAtom(Atom atom, String prefix, String numbering, String midfix);
	Atom createCopyOfAtom(Atom atom);
	/**
	 * Each of setProp, addProp and removeProp also has a form with a before argument, and each has
	 * a counterpart ending in 2 without the checked exception.
	 */
	boolean setProp(IGProp<?> prop) throws PropException;
	boolean setProp(IGProp<?> prop, IGProp<?> before) throws PropException;
	boolean setProp2(IGProp<?> prop);
	boolean setProp2(IGProp<?> prop, IGProp<?> before);
	boolean addProp(IGProp<?> prop) throws PropException;
	boolean addProp(IGProp<?> prop, IGProp<?> before) throws PropException;
	boolean addProp2(IGProp<?> prop);
	boolean addProp2(IGProp<?> prop, IGProp<?> before);
	/**
	 * Unlike the other edits, setProp by index has no counterpart ending in 2 and must be called
	 * with PropException handled.
	 */
	boolean setProp(IGProp<?> prop, int index) throws PropException;
	boolean insertProp(IGProp<?> prop, int idx) throws PropException;
	boolean insertProp2(IGProp<?> prop, int idx);
	boolean removeProp(IGProp<?> prop) throws PropException;
	boolean removeProp(IGProp<?> prop, IGProp<?> before) throws PropException;
	boolean removeProp2(IGProp<?> prop);
	boolean removeProp2(IGProp<?> prop, IGProp<?> before);
	boolean removeProp(String propName) throws PropException;
	boolean removeProp(String propName, IGProp<?> before) throws PropException;
	boolean removeProp2(String propName);
	boolean removeProp2(String propName, IGProp<?> before);
	boolean removeProp(Atom propName) throws PropException;
	boolean removeProp(Atom propName, IGProp<?> before) throws PropException;
	boolean removeProp2(Atom propName);
	boolean removeProp2(Atom propAtom, IGProp<?> before);
	boolean removeProp(int idx) throws PropException;
	boolean removeProp2(int idx);
	boolean removeAllProps() throws PropException;
	boolean removeAllProps2();
	/**
	 * getPropIndexes returns the same Atom[] element type that reorderProps takes as its ordering.
	 */
	Atom[] getPropIndexes();
	boolean reorderProps(Atom[] ordering) throws PropException;
	/**
	 * Each typed accessor family (String, int, long, double, boolean) has getters by String or
	 * Atom, with and without a default value. The setters return boolean, and some setters add
	 * warnOnException and before arguments.
	 */
	String getString(String propName);
	String getString(String propName, String defaultValue);
	String getString(Atom propName);
	String getString(Atom propName, String defaultValue);
	boolean setString(Atom propName, String value);
	boolean setString(String propName, String value);
	boolean setString(Atom propName, String value, boolean warnOnException);
	boolean setString(Atom propName, String value, boolean warnOnException, IGProp<?> before);
	int getInt(String propName);
	int getInt(String propName, int defaultValue);
	int getInt(Atom propName);
	int getInt(Atom propName, int defaultValue);
	/**
	 * Unlike the String, long, number and boolean setters, the int setters have no overload taking
	 * a before property.
	 */
	boolean setInt(Atom propName, int value);
	boolean setInt(String propName, int value);
	boolean setInt(Atom propName, int value, boolean warnOnException);
	long getLong(String propName);
	long getLong(String propName, long defaultValue);
	long getLong(Atom propName);
	long getLong(Atom propName, long defaultValue);
	boolean setLong(Atom propName, long value);
	boolean setLong(String propName, long value);
	boolean setLong(Atom propName, long value, boolean warnOnException);
	boolean setLong(Atom propName, long value, boolean warnOnException, IGProp<?> before);
	double getNumber(String propName);
	double getNumber(String propName, double defaultValue);
	double getNumber(Atom propName);
	double getNumber(Atom propName, double defaultValue);
	boolean setNumber(Atom propName, double value);
	boolean setNumber(String propName, double value);
	boolean setNumber(Atom propName, double value, boolean warnOnException);
	boolean setNumber(Atom propName, double value, boolean warnOnException, IGProp<?> before);
	boolean getBool(String propName);
	boolean getBool(String propName, boolean defaultValue);
	boolean getBool(Atom propName);
	boolean getBool(Atom propName, boolean defaultValue);
	boolean setBool(Atom propName, boolean value);
	boolean setBool(String propName, boolean value);
	boolean setBool(Atom propName, boolean value, boolean warnOnException);
	boolean setBool(Atom propName, boolean value, boolean warnOnException, IGProp<?> before);
	IFocusEngine getFocusEngine(IFocusComp focusComponent);
	String canRequestFocus(boolean defaultFocusing, boolean focusUnlocking);

	/**
	 * Tells why this container cannot request focus now, with default focusing and no focus unlocking.
	 * @return null if focus can be requested, else the reason
	 */
	default String canRequestFocus() {
		// Passes false for both default focusing and focus unlocking, so implementers only need to
		// provide the two-argument form.
		return canRequestFocus(false, false);
	}

	/**
	 * This returns a String like canRequestFocus, so it can be read with the same convention as
	 * the default method's documentation.
	 */
	String couldRequestFocusIfVirtualized(boolean defaultFocusing, boolean focusUnlocking);
	/**
	 * Two ways to ask for focus: requestFocus returns a String, while requestFocusEx returns a
	 * boolean and declares FocusException.
	 */
	String requestFocus(IGProp<?> focusOnBehalfProp, boolean force);
	boolean requestFocusEx(IGProp<?> focusOnBehalfProp, boolean force) throws FocusException;
	boolean hasFocus();
	ErrorsProp getErrorsProp(boolean autoCreate);
	int getChildPropErrorSeverity(Atom propName);
	int getChildPropErrorSeverity(String propName);
	/**
	 * The returned IPropErrorItem reports its severity on the 0 information, 1 warning, 2 error
	 * scale of getSeverity.
	 */
	IPropErrorItem getChildPropError(Atom propName);
	IPropErrorItem getChildPropError(String propName);
	boolean isChild(IGProp<?> prop);
	boolean isSibling(IGProp<?> prop);
	Class<?>[] getPossibleChildren();
	boolean validateClassInstances(boolean canInsert, GProp<?>[] requestedObj, boolean replace);
	Class<?>[] getExtendsPossibleClasses();
	/**
	 * Extends Framework members: the extended container is named by a String, setting it declares
	 * PropException, and getExtendsError returns a String. Overrides are kept per child Atom.
	 */
	boolean setExtendsName(String extendsName) throws PropException;
	String getExtendsName();
	String getExtendsError();
	boolean setExtendsOverride(Atom propName, boolean value);
	boolean isExtendsOverriden(Atom propName);
	/**
	 * Starting the framework takes a GEvent and may throw PropException.
	 */
	boolean initializeExtendsFramework(GEvent source) throws PropException;
	boolean isExtendsRoot();
}
