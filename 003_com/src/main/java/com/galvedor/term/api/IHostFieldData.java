package com.galvedor.term.api;

import com.galvedor.prop.vs.VSField;
import com.galvedor.term.HostSession;
import com.galvedor.term.prop.ScreenFieldProp;

/**
 * Classes that implement the IHostFieldData interface convert
 * HostField entered data from one format to another.
 */
public interface IHostFieldData {

	/**
	 * Convert the entered value of the specified field into another format.
	 * The default implementation returns the value unchanged.
	 * @param session the HostSession that the field is defined in.
	 * @param attr the screen field property that describes the HostField.
	 * @param field the visual field.
	 * @param hostValue the host value.
	 * @return the converted host field value.
	 */
	default String convertFromVSField(HostSession session, ScreenFieldProp attr, VSField field, String hostValue) {
		// Implementers that need no conversion can skip overriding this; the value passes through
		// untouched, so a null hostValue comes back as null.
		return hostValue;
	}
}
