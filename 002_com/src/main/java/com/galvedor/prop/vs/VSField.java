package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.Value;
import com.galvedor.event.PropValueEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.text.KString;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

/**
 * A field of a VirtualSpace: it holds a value of one {@link Value.Type}, and a message (an error, a warning or an information)
 * shown with the components bound to the field.
 * <p>
 * In XML the type is the attribute "type" (a Value.Type name, String when missing) and the value the attribute "value" (null when
 * missing). A change of the value is told to the field listeners, to the listeners of the table when the field is a cell, and
 * then fired as a {@link PropValueEvent} (old and new value) from the field up through its VirtualSpace.
 */
public class VSField extends VSComponent
{
  /**
   * Shared empty array, returned when there are no listeners and used as the toArray type.
   */
  private static final IVSFieldListener[] NO_LISTENERS = new IVSFieldListener[0];

  // Message types, as IUIComp: 2 error, 1 warning, 0 information, -1 none
  private static final int MESSAGE_ERROR = 2;
  private static final int MESSAGE_NONE = -1;

  private Value.Type type;
  private Value value;
  private KString message;
  private int messageType = MESSAGE_NONE;
  private CopyOnWriteArrayList<IVSFieldListener> listeners;

  public VSField()
  {
    super();
  }

  public VSField(Atom name)
  {
    super(name);
  }

  /**
   * Creates a field of the type of the value.
   */
  VSField(Atom name, Value value)
  {
    super(name);
    if (value != null)
    {
      this.type = value.type;
      this.value = value;
    }
  }

  /**
   * Creates a field of a type, with a value that is converted to the type when it can be, or else kept as it is.
   */
  VSField(Atom name, Value.Type type, Value value)
  {
    super(name);
    this.type = type;
    if (value != null && value.type != type)
    {
      // Converted without locale info. When conversion fails, the value keeps its own type, so the
      // field can hold a value whose type differs from the field type.
      Value converted = Value.ofType(value.value, type, null);
      if (converted != null)
        value = converted;
      else
        ILog.WARNING(getClass(), "Value of type " + value.type + " kept in field of type " + type, "Value: " + value);
    }
    this.value = value;
  }

  @Override
  public VSField clone()
  {
    VSField clone = (VSField) super.clone();
    // The clone starts with no listeners. addFieldListener creates its own list, so changes to the
    // clone never reach listeners of the original.
    clone.listeners = null;
    if (value != null)
      clone.value = value.clone();
    return clone;
  }

  /**
   * Returns the row of this field when it is a table cell, or null.
   */
  VSRow getRow()
  {
    PropCnr parent = getParent();
    return parent instanceof VSRow ? (VSRow) parent : null;
  }

  // ---- value

  private Value.Type getType()
  {
    Value.Type type = this.type;
    // A field with no type is a String field, the same default as the XML "type" attribute.
    return type != null ? type : Value.Type.String;
  }

  /**
   * Returns the value, a null value of the field type if the field has no value.
   */
  public Value getRawValue()
  {
    Value value = this.value;
    // Never returns null: a missing value becomes the null value of the field type.
    return value != null ? value : getType().nullValue;
  }

  public boolean isNull()
  {
    Value value = this.value;
    return value == null || value.isNull();
  }

  private LocaleInfo getLocaleInfo()
  {
    IAppSessionGyro gyro = getAppSessionGyro();
    EnvProps env = gyro != null ? gyro.getEnvironment() : null;
    return env != null ? env.getLocale() : null;
  }

  /**
   * Returns the value converted to a type.
   *
   * @throws ValueConversionException If the value cannot be converted.
   */
  public Object getValue(Value.Type type) throws ValueConversionException
  {
    Value value = getRawValue();
    // A null value is returned as null whatever the requested type, and a value of the requested
    // type is returned without conversion.
    if (value.value == null || value.type == type)
      return value.value;
    Value converted = Value.ofType(value.value, type, getLocaleInfo());
    if (converted == null)
      throw new ValueConversionException("Value of field " + getPropName() + " (" + value.type + " \"" + value + "\") cannot be converted to "
          + type);
    return converted.value;
  }

  /**
   * Returns the value converted to a type, or null if it is null or cannot be converted.
   */
  private Object get(Value.Type type)
  {
    try
    {
      // A failed conversion is logged and returns null, so the get_ methods cannot tell a null
      // value from an unconvertible one.
      return getValue(type);
    }
    catch (ValueConversionException ex)
    {
      ILog.WARNING(getClass(), ex.getMessage(), this);
      return null;
    }
  }

  public String get_String()
  {
    return (String) get(Value.Type.String);
  }

  /**
   * Returns the value as a string for a property that reads the field.
   *
   * @param requestor The property reading the field.
   * @throws ValueConversionException If the value cannot be converted.
   */
  public String get_String(GProp<?> requestor) throws ValueConversionException
  {
    return (String) getValue(Value.Type.String);
  }

  public Boolean get_Boolean()
  {
    return (Boolean) get(Value.Type.Boolean);
  }

  public Integer get_Integer()
  {
    return (Integer) get(Value.Type.Integer);
  }

  public Long get_Long()
  {
    return (Long) get(Value.Type.Long);
  }

  public Double get_Double()
  {
    return (Double) get(Value.Type.Double);
  }

  public boolean set_String(String value) throws ValueConversionException
  {
    // All typed setters convert to the field type and pass no cause, except set_Long with a cause.
    return setValue(value, true, null);
  }

  public boolean set_KString(KString value) throws ValueConversionException
  {
    return setValue(value, true, null);
  }

  public boolean set_Boolean(Boolean value) throws ValueConversionException
  {
    return setValue(value, true, null);
  }

  public boolean set_Integer(Integer value) throws ValueConversionException
  {
    return setValue(value, true, null);
  }

  public boolean set_Long(Long value) throws ValueConversionException
  {
    return setValue(value, true, null);
  }

  public boolean set_Long(Long value, GProp<?> cause) throws ValueConversionException
  {
    return setValue(value, true, cause);
  }

  public boolean set_Double(Double value) throws ValueConversionException
  {
    return setValue(value, true, null);
  }

  public boolean set_LocalDateTime(LocalDateTime value) throws ValueConversionException
  {
    return setValue(value, true, null);
  }

  /**
   * Sets the value.
   *
   * @param value The new value: a {@link Value}, a Java object of one of the value types, or null.
   * @param convert True to convert a value of another type to the field type, false to accept only values of the field type.
   * @param cause The property that sets the value, or null.
   * @return true if the value was changed.
   * @throws ValueConversionException If the value cannot be converted to the field type.
   */
  public boolean setValue(Object value, boolean convert, GProp<?> cause) throws ValueConversionException
  {
    return setFieldValue(toFieldValue(value, convert), cause);
  }

  private Value toFieldValue(Object object, boolean convert) throws ValueConversionException
  {
    Value.Type type = getType();
    Value value = object instanceof Value ? (Value) object : null;
    Object raw = value != null ? value.value : object;
    // A null object, or a Value holding null, gives the null value of the field type without any
    // conversion.
    if (raw == null)
      return type.nullValue;
    // A Value of the field type is kept as given.
    if (value != null && value.type == type)
      return value;
    Value.Type rawType = value != null ? value.type : Value.getValueType(raw);
    // A plain Java object of the field type is wrapped, not converted.
    if (rawType == type)
      return new Value(raw);
    if (!convert)
      throw new ValueConversionException("Value of type " + rawType + " not accepted by field " + getPropName() + " of type " + type);
    try
    {
      // Strings are parsed with the session locale, except for KString fields, which go through
      // ofType. Parse failures surface as ValueConversionException.
      if (raw instanceof String && type != Value.Type.KString)
        return Value.parseValue((String) raw, type, null, getLocaleInfo());
    }
    catch (ParseException | IllegalArgumentException ex)
    {
      throw new ValueConversionException("Field " + getPropName() + ": \"" + raw + "\" is not a valid " + type + " value", ex);
    }
    Value converted = Value.ofType(raw, type, getLocaleInfo());
    // ofType returns null when there is no conversion to the field type.
    if (converted == null)
      throw new ValueConversionException("Field " + getPropName() + ": " + raw + " cannot be converted to " + type);
    return converted;
  }

  private boolean setFieldValue(Value newValue, GProp<?> cause)
  {
    Value oldValue;
    // The compare and the assignment share one lock, so concurrent setters each see the value the
    // other left. Notifications run outside the lock.
    synchronized (this)
    {
      oldValue = getRawValue();
      // An equal value is not a change: no listener call, no event, and the result is false.
      if (Value.equals(oldValue, newValue))
        return false;
      value = newValue;
    }
    setChanged();
    PropValueEvent event = new PropValueEvent(this, newValue, oldValue, cause);
    // Order: field listeners, then the table for a cell, then the event up through the
    // VirtualSpace. A failing listener is logged and does not stop the rest.
    for (IVSFieldListener listener : getFieldListeners())
    {
      try
      {
        listener.onValueChanged(this, newValue, cause, event);
      }
      catch (Throwable t)
      {
        ILog.SEVERE(getClass(), "Failed onValueChanged", listener, this, t);
      }
    }
    VSRow row = getRow();
    VSTable table = row != null ? row.getTable() : null;
    if (table != null)
      table.fireCellValueChanged(this, newValue, cause, event);
    onEvent(event);
    return true;
  }

  // ---- message

  /**
   * Sets the message of the field.
   *
   * @param message The message, or null to clear it.
   * @param messageType 2 for an error, 1 for a warning, 0 for an information.
   */
  public void setMessage(KString message, int messageType)
  {
    synchronized (this)
    {
      // A null message always means no message, whatever type is passed.
      if (message == null)
        messageType = MESSAGE_NONE;
      // Same message and type: no state change is fired.
      if (messageType == this.messageType && (message == null ? this.message == null : message.equals(this.message)))
        return;
      this.message = message;
      this.messageType = messageType;
    }
    setChanged();
    // The flag is true when a message is set and false when it is cleared.
    fireStateChanged(IVSComponentState.State.MESSAGE, message != null);
  }

  /**
   * Sets the message of a failed conversion as error message.
   */
  public void setMessage(ValueConversionException ex)
  {
    // A null exception clears the message.
    setErrorMessage(ex != null ? ex.getMessage() : null);
  }

  /**
   * Sets an error message, or clears the message if null.
   */
  public void setErrorMessage(String message)
  {
    setMessage(message != null ? KString.newPlainKString(message) : null, MESSAGE_ERROR);
  }

  public void clearMessage()
  {
    setMessage(null, MESSAGE_NONE);
  }

  /**
   * Returns the message, or null.
   */
  public KString getMessage()
  {
    return message;
  }

  /**
   * Returns the message type: 2 error, 1 warning, 0 information, -1 no message.
   */
  public int getMessageType()
  {
    return messageType;
  }

  // ---- listeners

  public IVSFieldListener[] getFieldListeners()
  {
    CopyOnWriteArrayList<IVSFieldListener> listeners = this.listeners;
    // Returns a snapshot array, so listeners added or removed during a notification do not affect
    // it.
    return listeners != null ? listeners.toArray(NO_LISTENERS) : NO_LISTENERS;
  }

  public boolean addFieldListener(IVSFieldListener listener)
  {
    synchronized (this)
    {
      // The list is created under the lock so two first additions cannot each create one.
      // addIfAbsent ignores duplicates and returns false for them.
      if (listeners == null)
        listeners = new CopyOnWriteArrayList<>();
    }
    return listeners.addIfAbsent(listener);
  }

  public boolean removeFieldListener(IVSFieldListener listener)
  {
    CopyOnWriteArrayList<IVSFieldListener> listeners = this.listeners;
    return listeners != null && listeners.remove(listener);
  }

  @Override
  protected void notifyStateChanged(IVSComponentState.State state, boolean added)
  {
    // Field listeners are told first, then the table when the field is a cell.
    for (IVSFieldListener listener : getFieldListeners())
      listener.onStateChanged(this, state, added);
    VSRow row = getRow();
    VSTable table = row != null ? row.getTable() : null;
    if (table != null)
      table.fireCellStateChanged(this, state, added);
  }

  @Override
  protected void notifyParentStateChanged(IVSComponent source, IVSComponentState.State state, boolean added)
  {
    // Parent state changes go only to the field listeners, not to the table.
    for (IVSFieldListener listener : getFieldListeners())
      listener.onParentStateChanged(source, state, added);
  }

  // ---- XML

  @Override
  public void initializeProp(Element elem) throws PropException
  {
    super.initializeProp(elem);
    String typeName = GProp.getAttribute(elem, "type");
    // A missing "type" means String, and an unknown type name is a PropException.
    Value.Type type = Value.Type.String;
    if (typeName != null)
    {
      type = Value.getType(typeName);
      if (type == null)
        throw new PropException(this, "Invalid value type \"" + typeName + "\"");
    }
    this.type = type;
    String valueString = GProp.getAttribute(elem, "value");
    try
    {
      // A missing "value" or null="true" gives the null value of the type. Otherwise the Value
      // reads the element, and any failure becomes a PropException carrying the raw string.
      this.value = valueString == null || "true".equals(GProp.getAttribute(elem, "null")) ? type.nullValue : new Value(elem);
    }
    catch (Exception ex)
    {
      throw new PropException(this, "Invalid " + type + " value \"" + valueString + "\"", ex);
    }
  }

  @Override
  protected void initializeElement(Element elem)
  {
    super.initializeElement(elem);
    try
    {
      // A field without a value writes the null value of its type. Write failures are logged, not
      // thrown.
      getRawValue().initialize(elem);
    }
    catch (Exception ex)
    {
      ILog.SEVERE(getClass(), "Failed writing value", this, ex);
    }
  }
}
