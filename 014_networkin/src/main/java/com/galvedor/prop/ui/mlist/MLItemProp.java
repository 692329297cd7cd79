package com.galvedor.prop.ui.mlist;

import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;

/**
 * The property by which the client shows an {@link MLItem} of an {@link MLGroup}. It is the trigger of the VS action
 * its item fires.
 */
public class MLItemProp extends PropCnr {
  private MLItem contentItem;

  /**
   * Leaves contentItem null, as in a copy received from the remote side.
   */
  public MLItemProp() {
    super();
  }

  public MLItemProp(Atom id, MLItem contentItem) {
    super(id);
    this.contentItem = contentItem;
    // The item is read once, here. Setter calls on it afterwards are not shown until the items are
    // created again.
    contentItem.fillProp(this);
  }

  /**
   * @return the item shown, null in a copy received from the remote side
   */
  public MLItem getContentItem() {
    return contentItem;
  }

  @Override
  public void onRemoteEvent(RemoteEvent event) {
    // Only action events are handled here. Others get the container's default handling.
    if (event.getLocalID() != UIComp.REMOTE_ACTION_EVENT) {
      super.onRemoteEvent(event);
      return;
    }
    if (contentItem != null)
      contentItem.onAction();
    // The item's own listeners run first. Then the nearest enclosing MLGroup may fire its VS
    // action.
    for (PropCnr p = getParent(); p != null; p = p.getParent())
      if (p instanceof MLGroup) {
        ((MLGroup) p).onItemAction(this);
        break;
      }
  }
}
