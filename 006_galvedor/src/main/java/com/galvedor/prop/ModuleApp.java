package com.galvedor.prop;

import com.galvedor.prop.image.IImageTarget;

/**
 * How a module project presents itself as an app: name, description, icons (references to an SVG or a bitmap image
 * definition) and the kinds of devices it is offered to.
 */
public class ModuleApp extends PropCnr {

	private static final String ICON_SVG = "iconSVG", ICON_BITMAP = "iconBitmap",
			BROWSERS = "browsers", PHONES = "phones", TABLETS = "tablets";

	public ModuleApp() {
		super();
	}

	public ModuleApp(Atom name) {
		super(name);
	}

	/**
	 * @return the app name, or null if not set
	 */
	public String getName() {
		// Blank text counts as unset, but a non-blank name is returned untrimmed.
		return nonEmpty(getString(Atom.NAME));
	}

	/**
	 * @return the app description, or null if not set
	 */
	public String getDescription() {
		return nonEmpty(getString(Atom.DESCR));
	}

	public IImageTarget getIconSVG() {
		return getImageTarget(ICON_SVG);
	}

	public IImageTarget getIconBitmap() {
		return getImageTarget(ICON_BITMAP);
	}

	public boolean isAvailableForBrowsers() {
		// A device flag that is not set means the app is offered to that device.
		return getBool(BROWSERS, true);
	}

	public boolean isAvailableForPhones() {
		return getBool(PHONES, true);
	}

	public boolean isAvailableForTablets() {
		return getBool(TABLETS, true);
	}

	private static String nonEmpty(String s) {
		return s == null || s.trim().isEmpty() ? null : s;
	}

	private IImageTarget getImageTarget(String name) {
		String reference = nonEmpty(getString(name));
		if (reference == null)
			return null;
		GProp<?> prop = getPropFromReference(reference);
		// A reference to a property that is not an image target yields null, not an error.
		return prop instanceof IImageTarget ? (IImageTarget) prop : null;
	}
}
