package com.galvedor.prop;

import com.galvedor.RunMode;

/**
 * Container of properties that only the designer uses. Its XML element ({@value #ELEMENT_NAME}) is loaded into a property
 * tree only in the designer run mode.
 */
public class EditorPropCnr extends PropCnr {
	public static final String ELEMENT_NAME = "editorProps";

	public EditorPropCnr() {
	}

	/**
	 * Tells if properties are to be created for an XML element of a property tree.
	 * @param elementName the element name
	 * @return false for the editor container's element outside the designer, else true
	 */
	public static boolean shouldCreateEditorProps(String elementName) {
		// Only this exact element name is filtered. Any other element is always created, whatever
		// the run mode.
		return !ELEMENT_NAME.equals(elementName) || RunMode.isDesignerRunMode();
	}
}
