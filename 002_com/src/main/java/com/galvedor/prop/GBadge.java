/*
 * Immutable description of a badge, made up of its text, color, corner location and font size.
 * Missing color and location default to RED and TOP_TRAILING, and a fontSize of 0 keeps the
 * default size. A badge is written to and read from a binary transaction, where color and location
 * share one packed byte, and a DOM element, where default values are left out. Equality and
 * hashing cover all four fields.
 */
package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import org.w3c.dom.Element;

public final class GBadge implements Cloneable {

    public static final int DEFAULT_FONT_SIZE = 16;

    public enum Color {
        RED(        "Red" ),
        BLUE(       "Blue" ),
        GREEN(      "Green" )
        ;
        public final String description;
        private Color(String desc) {
            description = desc;
        }
    }

    public enum Location {
        TOP_TRAILING(        "Top trailing"        ),
        TOP_LEADING(         "Top leading"         ),
        BOTTOM_TRAILING(     "Bottom trailing"     ),
        BOTTOM_LEADING(      "Bottom leading"      ),
        ;
        public final String description;
        private Location(String desc) {
            description = desc;
        }
    }

    public final KString  text;
    public final Color    color;
    public final Location location;
    public final int      fontSize;  // if 0 default font size used

    public GBadge(String s) {
        this(KString.newPlainKString(s), Color.RED, Location.TOP_TRAILING, 0);
    }

    public GBadge(KString text) {
        this(text, Color.RED, Location.TOP_TRAILING, 0);
    }

    public GBadge(KString text, Color color) {
        this(text, color, Location.TOP_TRAILING, 0);
    }

    public GBadge(KString text, Location location) {
        this(text, Color.RED, location, 0);
    }

    public GBadge(KString text, Color color, Location location) {
        this(text, color, location, 0);
    }

    public GBadge(KString text, GBadge b) {
        this(text, b.color, b.location, b.fontSize);
    }

    /**
     * Null text throws. Only positive sizes are range-checked: 5 is rejected and 12 is accepted. A
     * null color or location is replaced by its default.
     */
    public GBadge(KString text, Color color, Location location, int fontSize) {
        if (text == null) {
            throw new NullPointerException("text is null");
        }
        if (fontSize > 0 && (fontSize < 6 || fontSize > 255)) {
            throw new IllegalArgumentException("fontSize range (6-255): " + fontSize);
        }
        if (location == null) {
            location = Location.TOP_TRAILING;
        }
        if (color == null) {
            color = Color.RED;
        }
        this.text     = text;
        this.color    = color;
        this.location = location;
        this.fontSize = fontSize;
    }

    /**
     * The color attribute is required, since Color.valueOf throws on an empty or unknown name.
     * Location and fontSize fall back to TOP_TRAILING and 0 when absent, matching what
     * writeTo(Element) omits.
     */
    GBadge(Element e) throws IllegalArgumentException, NumberFormatException, KStringException {
        color    = Color.valueOf(e.getAttribute("color"));
        String l = e.getAttribute("location");
        location = l.isEmpty() ? Location.TOP_TRAILING : Location.valueOf(l);
        String f = e.getAttribute("fontSize");
        fontSize = f.isEmpty() ? 0 : Integer.parseInt(f);
        text     = KString.createKString(e);
    }

    /**
     * Unpacks the byte built by writeTo. For example, BLUE (1) at BOTTOM_TRAILING (2) is sent as
     * 1<<2|2 = 6, and 6>>>2 = 1 and 6&3 = 2 recover both values. The text is read as HTML because
     * the sender writes the HTML form.
     */
    GBadge(ReadTransaction t) throws KStringException {
        int c = t.readByte();
        color    = Color.values()[   c >>> 2];
        location = Location.values()[c  & 3 ];
        fontSize = t.readByte();
        text     = new KString(KString.Type.HTML,t.readString(),false);
    }

    @Override
    public GBadge clone() {
        // Builds a new badge around text.clone() rather than the same text reference.
        return new GBadge(text.clone(), color, location, fontSize);
    }

    /**
     * Disposes text
     */
    public void dispose() {
        text.dispose();
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Failures while disposing are logged instead of thrown, so super.finalize still runs.
        try {
            if (text != null) {
                text.dispose();
            }
        } catch (Throwable t) {
            ILog.SEVERE(getClass(), "Failed finalize", t);
        }
        super.finalize();
    }

    /**
     * Location fits in the low two bits because it has four values, and the color ordinal sits
     * above it. fontSize takes a single byte. The text is sent as HTML resolved with the send
     * manager's provider.
     */
    void writeTo(SendTransaction t, PropMgr sendMgr) {
        t.appendByte(  color.ordinal() << 2 | location.ordinal());
        t.appendByte(  fontSize);
        t.appendString(text.getHTMLString(sendMgr.getProvider()));
    }
    /**
     * Leaves out location when it is TOP_TRAILING and fontSize when it is not positive, and the
     * element constructor restores those defaults.
     */
    void writeTo(Element e) {
        e.setAttribute("color", color.name());
        if (location != Location.TOP_TRAILING) {
            e.setAttribute("location", location.name());
        }
        if (fontSize > 0) {
            e.setAttribute("fontSize", Integer.toString(fontSize));
        }
        text.toElement(e);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }
        if(obj instanceof GBadge) {
            GBadge b = (GBadge)obj;
            // Badges are equal only when font size, color, location and text all match.
            return     b.fontSize == fontSize
                    && b.color    == color
                    && b.location == location
                    && b.text.equals(text)
                    ? true : false
                    ;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The location hash is rotated by 8 bits before the XOR so it mixes differently from the
        // color hash.
        return    color.hashCode()
               ^  Integer.rotateLeft(location.hashCode(), 8)
               ^  fontSize
               ^  text.hashCode()
               ;
    }

    /**
     * Like equals, but it returns false for null and compares the text with
     * equalsOmitReferenceRefreshCheck.
     */
    public boolean equalsOmitReferenceRefreshCheck(GBadge b) {
        return	   b != null
		        && b.fontSize == fontSize
                && b.color == color
                && b.location == location
                && b.text.equalsOmitReferenceRefreshCheck(text)
                ? true : false;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + color + "," + location + "," + fontSize + "," + text + "]";
    }
}
