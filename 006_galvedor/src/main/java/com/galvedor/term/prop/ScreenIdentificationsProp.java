/*
 * Holds a screen's identification rules and decides whether a host screen matches them: every
 * ScreenIdentificationProp child must match at the given offset. The children are cached as an
 * array that updateCachedValues rebuilds, and that call also loads each rule's type, rectangle and
 * match string, which isMatching reads.
 */
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.term.HostScreen;

import java.util.ArrayList;

public class ScreenIdentificationsProp extends PropCnr
{
    /**
     * Caching of all identifications for optimized performance.
     */
    private ScreenIdentificationProp identificationCache[];

    public ScreenIdentificationsProp()
    {
        super();
    }

    public ScreenIdentificationsProp(Atom atom)
    {
        super(atom);
    }

    public boolean usesPropIndex()
    {
        return true;
    }

    protected void updateCachedValues()
    {
        // Run this before areMatching: a rule never refreshed keeps type 0 (ID_EXACT) with a null
        // match string, so isMatchingLax returns false for it.
        identificationCache = null;
        ScreenIdentificationProp identifications[] = getIdentifications();
        for (ScreenIdentificationProp identification : identifications)
            identification.updateCachedValues();
    }

    /**
     * Only exact types can be modified. But that only has effect when no other types
     * are present.
     */
    boolean isModificationAllowed()
    {
        ScreenIdentificationProp identifications[] = getIdentifications();
        // An empty set is not modifiable; a single non-exact rule, e.g. ID_EXACT plus ID_NUM,
        // makes the whole set read-only.
        if (identifications.length == 0)
            return false;
        for (ScreenIdentificationProp identification : identifications)
        {
            if (!identification.isModificationAllowed())
                return false;
        }
        return true;
    }

    /**
     * Get all ScreenIdentificationProp children of this container, built once and cached
     * until updateCachedValues is called.
     */
    public ScreenIdentificationProp[] getIdentifications()
    {
        ScreenIdentificationProp identifications[] = identificationCache;
        if (identifications == null)
        {
            synchronized(this)
            {
                ArrayList<ScreenIdentificationProp> list = new ArrayList<ScreenIdentificationProp>(getPropCount());
                for (GProp entry : getProps())
                {
                    if (entry instanceof ScreenIdentificationProp)
                        list.add((ScreenIdentificationProp)entry);
                }
                // Child order is kept and other types are skipped; no rules yields a zero-length
                // array.
                identifications = identificationCache = list.toArray(new ScreenIdentificationProp[list.size()]);
            }
        }
        return identifications;
    }

    /**
     * Check for matching self identifications.
     */
    public boolean areMatching(HostScreen screen, final int xOffset, final int yOffset)
    {
        ScreenIdentificationProp identifications[] = getIdentifications();
        // Stops at the first failing rule; with no rules the loop never runs and the screen counts
        // as matching.
        for (ScreenIdentificationProp identification : identifications)
        {
            if (!identification.isMatching(screen, xOffset, yOffset))
                return false;
        }
        return true;
    }
}
