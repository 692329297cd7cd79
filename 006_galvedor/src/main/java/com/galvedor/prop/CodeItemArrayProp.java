/*
 * Keeps a list of code items as this property's value and changes that list in place. The same
 * list object is registered as the prop value, so every change ends with setChanged and
 * fireChanged rather than a new value. Items arrive through modifyPropValue, from a
 * ReadTransaction in initializeValue, or from "item" child elements in initializeProp. They leave
 * through appendPropValue and initializeElement in matching formats. When an owner is set, its
 * selection support is read before and adjusted after sort, insert and remove, so the same item
 * stays selected.
 */
package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Utilities;
import com.galvedor.event.PropValueEvent;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CodeItemArrayProp extends GProp<List<ICodeItem>> implements ICodeItemArrayContainer
{
  /**
   * getValueClasses reports List as the only accepted value class; validatePropType also checks
   * the element type.
   */
  private static final Class<?>[] valueClasses = new Class<?>[] { List.class };

  /**
   * Registered as the prop value through setPropValueIncognito, so replacing it also needs
   * re-registering, as clone does. Changes to the list are made while holding its monitor.
   */
  private ArrayList<CodeItemImpl> items;
  /**
   * Optional; while it is null, selection is never adjusted. clone resets it to null.
   */
  private ICodeItemsOwner owner;

  protected CodeItemArrayProp()
  {
    items = new ArrayList<>();
    setPropValueIncognito(items);
  }

  public CodeItemArrayProp(Atom descr)
  {
    super(descr);
    items = new ArrayList<>();
    setPropValueIncognito(items);
  }

  public void setOwner(ICodeItemsOwner owner)
  {
    this.owner = owner;
  }

  @Override
  public Class<?>[] getValueClasses()
  {
    return valueClasses;
  }

  @Override
  public CodeItemArrayProp clone()
  {
    try
    {
      // super.clone copies fields shallowly, so the clone would share this list until it is
      // replaced below.
      CodeItemArrayProp clone = (CodeItemArrayProp)super.clone();
      clone.owner = null;
      int count;
      CodeItemImpl[] items;

      // Takes a snapshot under the lock, so each item is cloned after the lock is released.
      synchronized(this.items)
      {
        count = this.items.size();
        items = this.items.toArray(new CodeItemImpl[count]);
      }

      ArrayList<CodeItemImpl> cloned = new ArrayList<>(count);

      // CodeItemImpl.clone returns the same instance for a String value and a new item with a
      // cloned KString otherwise.
      for(CodeItemImpl item : items)
        cloned.add(item.clone());

      clone.items = cloned;
      clone.setPropValueIncognito(cloned);
      return clone;
    }
    catch(CloneNotSupportedException ex)
    {
      throw new InternalError("Shouldn't be", ex);
    }
  }

  @Override
  public void validatePropType(Object var) throws PropTypeException
  {
    // Every element must be an ICodeItem; an empty list passes.
    if(!(var instanceof List))
      throw new PropTypeException(this, "Not a List<?>");

    for(Object item : (List<?>)var)
      if(!(item instanceof ICodeItem))
        throw new PropTypeException(this, "Not a List<ICodeItem>");
  }

  @Override
  protected int modifyPropValue(Object oldValue, Object newValue, PropMgr propMgr) throws PropException
  {
    try
    {
      List<ICodeItem> newItems = (List<ICodeItem>)newValue;
      CodeItemImpl[] curItems = null;

      synchronized(items)
      {
        // List.equals compares items with CodeItemImpl.equals, which checks code and value, so an
        // equal list returns 0 and fires nothing.
        if(items.equals(newItems))
          return 0;

        int count = items.size();

        // Keeps the old items so the ones left out of the new list can be disposed after the lock
        // is released.
        if(count > 0)
          curItems = items.toArray(new CodeItemImpl[count]);

        items.clear();

        // Foreign ICodeItem implementations are wrapped in a new CodeItemImpl with the same code
        // and value.
        for(ICodeItem item : newItems)
          if(item instanceof CodeItemImpl)
            items.add((CodeItemImpl)item);
          else
            items.add(new CodeItemImpl(item));
      }

      // Uses an identity check, so reused items survive. For example, old [a, b] and new [a, c]
      // disposes only b.
      if(curItems != null)
        for(CodeItemImpl item : curItems)
          if(items.stream().noneMatch(cur -> cur == item))
            item.dispose2();

      return 2;
    }
    catch(Throwable ex)
    {
      // Also wraps the ClassCastException thrown when newValue is not a List of ICodeItem.
      throw new PropException(this, "modifyPropertyValue error: " + ex, ex);
    }
  }

  @Override
  protected void appendPropValue(PropMgr propMgr, SendTransaction transaction, Object var)
  {
    PropCnr cnr = getParent();
    // KStrings are sent as plain text only when the parent is an IKStringPropOwner that does not
    // send HTML; otherwise they go as HTML, with type flag 1.
    boolean sendPlainText = (cnr instanceof IKStringPropOwner) && !((IKStringPropOwner)cnr).doSendHTML();


    synchronized(items)
    {
      // Wire format: an unsigned count, then one writeTo record per item. initializeValue reads
      // the same layout.
      transaction.appendUnsigned(items.size());

      for(CodeItemImpl item : items)
        item.writeTo(propMgr, sendPlainText, transaction);
    }
  }

  @Override
  public boolean initializeValue(PropMgr propMgr, ReadTransaction transaction)
  {
    boolean modified;
    CodeItemImpl[] curItems = null;

    synchronized(items)
    {
      int count = transaction.readUnsigned();

      // Contents are not compared. Only receiving 0 items while holding 0 counts as unchanged;
      // receiving 3 items always counts as modified.
      modified = (items.size() != count) || (count > 0);

      int curCount = items.size();

      if(curCount > 0)
        curItems = items.toArray(new CodeItemImpl[curCount]);

      items.clear();

      while(count-- > 0)
        items.add(new CodeItemImpl(transaction));
    }

    // Every old item is disposed, since all incoming items are newly built.
    if(curItems != null)
      for(CodeItemImpl item : curItems)
        item.dispose2();

    if(modified)
    {
      setChanged();
      fireChanged(null);
    }

    return modified;
  }

  @Override
  public void initializeProp(Element raw) throws PropException
  {
    boolean modified;

    synchronized(items)
    {
      // Reports a change if the list held anything before or if any item loads.
      modified = !items.isEmpty();
      items.clear();

      // Only direct child elements named "item" are read; other nodes are skipped.
      for(Node child = raw.getFirstChild(); child != null; child = child.getNextSibling())
        if(child instanceof Element)
          if(child.getNodeName().equals("item"))
          {
            try
            {
              items.add(new CodeItemImpl((Element)child));
              modified = true;
            }
            catch(KStringException ex)
            {
              // A failing item is logged and skipped, and the rest still load.
              ILog.SEVERE(getClass(), "Failed loading XML element", child, ex);
            }
          }

    }

    if(modified)
    {
      setChanged();
      fireChanged(null);
    }
  }

  @Override
  public void initializeElement(Element elem)
  {
    // Removes existing children first, so the element ends up mirroring exactly the current list.
    while(elem.hasChildNodes())
      elem.removeChild(elem.getLastChild());

    Document doc = elem.getOwnerDocument();

    for(CodeItemImpl item : items)
    {
      Element itemElem = doc.createElement("item");
      item.writeElement(itemElem);
      elem.appendChild(itemElem);
    }
  }

  /**
   * Old and new value in the event are the same live list, because it was already changed in
   * place. Listeners see only the current contents. Every caller here passes null.
   */
  private void fireChanged(PropMgr mgr)
  {
    PropValueEvent ev;

    if(mgr != null)
      ev = new PropValueEvent(this, items, items, mgr);
    else
      ev = new PropValueEvent(this, items, items);

    onEvent(ev);
  }

  @Override
  protected Object getPropValue0(Object var, int idx) throws Exception
  {
    throw new Exception("Not supported");
  }

  @Override
  protected Object toNativeValue0(Object var, int idx) throws Exception
  {
    throw new Exception("Not supported, value class = " + (var!=null?var.getClass().getName():"(value==null)"));
  }

  @Override
  public boolean isHTMLKStringSupported()
  {
    PropCnr cnr = getParent();
    // Defaults to true when the parent is not an IKStringArrayContainer.
    return (cnr instanceof IKStringArrayContainer) ? ((IKStringArrayContainer)cnr).isHTMLKStringSupported() : true;
  }

  @Override
  public int getItemCount()
  {
    return items.size();
  }

  @Override
  public ICodeItem[] getItems()
  {
    synchronized(items)
    {
      int count = items.size();
      // An empty list returns the shared ICodeItem.EMPTY instead of a new array.
      return count > 0 ? items.toArray(new ICodeItem[count]) : ICodeItem.EMPTY;
    }
  }

  @Override
  public KString[] getItemsAsKStrings()
  {
    synchronized(items)
    {
      int count = items.size();
      KString[] result = new KString[count];

      // Items with String values yield a new plain KString; KString values are returned as stored.
      while(count-- > 0)
        result[count] = items.get(count).getKString();

      return result;
    }
  }

  @Override
  public ICodeItem getItem(int index)
  {
    synchronized(items)
    {
      return items.get(index);
    }
  }

  @Override
  public int getItemIndex(ICodeItem item)
  {
    synchronized(items)
    {
      // indexOf uses equals, so a different object with the same code and value matches; the first
      // match wins.
      return (item != null) ? items.indexOf(item) : -1;
    }
  }

  @Override
  public void sortItems(final Locale locale, final boolean toUpperCase)
  {
    // An empty list returns without the read-only check and without an event.
    if(!items.isEmpty())
    {
      if(isPropReadOnly())
        throw new IllegalStateException("Container is read-only");

      ICodeItemsOwnerSelectionSupport sel = (owner != null) ? owner.getSelectionSupport() : null;
      int selIdx = -1;

      if(sel != null)
        selIdx = sel.getSelectedIndex();

      synchronized(items)
      {
        ICodeItem selected = null;

        // Remembers the selected item object so that its index can be found again after sorting.
        if((selIdx >= 0) && (selIdx < items.size()))
          selected = items.get(selIdx);

        // Falls back to Utilities.COLLATOR when no locale is given.
        final Collator collator = (locale != null) ? Collator.getInstance(locale) : Utilities.COLLATOR;

        items.sort((leftItem, rightItem) ->
        {
          // Compares plain text; KString values are compared by their getPLAINString rendering.
          // List.sort is stable, so equal keys keep their order.
          String left = leftItem.getString();
          String right = rightItem.getString();

          if(toUpperCase)
          {
            left = (locale != null) ? left.toUpperCase(locale) : left.toUpperCase();
            right = (locale != null) ? right.toUpperCase(locale) : right.toUpperCase();
          }

          return collator.compare(left, right);
        });

        // indexOf uses equals, so among equal duplicates the first position is chosen.
        if(selected != null)
          selIdx = items.indexOf(selected);
      }

      setChanged();
      fireChanged(null);

      // Selection is restored after the event. For example, [c, a, b] with index 0 ("c") selected
      // sorts to [a, b, c], and the selection is set to 2.
      if((sel != null) && (selIdx >= 0))
        sel.setSelection(selIdx);
    }
  }

  @Override
  public void addItem(ICodeItem item)
  {
    if(isPropReadOnly())
      throw new IllegalStateException("Container is read-only");

    CodeItemImpl itemImpl = (item instanceof CodeItemImpl) ? (CodeItemImpl)item : new CodeItemImpl(item);

    synchronized(items)
    {
      items.add(itemImpl);
    }

    setChanged();
    fireChanged(null);
  }

  @Override
  public void addItems(ICodeItem... items)
  {
    // Empty input returns silently, before the read-only check. The same holds for the other
    // addItems overloads.
    if(items.length > 0)
    {
      if(isPropReadOnly())
        throw new IllegalStateException("Container is read-only");

      synchronized(this.items)
      {
        for(ICodeItem item : items)
        {
          CodeItemImpl itemImpl = (item instanceof CodeItemImpl) ? (CodeItemImpl)item : new CodeItemImpl(item);
          this.items.add(itemImpl);
        }
      }

      setChanged();
      fireChanged(null);
    }
  }

  @Override
  public void addItems(Collection<ICodeItem> items)
  {
    if(!items.isEmpty())
    {
      if(isPropReadOnly())
        throw new IllegalStateException("Container is read-only");

      synchronized(this.items)
      {
        for(ICodeItem item : items)
        {
          CodeItemImpl itemImpl = (item instanceof CodeItemImpl) ? (CodeItemImpl)item : new CodeItemImpl(item);
          this.items.add(itemImpl);
        }
      }

      setChanged();
      fireChanged(null);
    }
  }

  @Override
  public void addItems(String... stringItems)
  {
    if(stringItems.length > 0)
    {
      if(isPropReadOnly())
        throw new IllegalStateException("Container is read-only");

      synchronized(items)
      {
        // CodeItemImpl(String) throws NullPointerException on a null entry. Entries before it stay
        // added, and no event is fired.
        for(String item : stringItems)

          items.add(new CodeItemImpl(item));
      }

      setChanged();
      fireChanged(null);
    }
  }

  @Override
  public void addItems(KString... stringItems)
  {
    if(stringItems.length > 0)
    {
      if(isPropReadOnly())
        throw new IllegalStateException("Container is read-only");

      synchronized(items)
      {
        for(KString item : stringItems)
          items.add(new CodeItemImpl(item));
      }

      setChanged();
      fireChanged(null);
    }
  }

  @Override
  public void insertItem(ICodeItem item, int beforeIndex)
  {
    if(isPropReadOnly())
      throw new IllegalStateException("Container is read-only");

    CodeItemImpl itemImpl = (item instanceof CodeItemImpl) ? (CodeItemImpl)item : new CodeItemImpl(item);
    ICodeItemsOwnerSelectionSupport sel = null;
    int selIdx = -1;

    synchronized(items)
    {
      // Index -1 appends and leaves the selection untouched.
      if(beforeIndex == -1)
        items.add(itemImpl);
      else
      {
        sel = (owner != null) ? owner.getSelectionSupport() : null;

        if(sel != null)
        {
          selIdx = sel.getSelectedIndex();

          // Inserting at or before the selection shifts it. For example, with selection 2,
          // inserting before 1 makes it 3, while inserting before 3 sets selIdx to -1 and the
          // selection is not touched.
          if(beforeIndex <= selIdx)
            ++selIdx;
          else
            selIdx = -1;
        }

        // ArrayList.add throws IndexOutOfBoundsException for an index below 0 or above the size.
        items.add(beforeIndex, itemImpl);
      }
    }

    setChanged();
    fireChanged(null);

    if((selIdx >= 0) && (sel != null))
      sel.setSelection(selIdx);
  }

  @Override
  public ICodeItem setItem(ICodeItem item, int index)
  {
    if(isPropReadOnly())
      throw new IllegalStateException("Container is read-only");

    CodeItemImpl itemImpl = (item instanceof CodeItemImpl) ? (CodeItemImpl)item : new CodeItemImpl(item);
    CodeItemImpl old;

    synchronized(items)
    {
      // ArrayList.set throws on a bad index and returns the replaced item.
      old = items.set(index, itemImpl);
    }

    // Storing the same instance again fires nothing and disposes nothing.
    if(old != itemImpl)
    {
      setChanged();
      fireChanged(null);

      if(old != null)
        old.dispose2();
    }

    // Returns the stored item, which may be a new wrapper, not the replaced one.
    return itemImpl;
  }

  @Override
  public ICodeItem removeItem(int index)
  {
    if(isPropReadOnly())
      throw new IllegalStateException("Container is read-only");

    CodeItemImpl item;
    Object setSelIdx = null;
    // Sentinel meanings: -2 leaves the selection alone, -1 clears it, and 0 or more sets it.
    int selIdx = -2;

    synchronized(items)
    {
      item = items.remove(index);
    }

    if(item != null)
    {
      ICodeItemsOwnerSelectionSupport sel = (owner != null) ? owner.getSelectionSupport() : null;

      if(sel != null)
      {
        selIdx = sel.getSelectedIndex();

        // Example with selection 4: removing 2 moves the selection to 3, removing 4 clears it, and
        // removing 5 leaves it.
        if(selIdx == index)
          selIdx = -1;
        else if(selIdx > index)
          selIdx--;
        else
          selIdx = -2;
      }

      setChanged();
      fireChanged(null);

      if(sel != null)
      {
        if(selIdx == -1)
          sel.clearSelection();
        else if(selIdx >= 0)
          sel.setSelection(selIdx);
      }

      // The removed item is disposed only after listeners are notified.
      item.dispose2();
    }

    return item;
  }

  @Override
  public int removeItem(ICodeItem atItem)
  {
    int index = -1;

    if(atItem != null)
    {
      ICodeItemsOwnerSelectionSupport sel = (owner != null) ? owner.getSelectionSupport() : null;
      // The selection is read before the lock is taken and applied after it is released.
      int selIdx = (sel != null) ? sel.getSelectedIndex() : -1;
      int idx = 0;
      CodeItemImpl item = null;

      synchronized(items)
      {
        for(Iterator<CodeItemImpl> it = items.iterator(); it.hasNext();)
        {
          CodeItemImpl curItem = it.next();

          // Matches by atItem.equals and removes the first match only. The result is its index, or
          // -1.
          if(atItem.equals(curItem))
          {
            // Read-only is checked only on a match, so a miss on a read-only prop returns -1
            // without throwing.
            if(isPropReadOnly())
              throw new IllegalStateException("Container is read-only");

            it.remove();
            item = curItem;
            break;
          }

          ++idx;
        }

        if(item != null)
          index = idx;
      }

      if(item != null)
      {
        setChanged();
        fireChanged(null);
      }

      if(sel != null)
      {
        // With no match, index stays -1, so if nothing is selected (-1) clearSelection still runs.
        if(index == selIdx)
          sel.clearSelection();
        else if((index >= 0) && (selIdx > index))
          sel.setSelection(selIdx - 1);
      }

      if(item != null)
        item.dispose2();
    }

    return index;
  }

  @Override
  public int removeItem(String atItem)
  {
    int index = -1;

    if(atItem != null)
    {
      ICodeItemsOwnerSelectionSupport sel = (owner != null) ? owner.getSelectionSupport() : null;
      int selIdx = (sel != null) ? sel.getSelectedIndex() : -1;
      int idx = 0;
      CodeItemImpl item = null;

      synchronized(items)
      {
        for(Iterator<CodeItemImpl> it = items.iterator(); it.hasNext();)
        {
          CodeItemImpl curItem = it.next();

          // Matches against getValue with String.equals, so only items with a String value can
          // match; a KString item with the same text does not.
          if(atItem.equals(curItem.getValue()))
          {
            if(isPropReadOnly())
              throw new IllegalStateException("Container is read-only");

            it.remove();
            item = curItem;
            break;
          }

          ++idx;
        }

        if(item != null)
          index = idx;
      }

      if(item != null)
      {
        setChanged();
        fireChanged(null);
      }

      if(sel != null)
      {
        if(index == selIdx)
          sel.clearSelection();
        else if((index >= 0) && (selIdx > index))
          sel.setSelection(selIdx - 1);
      }

      if(item != null)
        item.dispose2();
    }

    return index;
  }

  @Override
  public int removeItem(KString atItem)
  {
    int index = -1;

    if(atItem != null)
    {
      ICodeItemsOwnerSelectionSupport sel = (owner != null) ? owner.getSelectionSupport() : null;
      int selIdx = (sel != null) ? sel.getSelectedIndex() : -1;
      int idx = 0;
      CodeItemImpl item = null;

      synchronized(items)
      {
        for(Iterator<CodeItemImpl> it = items.iterator(); it.hasNext();)
        {
          CodeItemImpl curItem = it.next();

          // Matching uses KString.equals against the stored value.
          if(atItem.equals(curItem.getValue()))
          {
            if(isPropReadOnly())
              throw new IllegalStateException("Container is read-only");

            it.remove();
            item = curItem;
            break;
          }

          ++idx;
        }

        if(item != null)
          index = idx;
      }

      if(item != null)
      {
        setChanged();
        fireChanged(null);
      }

      if(sel != null)
      {
        if(index == selIdx)
          sel.clearSelection();
        else if((index >= 0) && (selIdx > index))
          sel.setSelection(selIdx - 1);
      }

      if(item != null)
        item.dispose2();
    }

    return index;
  }

  @Override
  public void removeAllItems(boolean keepSelection)
  {
    ICodeItemsOwnerSelectionSupport sel;
    int selIdx;
    CodeItemImpl[] curItems;

    synchronized(items)
    {
      // An empty list returns before the read-only check, and no event is fired.
      if(items.isEmpty())
        return;
      else if(isPropReadOnly())
        throw new IllegalStateException("Container is read-only");

      sel = (owner != null) ? owner.getSelectionSupport() : null;
      selIdx = (sel != null) ? sel.getSelectedIndex() : -1;
      curItems = items.toArray(new CodeItemImpl[items.size()]);
      items.clear();
    }

    setChanged();
    fireChanged(null);

    // With keepSelection true, the owner keeps its old selected index even though the list is now
    // empty.
    if(!keepSelection && (sel != null) && (selIdx >= 0))
      sel.clearSelection();

    for(CodeItemImpl item : curItems)
      item.dispose2();
  }

}
