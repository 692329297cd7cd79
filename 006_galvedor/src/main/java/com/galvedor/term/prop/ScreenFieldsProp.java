/*
 * Holds a screen's field entries and hands out its ScreenFieldProp children as a cached array,
 * rebuilt after updateCachedValues clears it. It finds the enclosing ScreenProp by walking up the
 * parents and forwards virtual-space lookups to it, returning null when there is no such ancestor.
 */
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.ArrayList;

public class ScreenFieldsProp extends PropCnr
{
    /**
     * Caching of all fields for optimized performance.
     */
    private ScreenFieldProp fieldCache[];

    public ScreenFieldsProp()
    {
        super();
    }

    public ScreenFieldsProp(Atom atom)
    {
        super(atom);
    }

    protected void updateCachedValues()
    {
        // Dropping the cache before getFields makes the rescan see the current children; each
        // field then refreshes its own cached values.
        this.fieldCache = null;
        ScreenFieldProp fields[] = getFields();
        for (ScreenFieldProp field : fields)
            field.updateCachedValues();
    }

    /**
     * Get all ScreenFieldProp children of this container, built once and cached
     * until updateCachedValues is called.
     */
    public ScreenFieldProp[] getFields()
    {
        // The cache is read once into a local, so a concurrent reset to null cannot change the
        // array returned.
        ScreenFieldProp fields[] = fieldCache;
        if (fields == null)
        {
            synchronized(this)
            {
                ArrayList<ScreenFieldProp> list = new ArrayList<ScreenFieldProp>(getPropCount());
                for (GProp entry : getProps())
                {
                    if (entry instanceof ScreenFieldProp)
                        list.add((ScreenFieldProp)entry);
                }
                // Children of other types are skipped and order is kept; no fields yields a
                // zero-length array.
                fields = fieldCache = list.toArray(new ScreenFieldProp[list.size()]);
            }
        }
        return fields;
    }

    public ScreenFieldProp getField(String name)
    {
        // Lookup by name goes through getProp with a type filter, not through the cached array.
        return getProp(name, ScreenFieldProp.class);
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

    public VirtualSpace getVirtualSpace()
    {
        ScreenProp screenProp = getScreen();
        return screenProp != null ? screenProp.getVirtualSpace() : null;
    }

    public VSParticipant getVSReference(Atom prop)
    {
        ScreenProp screenProp = getScreen();
        return screenProp != null ? screenProp.getVSParticipant() : null;
    }
}
