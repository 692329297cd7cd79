/*
 * Font-valued property that stores a GFont. GFont.DEFAULT stands in for a null value both when it
 * is read through getFont and when it is written to a send transaction. Values are rebuilt from a
 * read transaction or parsed from an element string. A font has no indexed sub-values, so any
 * index access throws.
 */
package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * Font property
 */
public class FontProp extends GProp<GFont> {

    private static final Class<?>[] VALUE_CLASSES = { GFont.class };
    @Override
    public Class<?>[] getValueClasses() {
        return VALUE_CLASSES;
    }

    public FontProp() {}

    public FontProp(Atom atom) {
        super(atom);
    }

    public FontProp(Atom atom, GFont font) {
        super(atom);
        setPropValue(font);
    }

    /**
     * Wraps the checked PropException in an InternalError, so constructors and setFont need no
     * throws clause.
     */
    public boolean setPropValue(GFont newValue) {
        try {
          return super.setPropValue(newValue);
        } catch (PropException e) {
          throw new InternalError(e.getMessage(),e);
        }
    }


    @Override
    public void validatePropType(Object newValue) throws PropTypeException {
        if (!(newValue instanceof GFont)) {
            throw new PropTypeException(this, "newValue not GFont");
        }
    }

    /**
     * Return GFont value
     * @return GFont
     */
    public GFont getFont() {
        GFont f = getPropValue();
        if (f == null) {
            f = GFont.DEFAULT;
        }
        return f;
    }

    /**
     * Set font value
     * @param font to set
     * @return true if value updated
     */
    public boolean setFont(GFont font) {
        return setPropValue(font);
    }

    /**
     * Writes GFont.DEFAULT when the value is null, so the transaction always carries a font.
     */
    @Override
    protected void appendPropValue(PropMgr sendMgr, SendTransaction t, Object value) {
        GFont font = (GFont) value;
        if (font == null) {
            font = GFont.DEFAULT;
        }
        font.a(t);
    }

    @Override
    public boolean initializeValue(PropMgr readMgr, ReadTransaction t) throws PropException {
        // Decodes a GFont from the transaction and stores it through the read-manager variant of
        // setPropValue.
        GFont font          = new GFont(t);
        return setPropValue(font,readMgr);
    }

  /**
   * Every index is rejected, because a font exposes no indexed parts.
   */
  @Override
  protected Object getPropValue0(Object value, int indexValue) throws Exception {
    throw new IllegalArgumentException("invalid index: " + indexValue);
  }

  @Override
  protected Object toNativeValue0(Object value, int indexValue) throws Exception {
    throw new IllegalArgumentException("invalid index: " + indexValue);
  }

  /**
   * Any parse failure is rethrown as a PropException that names the input string.
   */
  @Override
  public Object fromElementString(String string) throws PropException {
    try {
      return new GFont(string);
    } catch (Exception e) {
      throw new PropException(this, "fromElementString (" + string + ") error: " + e, e);
    }
  }

  @Override
  public String toElementString(Object nativeValue) {
    return ((GFont)nativeValue).getString();
  }

}
