/*
 * Resolves a relative reference to a UI component's numeric ID and caches that ID as the object of
 * the ReferenceString. The cache is cleared on errors, and it is cleared and then refilled on
 * clear-cache events and when the reference resolves. Clearing happens only while the parent's
 * reference tree is valid. On the wire only the ID is written, as a long, and reading skips that
 * long.
 */
package com.galvedor.prop.ui;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.GEvent;
import com.galvedor.prop.AbstractBaseRelativeReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ReferenceString;

/**
 * The AbstractUICompRelativeReference
 *
 * @param <TARGET>
 */
public abstract class AbstractUICompRelativeReference<TARGET extends IUICompRelativeTarget> extends AbstractBaseRelativeReference<TARGET> {
  public AbstractUICompRelativeReference() {
    super();
  }

  public AbstractUICompRelativeReference(Atom id) {
    super(id);
  }

  public AbstractUICompRelativeReference(Atom id, String url) {
    super(id, url);
  }

  @Override
  public AbstractUICompRelativeReference<TARGET> clone() {
    // Resolves and caches the ID before the parent class clones this reference.
    resolveComponentID();
    return (AbstractUICompRelativeReference<TARGET>) super.clone();
  }

  /**
   * Clears the cached component ID so that it is resolved again when next needed.
   */
  public void resetComponentID() {
    clearCachedComponentID();
  }

  @Override
  protected void appendPropValue(PropMgr mgr, SendTransaction trans, Object v) {
    trans.appendLong(resolveComponentID());
  }

  @Override
  public boolean initializeValue(PropMgr mgr, ReadTransaction reader) {
    reader.readLong();
    // The long written by appendPropValue is consumed but not used, and false is returned.
    return false;
  }

  /**
   * Returns 0 when there is no reference string. When no target is found it caches 0 as well, so
   * it keeps returning 0 until the cache is cleared.
   */
  private synchronized int resolveComponentID() {
    int id = 0;

    ReferenceString line = getReferenceString();
    if (line != null) {
      Integer res = (Integer) line.getObject();

      if (res != null) {
        id = res;
      } else {
        IUICompRelativeTarget target = getTargetReference();

        id = target != null ? target.getComponentID() : 0;
        line.setObject(id);
      }
    }

    return id;
  }

  private void clearCachedComponentID() {
    if (isPropReferenceTreeValid()) {
      ReferenceString line = getReferenceString();
      if (line != null) {
        line.setObject(null);
      }
    }
  }

  @Override
  public void onEventSelf(GEvent gevent) {
    if (gevent.isClearCacheEvent()) {
      clearCachedComponentID();
      // Clearing first makes resolveComponentID look up the target again instead of returning the
      // cached value.
      resolveComponentID();
    }

    super.onEventSelf(gevent);
  }

  @Override
  protected void informResolved() {
    clearCachedComponentID();
    resolveComponentID();
  }

  @Override
  protected void informError() {
    clearCachedComponentID();
  }
  
  @Override
  public final boolean isPropReferenceTreeValid() {
    PropCnr parent = getParent();
    // Requires a parent that is not communicating and has a valid reference tree
    return parent != null && !parent.isPropCommunicating() && parent.isPropReferenceTreeValid();
  }

  @Override
  protected final String getReferenceString(IPropCnr msb) {
    return msb != null ? msb.getReferencePropName() : null;
  }

  @Override
  protected final String getScopeErrorMessage(TARGET target, PropCnr msb) {
    return "Target reference (" + getReferenceString(target) + ") is not a child of the base UI container (" + getReferenceString(msb) + ")";
  }
}
