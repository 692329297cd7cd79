/*
 * Binds a rectangular region of a host terminal screen, or a chain of such regions, to a property
 * and moves text between that region and VirtualSpace components. updateCachedValues copies
 * geometry, type, justification, stripping and filler settings from named properties into fields
 * and links each field to its next continuation, so it must run before the readers and writers
 * rely on them. Reads go through HostScreen, and writes go through HostSession after padding with
 * the filler character. onValueChanged pushes a VirtualSpace value onto the screen, and
 * syncToVirtualSpace pulls screen text into the connected VSField or column header.
 */
package com.galvedor.term.prop;

import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropReference;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.IVSColumnListener;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentReferenceProvider;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSFieldListener;
import com.galvedor.prop.vs.VSCellData;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSComponentReference;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.term.HostField;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.api.IHostFieldData;
import com.galvedor.term.server.TerminalHost;

public class ScreenFieldProp extends PropCnr implements IVSColumnListener, IVSComponentReferenceProvider, IVSFieldListener
{
	/**
	 * Property name under which the VirtualSpace reference is stored; both getVSRelativeReference
	 * and getVSComponentReference look it up.
	 */
	public final static String RELATIVE_VIRTUALSPACE = "vs";

	/**
	 * Justification codes read from the "justification" property; setExtendsState and the
	 * setHostField overloads switch on them and throw InternalError for any other value.
	 */
	public final static int ADJ_LEFT = 0;
	public final static int ADJ_RIGHT = 1;
	public final static int ADJ_NONE = 2;

	/**
	 * Field type codes as returned by getType from the "type" property.
	 */
	public final static int FT_Marked = 0;
	public final static int FT_AnyCharacter = 1;
	public final static int FT_AlphaOnly = 2;
	public final static int FT_Alphanumeric = 3;
	public final static int FT_UpperOnly = 4;
	public final static int FT_NumericOnly = 5;
	public final static int FT_DigitsOnly = 6;
	public final static int FT_SignedNumeric = 7;
	public final static int FT_ImpliedDecimal = 8;
	public final static int FT_NumericShift = 9;
	public final static int FT_KatakanaShift = 10;

	/**
	 * Display names indexed by field type code.
	 */
	private final static String[] typeNames = {
		"Marked field",
		"Alphanumeric",
		"Alphanumeric only",
		"Upper case alphanumeric",
		"Numeric only",
		"Digits only",
		"Signed numeric",
		"Implied decimal number",
		"Numeric shift",
		"Katakana shift"
	};

	/**
	 * Codes inside the array bounds map to a name, and any other code is shown in hex, so 255
	 * gives "Unknown [0xff]" and -1 gives "Unknown [0xffffffff]".
	 */
	public static String getTypeString(int x)
	{
		return ((x >= 0) && (x < typeNames.length) ? typeNames[x] : "Unknown [0x" + Integer.toHexString(x) + "]");
	}

	/**
	 * Start column and row, line width and line count of this segment, all filled by
	 * updateCachedValues from the "x", "y", "cx" and "cy" properties.
	 */
	private int startX;
	private int startY;
	private int lineWidth;
	private int height;
	private int fieldType; // Marked field, Any Character, Alpha only, etc.
	private int justification; // Left, right or none
	private boolean stripLeading; // Strip leading spaces
	private boolean stripTrailing; // Strip trailing spaces
	private boolean fieldExit; // Always set the value as keystrokes
	private boolean dynamic; // Dynamic
	private boolean wrapping; // If false, dynamic host strings are clipped to the screen width
	private char fillerChar; // '\0' if none, otherwise this character is used to pad to the left or right
	private ScreenFieldProp nextContinued; // If not null, next sequential field
	/**
	 * -1 means not yet computed; getLineCount fills it, and it is cleared only by
	 * updateCachedValues, as is cachedTotalWidth.
	 */
	private int cachedLineCount = -1;
	private int cachedTotalWidth = -1;
	/**
	 * Set on the first getIHostFieldData call so the class reference is resolved once, even when
	 * that yields no IHostFieldData.
	 */
	private boolean hostDataResolved;
	private IHostFieldData hostFieldData;
	/**
	 * Set and cleared by the onResolved and onBroken callbacks when the VirtualSpace reference
	 * resolves or breaks.
	 */
	private VSColumnHeader columnHeader;
	private VSField vsField;

	public ScreenFieldProp()
	{
	}

	public ScreenFieldProp(Atom type)
	{
		super(type);
	}

	/**
	 * resetAfterClone finds the next continuation through getPropIndex, so the prop index must be
	 * maintained.
	 */
	@Override
	public boolean usesPropIndex() {
		return true;
	}

	/**
	 * Drops the runtime links so the copy resolves its own host field data and VirtualSpace
	 * components instead of sharing the original's.
	 */
	@Override
	public ScreenFieldProp clone() throws CloneNotSupportedException
	{
		final ScreenFieldProp ppc = (ScreenFieldProp)super.clone();
		ppc.hostFieldData = null;
		ppc.hostDataResolved = false;
		ppc.vsField = null;
		ppc.columnHeader = null;
		return ppc;
	}

	/**
	 * Must run after the properties change, because the getters, the chain walks and the width
	 * caches read only these copies; it also recurses into child screen fields so a whole chain is
	 * refreshed from its top-level field.
	 */
	protected void updateCachedValues()
	{
		fieldType = getInt("type");
		justification = getInt("justification");
		stripLeading = getBool("stripLead");
		stripTrailing = getBool("stripTrail");
		fieldExit = getBool("fieldExit");
		dynamic = getBool("snap");
		wrapping = getBool("wrap");
		startX = getInt("x");
		startY = getInt("y");
		lineWidth = getInt("cx");
		height = getInt("cy");
		// If filler string is of exactly length 1, use that. Otherwise use 0 (i.e. '\0')
		final String fillerName = getString("filler");
		// Only a one-character filler string counts; null, empty or longer strings leave '\0',
		// which later code treats as a space.
		fillerChar = (fillerName != null) && (fillerName.length() == 1) ? fillerName.charAt(0) : '\0';
		// Clears both caches because the geometry or the chain may have changed; the totals are
		// rebuilt lazily on the next call.
		cachedLineCount = -1;
		cachedTotalWidth = -1;
		// Relinks the continuation chain from the current prop tree.
		nextContinued = resetAfterClone();
		for (final GProp gp : getProps()) {
			if (gp instanceof ScreenFieldProp) {
				((ScreenFieldProp)gp).updateCachedValues();
			}
		}
	}

	public int getType()
	{
		return fieldType;
	}

	public String getTypeString()
	{
		return getTypeString(getType());
	}

	public boolean isDynamic()
	{
		return dynamic;
	}

	public boolean isWrappingAllowed()
	{
		return wrapping;
	}

	public boolean isContinued()
	{
		return nextContinued != null;
	}

	public ScreenFieldProp getNextContinued()
	{
		return nextContinued;
	}

	/**
	 * A field nested inside another screen field is a continuation segment of that field's chain.
	 */
	public boolean isContinuation()
	{
		return getParent() instanceof ScreenFieldProp;
	}

	/**
	 * Returns the next segment of the chain. A top-level field under ScreenFieldsProp continues
	 * with its first child screen field, and a nested field continues with the next screen field
	 * sibling after its own prop index. For example, a top-level field with children [other, A, B]
	 * links itself to A and A to B, while B gets null.
	 */
	private ScreenFieldProp resetAfterClone()
	{
		if (getParent() instanceof ScreenFieldsProp) {
			// We are top-level
			for (final GProp gp : getProps()) {
				if (gp instanceof ScreenFieldProp) {
					return (ScreenFieldProp)gp;
				}
			}
			return null; // No more
		}

		// We are not top-level, look for the next field after our prop index
		int propIndex = getPropIndex() + 1;
		// Siblings at or before our own index are skipped so the chain only moves forward.
		final GProp[] props = getParent().getProps();
		for (; propIndex < props.length; propIndex++) {
			if (props[propIndex] instanceof ScreenFieldProp) {
				return (ScreenFieldProp)props[propIndex];
			}
		}
		return null;
	}

	/**
	 * Walks up through the parents to the nearest enclosing ScreenProp, or returns null when there
	 * is none.
	 */
	public ScreenProp getScreen()
	{
		for (PropCnr cnr = getParent(); cnr != null; cnr = cnr.getParent()) {
			if (cnr instanceof ScreenProp) {
				return (ScreenProp)cnr;
			}
		}
		return null;
	}

	/**
	 * Matching is checked against the screen together with its current popup window.
	 */
	public boolean doesScreenMatch(HostScreen screen)
	{
		final ScreenProp screenProp = getScreen();
		return screenProp.isMatching(screen, screen.getCurrentPopupWindow());
	}

	public boolean doesScreenMatch(HostSession ses)
	{
		final HostScreen screen = ses.getScreen();
		return screen != null ? doesScreenMatch(screen) : false;
	}

	public int getX()
	{
		return startX;
	}

	public int getY()
	{
		return startY;
	}

	public int getCX()
	{
		return lineWidth;
	}

	public int getCY()
	{
		return height;
	}

	/**
	 * Returns field width of individual line. Might differ if field is wrapping across
	 * multiple field lines. If -1 is passed, the field's total width is returned.
	 * @param fieldLineIndex field line in field to get the width of.
	 * @return width of field line or -1 if line index is out of range.
	 * */
	public int getWidth(int fieldLineIndex)
	{
		// Walks the chain by subtracting each segment's height. With segments of height 2 and
		// width 10, then height 1 and width 5, index 2 gives 5 and index 3 gives -1.
		if (fieldLineIndex < 0) return getTotalWidth();
		ScreenFieldProp field = this;
		while (fieldLineIndex >= field.height) {
			fieldLineIndex -= field.height;
			if ((field = field.nextContinued) == null) return -1;
		}
		return field.lineWidth;
	}

	/**
	 * Get the total width of this field. For non-wrapping fields, this is the same as lineWidth*height.
	 * If the field wraps over multiple lines, we'll add up all line widths.
	 * @return Total width of field or the sum of lineWidth*height of all sub-fields if this is a wrapping field.
	 * */
	public int getTotalWidth()
	{
		// Sums lineWidth times height over the chain; for example, 10×2 plus 5×1 gives 25, which
		// is cached until updateCachedValues runs.
		if (cachedTotalWidth < 0) {
			int tw = 0;
			ScreenFieldProp field = this;
			do {
				tw += field.lineWidth*field.height;
				field = field.nextContinued;
			} while (field != null);
			cachedTotalWidth = tw;
		}
		return cachedTotalWidth;
	}

	public int getTotalWidth(HostScreen screen, boolean dynamic)
	{
		return getTotalWidth(screen, dynamic, false);
	}

	public int getTotalWidth(HostScreen screen, boolean dynamic, boolean isClipping)
	{
		// In dynamic mode the width comes from the host field found at the start position rather
		// than from the configured geometry.
		if (!dynamic) return getTotalWidth();
		if ((screen != null) && doesScreenMatch(screen)) {
			final boolean isPopupBack = isScreenNonCurrentPopup();
			final HostField firstField = isPopupBack ? screen.getFirstFieldAbsolute(startX, startY) : screen.getFirstFieldRelative(startX, startY);
			if (firstField == null) return 0;
			// With clipping, the width is cut at the right screen edge, so a field of length 100
			// at x 60 on an 80-column screen gives 20.
			if (!isClipping) return firstField.length;
			return Math.min(firstField.length, screen.getWidth()-firstField.x);
		}
		return 0;
	}

	/**
	 * Despite the name, the result is true whenever the owning ScreenProp is not a popup; callers
	 * then use absolute screen coordinates, and popup screens use relative ones.
	 */
	public boolean isScreenNonCurrentPopup()
	{
		return !getScreen().isPopup();
	}

	/**
	 * Sums segment heights across the chain and caches the total until updateCachedValues runs.
	 */
	public int getLineCount()
	{
		if (cachedLineCount < 0) {
			int lc = 0;
			ScreenFieldProp field = this;
			do {
				lc += field.height;
				field = field.nextContinued;
			} while (field != null);
			cachedLineCount = lc;
		}
		return cachedLineCount;
	}


	public String getHostString(HostScreen screen)
	{
		return getHostString(screen, false);
	}

	public String getHostString(HostScreen screen, int index)
	{
		return getHostString(screen, false, index);
	}

	public String getHostString(HostScreen screen, boolean hidden)
	{
		return getHostString(screen, hidden, false);
	}

	public String getHostString(HostScreen screen, boolean hidden, boolean dynamic)
	{
		return getHostString(screen, hidden, dynamic, false, true);
	}

	/**
	 * Returns "" when testScreen is set and the screen does not match. Static mode concatenates
	 * every line of every segment, and dynamic mode reads the whole host field found at the start
	 * position. Either result is then stripped and trimmed by setExtendsState.
	 */
	public String getHostString(HostScreen screen, boolean hidden, boolean dynamic, boolean isClipping, boolean testScreen)
	{
		if (testScreen) {
			if (!doesScreenMatch(screen)) {
				return "";
			}
		}

		final boolean isPopupBack = isScreenNonCurrentPopup();
		if (!dynamic) {
			final StringBuilder sb = new StringBuilder();
			ScreenFieldProp field = this;
			do {
				for (int y = 0; y < field.height; y++) {
					sb.append(isPopupBack ? screen.getStringAbsolute(field.startX, field.startY+y, field.lineWidth, hidden) : screen.getStringRelative(field.startX, field.startY+y, field.lineWidth, hidden));
				}
				field = field.nextContinued;
			} while (field != null);
			return setExtendsState(sb.toString());
		}
		// Dynamic mode reads the first host field at the start position, and clipping limits its
		// length to the columns left before the right screen edge.
		final HostField firstField = isPopupBack ? screen.getFirstFieldAbsolute(startX, startY) : screen.getFirstFieldRelative(startX, startY);
		if (firstField == null) return "";
		return isPopupBack ? setExtendsState(screen.getStringAbsolute(firstField.x, firstField.y, isClipping ? Math.min(screen.getWidth()-firstField.x, firstField.length) : firstField.length, hidden)) : setExtendsState(screen.getStringRelative(firstField.x, firstField.y, isClipping ? Math.min(screen.getWidth()-firstField.x, firstField.length) : firstField.length, hidden));
	}

	/**
	 * Gets the host string of one line of the field.
	 * Passing a negative line index returns the string of the whole (non-dynamic) field.
	 * @param screen to get host string from
	 * @param hidden true to get the hidden host string or false to get the normal host string
	 * @param lineIndex line of field to get string from, or negative for the whole field
	 * @return null if line index is out of range, "" if the screen does not match
	 * */
	public String getHostString(HostScreen screen, boolean hidden, int lineIndex) {
		return getHostString(screen, hidden, lineIndex, true);
	}

	/**
	 * Finds the segment holding the requested line by subtracting heights, then reads just that
	 * line at its row offset within the segment.
	 */
	public String getHostString(HostScreen screen, boolean hidden, int lineIndex, boolean testScreen)
	{
		if (lineIndex < 0) return getHostString(screen, hidden, false, false, testScreen);
		if (testScreen) {
			if (!doesScreenMatch(screen)) {
				return "";
			}
		}
		ScreenFieldProp field = this;
		while (lineIndex >= field.height) {
			lineIndex -= field.height;
			if ((field = field.nextContinued) == null) return null;
		}
		final boolean isPopupBack = isScreenNonCurrentPopup();
		return setExtendsState(isPopupBack ? screen.getStringAbsolute(field.startX, field.startY+lineIndex, field.lineWidth, hidden) : screen.getStringRelative(field.startX, field.startY+lineIndex, field.lineWidth, hidden));
	}

	public String getHiddenHostString(HostScreen screen)
	{
		return getHostString(screen, true);
	}

	public String getHiddenHostString(HostScreen screen, boolean dynamic)
	{
		return getHostString(screen, true, dynamic);
	}

	public String getHiddenHostString(HostScreen screen, boolean dynamic, boolean isClipping)
	{
		return getHostString(screen, true, dynamic, isClipping, true);
	}

	public String getHiddenHostString(HostScreen screen, int index)
	{
		return getHostString(screen, true, index);
	}

	/**
	 * Returns 7 when the screen does not match; otherwise it returns the color at the field's
	 * start position.
	 */
	public int getColor(HostScreen screen)
	{
		if (!doesScreenMatch(screen)) {
			return 7;
		}
		final boolean isPopupBack = isScreenNonCurrentPopup();
		return isPopupBack ? screen.getColorAbsolute(startX, startY) : screen.getColorRelative(startX, startY);
	}

	/**
	 * Same as getColor(screen), except that the match test can be skipped.
	 */
	public int getColor2(HostScreen screen, boolean testScreen)
	{
		if (testScreen) {
			if (!doesScreenMatch(screen)) {
				return 7;
			}
		}
		final boolean isPopupBack = isScreenNonCurrentPopup();
		return isPopupBack ? screen.getColorAbsolute(startX, startY) : screen.getColorRelative(startX, startY);
	}

	/**
	 * In dynamic mode the color is read at the origin of the host field covering the start
	 * position, and 7 is returned when there is none.
	 */
	public int getColor(HostScreen screen, boolean dynamic)
	{
		if (!doesScreenMatch(screen)) return 7;
		final boolean isPopupBack = isScreenNonCurrentPopup();
		if (!dynamic) return isPopupBack ? screen.getColorAbsolute(startX, startY) : screen.getColorRelative(startX, startY);
		final HostField firstField = isPopupBack ? screen.getFieldAbsolute(startX, startY) : screen.getFieldRelative(startX, startY);
		if (firstField == null) return 7;
		return screen.getColorAbsolute(firstField.x, firstField.y);
	}

	public int getColor(HostScreen screen, int index) {
		return getColor(screen, index, true);
	}

	/**
	 * A negative index reads the start color; an index past the last line of the chain returns 7.
	 */
	public int getColor(HostScreen screen, int index, boolean testScreen) {
		if (index < 0) return getColor2(screen, testScreen);
		if (testScreen) {
			if (!doesScreenMatch(screen)) {
				return 7;
			}
		}
		ScreenFieldProp field = this;
		while (index >= field.height) {
			index -= field.height;
			if ((field = field.nextContinued) == null) return 7;
		}
		final boolean isPopupBack = isScreenNonCurrentPopup();
		return isPopupBack ? screen.getColorAbsolute(field.startX, field.startY+index) : screen.getColorRelative(field.startX, field.startY+index);
	}

	public HostField getHostField(HostScreen screen)
	{
		if (!doesScreenMatch(screen)) return null;
		final boolean isPopupBack = isScreenNonCurrentPopup();
		return isPopupBack ? screen.getFieldAbsolute(startX, startY) : screen.getFieldRelative(startX, startY);
	}

	public HostField getHostField(HostScreen screen, boolean dynamic)
	{
		if (!doesScreenMatch(screen)) return null;
		final boolean isPopupBack = isScreenNonCurrentPopup();
		// Dynamic mode uses the first-field lookup at the start position, and static mode uses the
		// field covering that position.
		return isPopupBack ? (dynamic ? screen.getFirstFieldAbsolute(startX, startY) : screen.getFieldAbsolute(startX, startY)) : (dynamic ? screen.getFirstFieldRelative(startX, startY) : screen.getFieldRelative(startX, startY));
	}

	public HostField getHostField(HostScreen screen, int lineIndex)
	{
		if (lineIndex < 0) return getHostField(screen);
		if (!doesScreenMatch(screen)) return null;
		ScreenFieldProp field = this;
		while (lineIndex >= field.height) {
			lineIndex -= field.height;
			if ((field = field.nextContinued) == null) return null;
		}
		final boolean isPopupBack = isScreenNonCurrentPopup();
		return isPopupBack ? screen.getFieldAbsolute(field.startX, field.startY+lineIndex) : screen.getFieldRelative(field.startX, field.startY+lineIndex);
	}

	public boolean setCursor(HostSession ses, int lineIndex)
	{
		return setCursor(ses, lineIndex, 0);
	}

	/**
	 * The cursor goes to the segment holding lineIndex, shifted by xOffset and by the current
	 * popup window offset. A negative xOffset is clamped to 0, and an offset at or beyond the
	 * segment's line width fails.
	 */
	public boolean setCursor(HostSession ses, int lineIndex, int xOffset)
	{
		if (lineIndex < 0) return setCursor(ses);
		ScreenFieldProp field = this;
		while (lineIndex >= field.height) {
			lineIndex -= field.height;
			if ((field = field.nextContinued) == null) return false;
		}
		if (xOffset < 0) xOffset = 0;
		else if (xOffset >= field.lineWidth) return false;
		final HostScreen screen = ses.getScreen();
		if (screen == null) return false;
		if (!doesScreenMatch(screen)) return false;
		final int popupLeft = screen.getCurrentPopupWindowXOffset();
		final int popupTop = screen.getCurrentPopupWindowYOffset();
		return ses.setCursor(field.startX+popupLeft+xOffset, field.startY+lineIndex+popupTop);
	}

	public boolean setCursor(HostSession ses)
	{
		final HostScreen screen = ses.getScreen();
		if (screen == null) return false;
		if (!doesScreenMatch(screen)) return false;
		final int popupLeft = screen.getCurrentPopupWindowXOffset();
		final int popupTop = screen.getCurrentPopupWindowYOffset();
		return ses.setCursor(startX+popupLeft, startY+popupTop);
	}

	public boolean setCursor(HostSession ses, boolean dynamic)
	{
		final HostScreen screen = ses.getScreen();
		if (screen == null) return false;
		if (!doesScreenMatch(screen)) return false;
		final int popupLeft = screen.getCurrentPopupWindowXOffset();
		final int popupTop = screen.getCurrentPopupWindowYOffset();
		if (!dynamic) {
			return ses.setCursor(startX+popupLeft, startY+popupTop);
		}
		// In dynamic mode the cursor moves to the origin of the first host field found at the
		// popup-shifted start position.
		final HostField firstField = screen.getFirstFieldAbsolute(startX+popupLeft, startY+popupTop);
		if (firstField == null) return false;
		return ses.setCursor(firstField.x, firstField.y);
	}

	/**
	 * Applies the display rules in this order: strip trailing spaces, strip leading spaces, then
	 * strip filler from the end opposite the justification. For example, with left justification
	 * and filler '_', "  AB__ " with both strips becomes "AB".
	 */
	private String setExtendsState(String s)
	{
		if (stripTrailing) {
			int ix;
			final int ixLast = s.length()-1;
			for (ix = ixLast; ix >= 0; ix--)
				if (s.charAt(ix) != ' ') break;
			if (ix < ixLast)
				s = s.substring(0, ix+1);
		}
		if (stripLeading) {
			int ix;
			final int len = s.length();
			for (ix = 0; ix < len; ix++)
				if (s.charAt(ix) != ' ') break;
			if (ix > 0)
				s = s.substring(ix);
		}
		// Use a space when no filler character is set
		final char filler = fillerChar == '\0' ? ' ' : fillerChar;
		switch (justification) {
		// Left-justified values were padded on the right, so trailing filler is removed.
		case ADJ_LEFT:
			{
				int ix;
				final int ixLast = s.length()-1;
				for (ix = ixLast; ix >= 0; ix--)
					if (s.charAt(ix) != filler) break;
				if (ix < ixLast)
					s = s.substring(0, ix+1);
			}
			break;
		// Right-justified values were padded on the left, so leading filler is removed.
		case ADJ_RIGHT:
			{
				int ix;
				final int len = s.length();
				for (ix = 0; ix < len; ix++)
					if (s.charAt(ix) != filler) break;
				if (ix > 0)
					s = s.substring(ix);
			}
			break;
		case ADJ_NONE:
			break;
		default:
			throw new InternalError("Invalid host field justification " + justification);
		}
		return s;
	}

	/**
	 * Error texts returned by the setHostField overloads, which return null on success.
	 */
	public final static String SCREEN_NULL = "HostScreen==null";
	public final static String NO_MATCH = "Screen does not match current terminal screen";

	/**
	 * Writes value across every line of the chain, in chain order.
	 */
	public String setHostField(HostSession ses, String value)
	{
		final HostScreen screen = ses.getScreen();
		if (screen == null) return SCREEN_NULL;
		if (!doesScreenMatch(screen)) return NO_MATCH;
		// Padding fills the value up to the chain's total width unless fieldExit is set. With a
		// total width of 10 made of two 5-column lines and a left-justified "ABC", the written
		// value is "ABC" followed by seven fillers.
		final int padWidth = getTotalWidth()-value.length();
		if (!fieldExit && (padWidth > 0)) {
			final char[] padChars = new char[padWidth];
			final char filler = fillerChar == '\0' ? ' ' : fillerChar;
			for (int ix = 0; ix < padWidth; ix++) {
				padChars[ix] = filler;
			}
			switch (justification) {
			case ADJ_LEFT:
			case ADJ_NONE:
				value += new String(padChars);
				break;
			case ADJ_RIGHT:
				value = new String(padChars) + value;
				break;
			default:
				throw new InternalError("Invalid host field justification " + justification);
			}
		}
		// Popup offsets are applied only when the owning screen is a popup, and they are zeroed
		// otherwise.
		int popupLeft = screen.getCurrentPopupWindowXOffset();
		int popupTop = screen.getCurrentPopupWindowYOffset();
		if (isScreenNonCurrentPopup()) {
			popupLeft = popupTop = 0;
		}
		ScreenFieldProp field = this;
		int valOffset = 0;
		final int len = value.length();
		do {
			// Set field(s)
			for (int y = 0; y < field.height; y++) {
				// Each line takes at most its width from the remaining value; once the value runs
				// out, the length becomes 0, and characters beyond the total width are never
				// written.
				final int hslen = Math.min(field.lineWidth, len-valOffset);
				final int hsx = field.startX+popupLeft;
				final int hsy = field.startY+popupTop+y;
				// A line is sent as keystrokes when fieldExit is set or when the session reports
				// that this write needs a field exit; otherwise it is written directly, and the
				// first failure aborts the remaining lines.
				if (fieldExit || ses.doesHostNeedFieldExit(hsx, hsy, valOffset, hslen, value)) {
					if (!ses.setHostStringAsKeys(hsx, hsy, valOffset, hslen, value)) return "setHostStringAsKeys failed";
				} else {
					if (!ses.setHostString(hsx, hsy, valOffset, hslen, value)) return "setHostString failed";
				}
				valOffset += hslen;
			}
			field = field.nextContinued;
		} while (field != null);
		return null;
	}

	public String setHostField(HostSession ses, String value, boolean dynamic)
	{
		// Static requests delegate to the chain writer above.
		if (!dynamic) return setHostField(ses, value);
		final HostScreen screen = ses.getScreen();
		if (screen == null) return SCREEN_NULL;
		if (!doesScreenMatch(screen)) return NO_MATCH;
		final boolean isPopupBack = isScreenNonCurrentPopup();
		final HostField firstField = isPopupBack ? screen.getFirstFieldAbsolute(startX, startY) : screen.getFirstFieldRelative(startX, startY);
		if (firstField == null) return "Dynamic host field not found";
		// Dynamic writes pad to the length of the host field found at the start position rather
		// than to the configured width.
		final int padWidth = firstField.length-value.length();
		if (!fieldExit && (padWidth > 0)) {
			final char[] padChars = new char[padWidth];
			final char filler = fillerChar == '\0' ? ' ' : fillerChar;
			for (int ix = 0; ix < padWidth; ix++) {
				padChars[ix] = filler;
			}
			switch (justification) {
			case ADJ_LEFT:
			case ADJ_NONE:
				value += new String(padChars);
				break;
			case ADJ_RIGHT:
				value = new String(padChars) + value;
				break;
			default:
				throw new InternalError("Invalid host field justification " + justification);
			}
		}
		// Longer values are cut to the host field length.
		final int fieldLength = Math.min(firstField.length, value.length());
		if (fieldExit || ses.doesHostNeedFieldExit(firstField.x, firstField.y, 0, fieldLength, value)) {
			return ses.setHostStringAsKeys(firstField.x, firstField.y, 0, fieldLength, value) ? null : "setHostStringAsKeys failed";
		}
		return ses.setHostString(firstField.x, firstField.y, 0, fieldLength, value) ? null : "setHostString failed";
	}

	public String setHostField(HostSession ses, String value, int lineIndex)
	{
		if (lineIndex < 0) return setHostField(ses, value);
		final HostScreen screen = ses.getScreen();
		if (screen == null) return SCREEN_NULL;
		if (!doesScreenMatch(screen)) return NO_MATCH;
		ScreenFieldProp field = this;
		int ix = 0;
		int requestedLineIndex = lineIndex;
		while (lineIndex >= field.height) {
			ix += field.height;
			lineIndex -= field.height;
			if ((field = field.nextContinued) == null) return "Line index out of bounds: " + requestedLineIndex + ">" + ix;
		}
		int popupLeft = screen.getCurrentPopupWindowXOffset();
		int popupTop = screen.getCurrentPopupWindowYOffset();
		if (isScreenNonCurrentPopup()) {
			popupLeft = popupTop = 0;
		}
		// If field is wrapping, we must set the value to the individual host field
		int fieldX = field.startX+popupLeft;
		int fieldY = field.startY+popupTop+lineIndex;
		// For dynamic fields, the write position is taken from the host field found at the
		// computed position when one exists.
		if (dynamic) {
			final HostField hfield = screen.getFieldAbsolute(fieldX, fieldY);
			if (hfield != null) {
				fieldX = hfield.x + popupLeft;
				fieldY = hfield.y + popupTop + lineIndex;
			}
		}
		final int len = value.length();
		// Keystroke mode sends the whole value, unpadded and untruncated.
		if (fieldExit || ses.doesHostNeedFieldExit(fieldX, fieldY, 0, len, value)) {
			return ses.setHostStringAsKeys(fieldX, fieldY, 0, len, value) ? null : "setHostStringAsKeys failed";
		}
		final int lineWidth = field.lineWidth;
		// The direct-write path cuts the value to the segment's width and pads it with filler
		// according to justification.
		if (lineWidth < len) {
			value = value.substring(0, lineWidth);
		}
		final int padWidth = lineWidth-value.length();
		if (padWidth > 0) {
			final char[] padChars = new char[padWidth];
			final char filler = fillerChar == '\0' ? ' ' : fillerChar;
			for (ix = 0; ix < padWidth; ix++) {
				padChars[ix] = filler;
			}
			switch (justification) {
			case ADJ_LEFT:
			case ADJ_NONE:
				value += new String(padChars);
				break;
			case ADJ_RIGHT:
				value = new String(padChars) + value;
				break;
			default:
				throw new InternalError("Invalid host field justification " + justification);
			}
		}
		return ses.setHostString(fieldX, fieldY, 0, value.length(), value) ? null : "setHostString failed";
	}

	public HostFieldColumnCell[] getHiddenHostFieldColumn(HostScreen screen)
	{
		return getHostFieldColumn(screen, true);
	}

	public HostFieldColumnCell[] getHostFieldColumn(HostScreen screen)
	{
		return getHostFieldColumn(screen, false);
	}

	/**
	 * Builds one cell per line of the chain. It holds the screen's lock object so that all lines
	 * are read under the same lock as other code synchronizing on it.
	 */
	public HostFieldColumnCell[] getHostFieldColumn(HostScreen screen, boolean hidden)
	{
		synchronized (screen.getLockObject()) {
			final boolean doesScreenMatch = doesScreenMatch(screen);
			int popupLeft = screen.getCurrentPopupWindowXOffset();
			int popupTop = screen.getCurrentPopupWindowYOffset();
			if (isScreenNonCurrentPopup()) {
				popupLeft = popupTop = 0;
			}
			final int lineCount = getLineCount();
			// The array is sized from getLineCount, so that cache must be current.
			final HostFieldColumnCell[] hcol = new HostFieldColumnCell[lineCount];
			ScreenFieldProp field = this;
			int lineIndex = 0;
			for (int ix = 0; ix < lineCount; ix++) {
				final HostFieldColumnCell hcell = hcol[ix] = new HostFieldColumnCell();
				// On a non-matching screen the cells stay as freshly constructed, without text or
				// attributes.
				if (doesScreenMatch) {
					// If field is wrapping, we must read the value from the individual host field
					int fieldX = field.startX+popupLeft;
					int fieldY = field.startY+popupTop+lineIndex;
					final HostField hostField = screen.getFieldAbsolute(fieldX, fieldY);
					if (hostField != null) {
						hcell.isHidden = hostField.isHidden;
						hcell.isProtected = hostField.isProtected;
						// Static cells cap the length at the segment width, while dynamic cells
						// keep the host field length.
						hcell.length = dynamic ? hostField.length : Math.min(field.lineWidth, hostField.length);
						if (dynamic) {
							fieldX = hostField.x + popupLeft;
							fieldY = hostField.y + popupTop + lineIndex;
						}
					}
					hcell.vioColor = screen.getColorAbsolute(fieldX, fieldY);
					final String text = screen.getStringAbsolute(fieldX, fieldY, dynamic && (hostField != null) ? hostField.length : field.lineWidth, hidden);
					hcell.text = setExtendsState(text);
					// Without a host field, a dynamic cell's length falls back to the text read
					// before stripping.
					if (dynamic) hcell.length = hostField != null ? hostField.length : text.length();
				}
				lineIndex++;
				// Moves on to the next segment after the last line of the current one and restarts
				// the row offset at 0.
				if (lineIndex == field.height) {
					field = field.nextContinued;
					lineIndex = 0;
				}
			}
			return hcol;
		}
	}

	public boolean hasRelateVirtualSpaceConnection()
	{
		return getVSRelativeReference() != null;
	}

	public VSRelativeReference<?> getVSRelativeReference()
	{
		return getProp(RELATIVE_VIRTUALSPACE, VSRelativeReference.class);
	}

	public ClassReference getFieldClassReference()
	{
		return getProp(Atom.CLASS, ClassReference.class);
	}

	/**
	 * Resolves the runtime instance of the class reference once; the result is kept only if it
	 * implements IHostFieldData, and the synchronized method prevents two threads from resolving
	 * it at once.
	 */
	public synchronized IHostFieldData getIHostFieldData()
	{
		if (hostDataResolved);
		else {
			hostDataResolved = true;
			final ClassReference ref = getFieldClassReference();
			if (ref != null) {
				final Object o = ref.getRuntimeInstance();
				if (o instanceof IHostFieldData) {
					hostFieldData = (IHostFieldData)o;
				}
			}
		}
		return hostFieldData;
	}

	/**
	 * Returns the host session of the application session of the current thread that shows the screen of this field.
	 *
	 * @param operationMessage what the host session is for, logged when there is none
	 * @return the host session, or null
	 */
	public HostSession getCurrentHostSession(String operationMessage)
	{
		if (!RunMode.isServerRunDevelopmentMode() && RunMode.isServerRunMode()) {
		}
		// Goes from the current thread's application session to the terminal host for this field's
		// screen and then to its host session; a null at any step gives null, and that case is
		// logged.
		final IAppSessionGyro gyro = IAppSessionGyro.getSessionInstance();
		final TerminalHost terminalHost = gyro != null ? TerminalHost.getTerminalHost(gyro, getScreen()) : null;
		final HostSession ses = terminalHost != null ? terminalHost.getHostSession() : null;
		if (ses == null)
			ILog.FINE(getClass(), operationMessage + ": no terminal session shows the screen " + getScreen().getReferencePropName());
		return ses;
	}

	// ----- Interface IVSComponentReferenceProvider ----------------

	private static final Class<?>[] vsComponentClasses = {
		VSField.class,
		VSColumnHeader.class
	};

	@Override
	public Class<?>[] getVSComponentReferenceClasses(VSComponentReference ref)
	{
		return vsComponentClasses;
	}

	/**
	 * Multi-line or continued fields accept either a VSField or a VSColumnHeader.
	 */
	@Override
	public boolean isVSComponentReferenceValid(Atom propName, VSComponent component)
	{
		// Single line fields only accept a VSField, multi-line fields also a column header
		if (((getCY() <= 1) && !isContinued()) || !(component instanceof VSColumnHeader)) return component instanceof VSField;
		return true;
	}

	/**
	 * The reference type follows the same single-line rule as isVSComponentReferenceValid.
	 */
	@Override
	public IPropReference.RefType getReferenceType(VSComponentReference ref)
	{
		return ((getCY() <= 1) && !isContinued()) ? IPropReference.RefType.VSField : IPropReference.RefType.VSField_VSTableColumnHeader;
	}

	// ----- VSRelativeReference<VSField> related method(s) ----------

	public VSComponentReference getVSComponentReference()
	{
		return getProp(RELATIVE_VIRTUALSPACE, VSComponentReference.class);
	}

	// ----- VSField related methods ---------------------------------

	@Override
	public Value.Type getBestVSFieldValueType(VSRelativeReference<?> ref)
	{
		return Value.Type.String;
	}

	public VSField getVSField()
	{
		return vsField;
	}

	@Override
	public void onResolved(VSRelativeReference<?> vsReference, VSField vsComponent)
	{
		vsField = vsComponent;
	}

	@Override
	public void onBroken(VSRelativeReference<?> vsReference, VSField vsComponent)
	{
		vsField = null;
	}

	// ----- Interface IVSFieldListener ------------------------------

	@Override
	public void onStateChanged(VSField field, IVSComponentState.State oldState, boolean isRecursive)
	{
		// Ignore
	}

	/**
	 * Pushes a changed VirtualSpace value onto the host screen through the current session.
	 */
	@Override
	public void onValueChanged(VSField field, Value value, GProp<?> requestor, IPostEventProcessing ppe)
	{
		// syncToVirtualSpace sets the VirtualSpace value with this field as requestor, so skipping
		// that case avoids writing screen text straight back to the screen.
		if (requestor == this)
			return; // the value comes from the screen
		final HostSession ses = getCurrentHostSession("Set Screen Field from VirtualSpace Field");
		if (ses != null) {
			String s;
			try {
				// A value that cannot be read as a string records the error on the VirtualSpace
				// field and writes nothing.
				s = field.get_String(requestor);
			} catch (ValueConversionException e) {
				field.setErrorMessage("Set screen field failed: " + e.getMessage());
				return;
			}
			// An optional IHostFieldData converts the value first.
			final IHostFieldData hfd = getIHostFieldData();
			if (hfd != null) {
				try {
					// If conversion throws, it is logged and s keeps the unconverted string, which
					// is still written.
					s = hfd.convertFromVSField(ses, this, field, s);
				} catch (Throwable e) {
					final ScreenProp screen = getScreen();
					ILog.SEVERE(getClass(), "Failed convertFromVSField", "Screen " + screen.getReferencePropName() + ": " + screen, "Screen field " + getReferencePropName() + ": " + this, "VSField " + field.getReferencePropName() + ": " + field, "Value: " + value, e);
				}
			}
			// A null from the converter suppresses the write.
			if (s != null) {
				// Uses this field's dynamic setting; any returned error is logged and also set as
				// the VirtualSpace field's error message.
				final String err = setHostField(ses, s, dynamic);
				if (err != null) {
					final String errMsg = "Set screen field failed: " + err;
					final ScreenProp screen = getScreen();
					ILog.WARNING(getClass(), errMsg, "Screen " + screen.getReferencePropName() + ": " + screen, "Screen field " + getReferencePropName() + ": " + this, "VSField " + field.getReferencePropName() + ": " + field, "Value: " + value);
					field.setErrorMessage(errMsg);
				}
			}
		}
	}

	// ----- VSColumnHeader related methods --------------------------

	@Override
	public Value.Type getBestVSColumnHeaderValueType(VSRelativeReference<?> ref)
	{
		return Value.Type.String;
	}

	public VSColumnHeader getVSColumnHeader()
	{
		return columnHeader;
	}

	@Override
	public void onResolved(VSRelativeReference<?> vsReference, VSColumnHeader vsComponent)
	{
		columnHeader = vsComponent;
	}

	@Override
	public void onBroken(VSRelativeReference<?> vsReference, VSColumnHeader vsComponent)
	{
		columnHeader = null;
	}

	// ----- Interface IVSColumnListener -----------------------------

	@Override
	public void onStateChanged(VSColumnHeader header, IVSComponentState.State oldState, boolean isRecursive)
	{
		// Ignore
	}

	@Override
	public void onParentStateChanged(IVSComponent component, IVSComponentState.State oldState, boolean isRecursive)
	{
		// Ignore
	}

	@Override
	public void onSingleSelectionChanged(VSColumnHeader header, int rowIndex)
	{
		// Ignore
	}

	@Override
	public void onSelectionChanged(VSColumnHeader header, VSRow row, int rowIndex, boolean isSelected)
	{
		// Ignore
	}

	@Override
	public void onRowAdded(VSColumnHeader header, VSRow row, int rowIndex)
	{
		// Ignore
	}

	@Override
	public void onRowRemoved(VSColumnHeader header, VSRow row, int rowIndex)
	{
		// Ignore
	}

	@Override
	public void onStateChanged(VSColumnHeader header, VSField field, IVSComponentState.State oldState, boolean isRecursive)
	{
		// Ignore
	}

	@Override
	public void onCellValueChanged(VSColumnHeader header, VSField field, Value value, GProp<?> requestor, IPostEventProcessing ppe)
	{
		// Ignore
	}

	/*
	 * Copies the host screen contents into the connected VirtualSpace field, or else into the
	 * cells of the connected column header. Returns 1 if the VirtualSpace field was set, otherwise 0.
	 * */
	int syncToVirtualSpace(HostScreen hostScreen, boolean isForced)
	{
		// The fields of the VirtualSpace of the application session of the current thread, else the module's
		final IAppSessionGyro gyro = IAppSessionGyro.getSessionInstance();
		// Prefers the session's virtualized copy of the VSField and falls back to the module's
		// instance when the thread has no application session.
		final VSField vsField = gyro != null && this.vsField != null ? gyro.getVirtualizedVSComponent(this.vsField) : this.vsField;
		if (vsField != null) {
			// Synchronize value
			updateCachedValues(); // Recalculate cached values
			// Reads the hidden host string, clipped to the screen width when wrapping is not
			// allowed; setting the value with this as requestor lets onValueChanged ignore the
			// echo.
			final String str = getHiddenHostString(hostScreen, dynamic, !wrapping);
			try {
				vsField.setValue(str, true, this);
				return 1;
			} catch (ValueConversionException e) {
				ILog.WARNING(getClass(), "Failed setting host field to VirtualSpace field: " + e.getMessage(), "Host field: " + getReferencePropName() + ": " + this, "VSField: " + vsField.getReferencePropName() + ": " + vsField);
				return 0;
			}
		}
		final VSColumnHeader columnHeader;
		// Used only when no VSField is connected, and it resolves the column header the same way.
		if ((columnHeader = gyro != null && this.columnHeader != null ? gyro.getVirtualizedVSComponent(this.columnHeader) : this.columnHeader) != null) {
			// Synchronize column cells, dropping trailing empty lines
			final HostFieldColumnCell[] hcol = getHiddenHostFieldColumn(hostScreen);
			// Trailing lines with empty text are dropped, so five lines whose last two are empty
			// yield three cells.
			int colLength = hcol.length;
			while ((colLength > 0) && hcol[colLength - 1].text.isEmpty()) {
				colLength--;

			}
			final VSCellData[] cells = new VSCellData[colLength];
			for (int ix = colLength; --ix >= 0; ) {
				cells[ix] = hcol[ix].createVSCellData();
			}
			columnHeader.setCells(cells);
		}
		// The column header path also returns 0.
		return 0;
	}
}
