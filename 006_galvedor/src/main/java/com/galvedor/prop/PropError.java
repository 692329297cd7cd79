package com.galvedor.prop;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The errors of a property: error items with unique identifiers.
 * <p>
 * Items whose identifier starts with {@link PropVerificationError#ID_PREFIX} come from the verification of the property
 * tree and are replaced as a whole by {@link #assign(PropVerificationError[])}.
 */
public final class PropError implements Cloneable {
	/**
	 * assign replaces the list as a whole, so every access goes through a synchronized method.
	 */
	private ArrayList<IPropErrorItem> items = new ArrayList<IPropErrorItem>(2);

	public PropError(IPropErrorItem item) {
		this.items.add(item);
	}

	/**
	 * Reads the error items written by {@link #appendTo(Element)}.
	 * @param elem the element
	 */
	public PropError(Element elem) {
		for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && "item".equals(child.getNodeName())) {
				Element e = (Element)child;
				String fixes = GProp.getAttribute(e, "quickFixes");
				// severity must be an integer, or parseInt throws NumberFormatException. Fixes are
				// split on commas, so a fix name must not contain one. An empty or missing
				// attribute gives no fixes.
				addItem(new PropErrorItem(e.getAttribute("id"), e.getAttribute("message"), Integer.parseInt(e.getAttribute("severity")),
						fixes == null || fixes.isEmpty() ? null : fixes.split(",")));
			}
		}
	}

	/**
	 * Adds an item, replacing an item with the same identifier.
	 * @param item the item
	 * @return false if an equal item is already present
	 */
	public synchronized boolean addItem(IPropErrorItem item) {
		for (int i = 0, n = this.items.size(); i < n; i++) {
			IPropErrorItem old = this.items.get(i);
			// Identifiers are unique. A different item with the same identifier takes the old
			// item's position.
			if (old.getID().equals(item.getID())) {
				if (old.equals(item)) return false;
				this.items.set(i, item);
				return true;
			}
		}
		this.items.add(item);
		return true;
	}

	/**
	 * Returns an item.
	 * @param id the identifier, or null for the item of the highest severity
	 * @return the item, or null if not found
	 */
	public synchronized IPropErrorItem get(String id) {
		IPropErrorItem found = null;
		for (IPropErrorItem item: this.items) {
			if (id == null) {
				// Strict > keeps the first of several items with the same highest severity.
				if (found == null || item.getSeverity() > found.getSeverity()) found = item;
			} else if (id.equals(item.getID())) {
				return item;
			}
		}
		return found;
	}

	/**
	 * Removes an item.
	 * @param id the identifier, or null to remove all items
	 * @return true if an item was removed
	 */
	public synchronized boolean removeItem(String id) {
		if (id == null) {
			// Reports whether anything was present before clearing.
			boolean removed = !this.items.isEmpty();
			this.items.clear();
			return removed;
		}
		for (int i = 0, n = this.items.size(); i < n; i++) {
			if (id.equals(this.items.get(i).getID())) {
				// Identifiers are unique, so the first match is the only one.
				this.items.remove(i);
				return true;
			}
		}
		return false;
	}

	public synchronized boolean isEmpty() {
		return this.items.isEmpty();
	}

	/**
	 * Returns the highest severity of the items.
	 * @return the severity, or -1 if there are no items
	 */
	public synchronized int getSeverity() {
		int severity = -1;
		for (IPropErrorItem item: this.items) {
			if (item.getSeverity() > severity) severity = item.getSeverity();
		}
		return severity;
	}

	public synchronized IPropErrorItem[] getAll() {
		return this.items.toArray(new IPropErrorItem[this.items.size()]);
	}

	/**
	 * Replaces the items of an earlier verification with the items of the given verification errors.
	 * @param errors the verification errors of the property
	 * @return true if the items changed
	 */
	public synchronized boolean assign(PropVerificationError[] errors) {
		// Non-verification items come first in their old order, then the verification items in
		// array order.
		ArrayList<IPropErrorItem> newItems = new ArrayList<IPropErrorItem>(this.items.size() + errors.length);
		for (IPropErrorItem item: this.items) {
			if (!item.getID().startsWith(PropVerificationError.ID_PREFIX)) newItems.add(item);
		}
		for (PropVerificationError error: errors) {
			newItems.add(error.getPropErrorItem());
		}
		// ArrayList.equals depends on order, so the same items in another order count as a change.
		if (newItems.equals(this.items)) return false;
		this.items = newItems;
		return true;
	}

	/**
	 * Tells if an item reports a circular extends reference.
	 * @return true if found
	 */
	public synchronized boolean hasCircularReferencesError() {
		for (IPropErrorItem item: this.items) {
			// Both conditions are needed: the extends framework identifier and the
			// circular-reference message prefix.
			if (PropCnr.EXTENDS_FRAMEWORK_ERROR_ID.equals(item.getID()) && item.getMessage().startsWith(ExtendsCircularReferenceFinder.CIRCULAR_ERROR)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the items as "item" child elements.
	 * @param elem the target element
	 */
	public synchronized void appendTo(Element elem) {
		for (IPropErrorItem item: this.items) {
			Element e = elem.getOwnerDocument().createElement("item");
			e.setAttribute("id", item.getID());
			e.setAttribute("severity", Integer.toString(item.getSeverity()));
			e.setAttribute("message", item.getMessage());
			if (item instanceof PropErrorItem) {
				String[] fixes = ((PropErrorItem)item).getQuickFixes();
				// No attribute is written for no fixes. The reading constructor treats a missing
				// attribute the same way.
				if (fixes.length > 0) e.setAttribute("quickFixes", String.join(",", fixes));
			}
			elem.appendChild(e);
		}
	}

	@Override
	public synchronized PropError clone() {
		try {
			PropError clone = (PropError)super.clone();
			// The clone gets its own list so that adding or removing items does not affect the
			// original. The items themselves are shared.
			clone.items = new ArrayList<IPropErrorItem>(this.items);
			return clone;
		} catch (CloneNotSupportedException ex) {
			throw new InternalError("Shouldn't be", ex);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof PropError)) return false;
		// Each snapshot is taken under its own lock, so this method never holds both monitors at
		// once.
		IPropErrorItem[] mine = getAll(), others = ((PropError)obj).getAll();
		if (mine.length != others.length) return false;
		// Order does not matter, so [a, b] equals [b, a]. Because identifiers are unique, equal
		// lengths plus every item found means the same items.
		OUTER: for (IPropErrorItem item: mine) {
			for (IPropErrorItem other: others) {
				if (item.equals(other)) continue OUTER;
			}
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		for (IPropErrorItem item: getAll()) {
			// A sum does not depend on order, which matches equals.
			hash += item.hashCode();
		}
		return hash;
	}

	@Override
	public synchronized String toString() {
		return this.items.toString();
	}
}
