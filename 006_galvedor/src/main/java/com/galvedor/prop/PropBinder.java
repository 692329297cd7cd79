package com.galvedor.prop;

import com.galvedor.ILog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Copies the public fields of an {@link IPropBinder} object from and to the child properties of a
 * container: each field is bound to the child property named like the field. Fields of type
 * int, long, boolean, double, float and String (and their wrappers) are bound.
 */
public final class PropBinder {

	/**
	 * The outcome of a copy.
	 */
	public static final class Result {
		private int successCount;

		/**
		 * @return the number of fields copied
		 */
		public int getSuccessCount() {
			return this.successCount;
		}
	}

	private PropBinder() {
	}

	/**
	 * Sets the fields of the object from the values of the child properties of the container.
	 * A field without a property of its name, or whose property value doesn't fit the field, is left as is.
	 * @param pojo the object to set
	 * @param cnr the container to read
	 * @return the result, counting the fields set
	 */
	public static Result populatePOJO(IPropBinder pojo, PropCnr cnr) {
		Result result = new Result();
		// getFields returns public fields only, inherited ones included.
		for (Field field : pojo.getClass().getFields()) {
			if (!isBound(field))
				continue;
			GProp<?> prop = cnr.getProp(field.getName());
			if (prop == null)
				continue;
			// toFieldValue returns null for a value that cannot be converted, so the field keeps
			// its current value and is not counted.
			Object value = toFieldValue(field.getType(), prop.getPropValue());
			if (value == null)
				continue;
			try {
				// For a primitive field, Field.set unboxes the wrapper value.
				field.set(pojo, value);
				result.successCount++;
			} catch (IllegalAccessException | IllegalArgumentException e) {
				ILog.WARNING(PropBinder.class, "Failed setting field \"" + field.getName() + "\" from " + prop.getFullPropNameDebug(), e);
			}
		}
		return result;
	}

	/**
	 * Sets the child properties of the container from the fields of the object, creating the missing ones.
	 * @param pojo the object to read
	 * @param cnr the container to set
	 * @return the result, counting the properties set
	 */
	@SuppressWarnings("unchecked")
	public static Result populateProp(IPropBinder pojo, PropCnr cnr) {
		Result result = new Result();
		for (Field field : pojo.getClass().getFields()) {
			if (!isBound(field))
				continue;
			Object value;
			try {
				value = field.get(pojo);
			} catch (IllegalAccessException e) {
				ILog.WARNING(PropBinder.class, "Failed reading field \"" + field.getName() + "\"", e);
				continue;
			}
			// A null wrapper or String field is skipped. An existing property of that name is
			// neither cleared nor removed.
			if (value == null)
				continue;
			Atom atom = Atom.get(field.getName());
			try {
				GProp<?> prop = cnr.getProp(atom);
				if (prop == null)
					cnr.addProp(createProp(atom, value));
				else
					((GProp<Object>)prop).setPropValue(value);
				result.successCount++;
			} catch (PropException e) {
				ILog.WARNING(PropBinder.class, "Failed setting property \"" + field.getName() + "\" in " + cnr.getFullPropNameDebug(), e);
			}
		}
		return result;
	}

	private static boolean isBound(Field field) {
		int modifiers = field.getModifiers();
		// Static fields are not per object and final fields cannot be set, so both are excluded in
		// both directions.
		if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers))
			return false;
		Class<?> type = field.getType();
		return type == int.class || type == Integer.class || type == long.class || type == Long.class || type == boolean.class
				|| type == Boolean.class || type == double.class || type == Double.class || type == float.class || type == Float.class
				|| type == String.class;
	}

	private static Object toFieldValue(Class<?> type, Object value) {
		if (value == null)
			return null;
		if (type == String.class)
			return value.toString();
		if (type == boolean.class || type == Boolean.class) {
			if (value instanceof Boolean)
				return value;
			// Boolean.valueOf yields true only for "true" in any case. Any other text yields
			// false, not null.
			return value instanceof String ? Boolean.valueOf((String)value) : null;
		}
		Number number;
		if (value instanceof Number)
			number = (Number)value;
		else if (value instanceof String)
			try {
				String text = ((String)value).trim();
				// Text without '.', 'e' or 'E' is parsed as Long, the rest as Double: "42" gives
				// 42L, "1.5" gives 1.5, "1e3" gives 1000.0. "NaN" and "Infinity" fail Long parsing
				// and return null.
				number = text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0 ? (Number)Long.valueOf(text) : Double.valueOf(text);
			} catch (NumberFormatException e) {
				return null;
			}
		else
			return null;
		// Narrowing truncates or wraps: 2.9 gives int 2, and a long above Integer.MAX_VALUE wraps
		// around.
		if (type == int.class || type == Integer.class)
			return number.intValue();
		if (type == long.class || type == Long.class)
			return number.longValue();
		if (type == double.class || type == Double.class)
			return number.doubleValue();
		// Only float and Float remain at this point.
		return number.floatValue();
	}

	private static GProp<?> createProp(Atom atom, Object value) {
		// Integer and Long are tested before the general Number case. Double, Float and other
		// numbers become NumberProp, so 1.5f is stored as 1.5.
		if (value instanceof Integer)
			return new IntProp(atom, (Integer)value);
		if (value instanceof Long)
			return new LongProp(atom, (Long)value);
		if (value instanceof Boolean)
			return new BoolProp(atom, (Boolean)value);
		if (value instanceof Number)
			return new NumberProp(atom, ((Number)value).doubleValue());
		// isBound leaves only String here.
		return new StringProp(atom, value.toString());
	}
}
