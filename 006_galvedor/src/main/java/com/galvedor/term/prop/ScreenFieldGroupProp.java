/*
 * Container type that adds no members beyond PropCnr's two constructors.
 */
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class ScreenFieldGroupProp extends PropCnr
{
    public ScreenFieldGroupProp()
    {
        super();
    }

    public ScreenFieldGroupProp(Atom atom)
    {
        super(atom);
    }
}
