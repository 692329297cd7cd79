package com.galvedor.prop.vs;

import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.GProp;

/**
 * Listener of a VSField. A property that holds a reference to a VSField and implements this interface is added as listener when the
 * reference is resolved.
 */
public interface IVSFieldListener
{
  /**
   * Returns the value type that suits this listener best, or null for any type.
   */
  default Value.Type getBestVSFieldValueType(VSRelativeReference<?> reference)
  {
    // Null leaves the field type unconstrained.
    return null;
  }

  void onResolved(VSRelativeReference<?> reference, VSField field);

  /**
   * The reference no longer points to this field.
   */
  void onBroken(VSRelativeReference<?> reference, VSField field);

  void onStateChanged(VSField field, IVSComponentState.State state, boolean added);

  /**
   * component is the container whose state changed, not this field.
   */
  void onParentStateChanged(IVSComponent component, IVSComponentState.State state, boolean added);

  /**
   * The value of the field has changed.
   *
   * @param field The field.
   * @param value The new value.
   * @param cause The property that set the value, or null.
   * @param postEventProcessing Where work can be queued to run once the change event has been processed.
   */
  void onValueChanged(VSField field, Value value, GProp<?> cause, IPostEventProcessing postEventProcessing);
}
