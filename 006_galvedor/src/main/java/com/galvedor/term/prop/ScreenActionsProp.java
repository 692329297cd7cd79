/*
 * Holds a screen's action entries and hands out its ScreenActionProp children as an array that is
 * built on first use and kept until updateCachedValues drops it. Actions resolve references
 * against the fields of the nearest enclosing ScreenProp, found by walking up the parent chain.
 */
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;

public class ScreenActionsProp extends PropCnr
{
    /**
     * Null means stale; the next getActions call rebuilds it.
     */
    private ScreenActionProp actionCache[];

    public ScreenActionsProp()
    {
        super();
    }

    public ScreenActionsProp(Atom atom)
    {
        super(atom);
    }

    /**
     * Return the screen props containing this property.
     */
    public ScreenProp getScreen()
    {
        for (PropCnr parent = getParent(); parent != null; parent = parent.getParent())
        {
            if (parent instanceof ScreenProp)
                return (ScreenProp)parent;
        }
        return null;
    }

    protected void updateCachedValues()
    {
        // Clearing first makes getActions below rescan the current children, so only actions
        // present now are refreshed.
        actionCache = null;
        ScreenActionProp actions[] = getActions();
        for (ScreenActionProp action : actions)
            action.updateCachedValues();
    }

    public ScreenActionProp[] getActions()
    {
        ScreenActionProp actions[] = actionCache;
        if (actions == null)
        {
            synchronized(this)
            {
                ArrayList<ScreenActionProp> list = new ArrayList<ScreenActionProp>(getPropCount());
                for (GProp entry : getProps())
                {
                    if (entry instanceof ScreenActionProp)
                        list.add((ScreenActionProp)entry);
                }
                // Child order is kept and children of other types are skipped; an empty container
                // yields a zero-length array, not null.
                actions = actionCache = list.toArray(new ScreenActionProp[list.size()]);
            }
        }
        return actions;
    }

    public PropCnr getPropBaseReference()
    {
        // Without a ScreenProp ancestor the container itself serves as the base.
        ScreenProp screenProp = getScreen();
        return screenProp != null ? screenProp.getFields() : this;
    }
}
