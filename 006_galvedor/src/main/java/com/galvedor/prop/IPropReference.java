package com.galvedor.prop;

import com.galvedor.event.GEvent;

/**
 * Listener of a {@link PropReference}: it decides which targets are valid and is told when the target changes.
 */
public interface IPropReference {

	/**
	 * Kind of reference.
	 */
	interface IRefType {
		/**
		 * Returns the English name of the referenced kind of property, used when no other text is available.
		 * @return the name
		 */
		String getFallback();
	}

	/**
	 * The kinds of references of the platform.
	 */
	enum RefType implements IRefType {
		/**
		 * The fallback is only an English display name and is not unique: KStringVSField and
		 * VSField share "VirtualSpace Field". Compare constants, not fallbacks, to tell kinds
		 * apart.
		 */
		AssetFile("Asset File"),
		AssetsFile("Assets File"),
		ExtendsProp("Extended Property"),
		Selector("Selector"),
		KStringHyperlink("Hyperlink"),
		KStringImage("Image"),
		KStringTextID("Text ID"),
		KStringVSField("VirtualSpace Field"),
		KStringPanel("Panel"),
		KStringResource("Resource"),
		KStringExternal("External Resource"),
		VSField("VirtualSpace Field"),
		VSField_VSTableColumnHeader("VirtualSpace Field or Table Column Header"),
		TerminalScreenField("Terminal Screen Field"),
		TerminalScreenAction("Terminal Screen Action"),
		WebServicesTransaction("Web Services Transaction"),
		DatabaseTransaction("Database Transaction");

		/**
		 * Fixed per constant; used only when no other text is available for the referenced kind.
		 */
		private final String fallback;

		RefType(String fallback) {
			this.fallback = fallback;
		}

		@Override
		public String getFallback() {
			return this.fallback;
		}
	}

	/**
	 * Returns the kind of this reference.
	 * @return the reference type
	 */
	IRefType getReferenceType();

	/**
	 * Tells if a found property is a valid target of the reference.
	 * @param prop the found property
	 * @return true if valid
	 */
	boolean isReferenceValid(GProp<?> prop);

	/**
	 * Called when the state of the reference changes.
	 * @param reference the reference
	 * @param changeEvent what happened
	 * @param event the property event that caused the change, or null
	 */
	void onReferenceEvent(PropReference reference, ReferenceChangeEvent changeEvent, GEvent event);
}
