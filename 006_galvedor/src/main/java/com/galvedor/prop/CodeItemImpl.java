/*
 * One list entry: an optional code string plus a value that is either a plain String or a KString.
 * The public constructors reject a null value. Items are built from values, copied from another
 * ICodeItem, read from a transaction record, or read from an XML element. writeTo and writeElement
 * produce the formats those readers expect. dispose2 releases a KString value once the owning list
 * drops the item.
 */
package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import org.w3c.dom.Element;

public class CodeItemImpl implements ICodeItem, Cloneable
{
  private final String code;

  /**
   * Either a KString or a plain String
   */
  private final Object value;

  /**
   * Copies both references as they are, without a null check and without cloning a KString.
   */
  CodeItemImpl(ICodeItem copyFrom)
  {
    this.code = copyFrom.getCode();
    this.value = copyFrom.getValue();
  }

  public CodeItemImpl(String stringOnly)
  {
    if(stringOnly == null)
      throw new NullPointerException("Item value is null");

    code = null;
    value = stringOnly;
  }

  public CodeItemImpl(String code, String value)
  {
    if(value == null)
      throw new NullPointerException("Item value is null");

    this.code = code;
    this.value = value;
  }

  public CodeItemImpl(KString stringOnly)
  {
    if(stringOnly == null)
      throw new NullPointerException("Item value is null");

    code = null;
    value = stringOnly;
  }

  public CodeItemImpl(String code, KString value)
  {
    if(value == null)
      throw new NullPointerException("Item value is null");

    this.code = code;
    this.value = value;
  }

  CodeItemImpl(ReadTransaction transaction)
  {
    // Record layout: a flag byte, then the text, then the code if bit 0x80 is set. The low 7 bits
    // give the type: 0 is a plain String, 1 is HTML. For example, flags 0x81 yields an HTML
    // KString with a code.
    int flags = transaction.readByte();
    String str = transaction.readString();
    code = ((flags & 0x80) != 0) ? transaction.readString() : null;

    Object resVal;

    switch(flags & 127)
    {
      case 0:
        resVal = str;
        break;

      case 1:
        try
        {
          resVal = new KString(KString.Type.HTML, str);
        }
        catch(KStringException ex)
        {
          // If the HTML does not parse, the raw text becomes a plain KString.
          ILog.SEVERE(getClass(), "Failed reading HTML KString from transaction", str, ex);
          resVal = KString.newPlainKString(str);
        }
        break;

      default:
        // An unknown type keeps the text as a plain String.
        ILog.SEVERE(getClass(), "Invalid Code Item type: " + flags);
        resVal = str;
        break;
    }

    value = resVal;
  }

  CodeItemImpl(Element elem) throws KStringException
  {
    code = GProp.getAttribute(elem, "code");

    String enc = GProp.getAttribute(elem, "string");
    // A "string" attribute takes precedence; otherwise a KString is built from the element.
    // writeElement writes one form or the other.
    value = (enc != null) ? enc : KString.createKString(elem);
  }

  void writeTo(PropMgr propMgr, boolean plain, SendTransaction transaction)
  {
    // In plain mode a KString is sent as type 0, so the reader rebuilds it as a String value.
    int flags = (code != null) ? 0x80 : 0;
    String str;

    if(value instanceof KString)
    {
      if(plain)
        str = ((KString)value).getPLAINString(propMgr.getProvider());
      else
      {
        flags |= 1;
        str = ((KString)value).getHTMLString(propMgr.getProvider());
      }
    }
    else
      str = (String)value;

    transaction.appendByte(flags);
    transaction.appendString(str);

    if(code != null)
      transaction.appendString(code);
  }

  void writeElement(Element elem)
  {
    if(code != null)
      elem.setAttribute("code", code);

    if(value instanceof String)
      elem.setAttribute("string", (String)value);
    else
      ((KString)value).toElement(elem);
  }

  void dispose2()
  {
    if(value instanceof KString)
      ((KString)value).dispose();
  }

  @Override
  public CodeItemImpl clone()
  {
    // A String value is immutable, so the item itself is shared.
    if(value instanceof String)
      return this;

    return new CodeItemImpl(code, ((KString)value).clone());
  }

  @Override
  public boolean equals(Object var)
  {
    if(var == this)
      return true;
    else if(var instanceof ICodeItem)
    {
      String otherCode = ((ICodeItem)var).getCode();

      // The codes must be equal or both null, and then the values must be equal. A String value
      // never equals a KString value.
      return ((otherCode != null) ? otherCode.equals(code) : (code == null))
          && value.equals(((ICodeItem)var).getValue());
    }

    return false;
  }

  @Override
  public boolean hasCode()
  {
    return code != null;
  }

  @Override
  public boolean isKString()
  {
    return value instanceof KString;
  }

  @Override
  public String getCode()
  {
    return code;
  }

  @Override
  public String getString()
  {
    // A KString value is rendered with getPLAINString(null).
    return (value instanceof String) ? (String)value : ((KString)value).getPLAINString(null);
  }

  @Override
  public KString getKString()
  {
    // A String value gets a new plain KString on each call.
    return (value instanceof KString) ? (KString)value : KString.newPlainKString((String)value);
  }

  @Override
  public Object getValue()
  {
    return value;
  }

}
