package com.galvedor.term.prop;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSActionListener;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.term.HostSendKeys;

/**
 * An action entry under a screen. Its settings come from the named child properties below, and the
 * VSAction it is bound to arrives through the listener callbacks.
 */
public class ScreenActionProp extends PropCnr implements IVSActionListener
{
    /**
     * The VS table to be used, if selection table is needed.
     */
    public static final String NAME_VS_TABLE                = "vsTable";
    /**
     * A reference to the field to be used for selection. When present this field
     * will be used to activate the selection interface, if the field is selectable.
     */
    public static final String NAME_SELECTION_FIELD         = "selFld";
    /**
     * Text used after the selection symbol, e.g. " [*]"
     */
    public static final String NAME_SELECTION_STRING        = "selStr";
    /**
     * Text used after the unselect symbol, e.g. " [ ]"
     */
    public static final String NAME_UNSELECTION_STRING      = "unselStr";
    /**
     * Selection is required when the field is selectable (with non-zero begin length)
     */
    public static final String NAME_SELECTION_REQUIRED      = "selReq";
    /**
     * When selecting, unselect all other fields before selecting current one.
     */
    public static final String NAME_SINGLE_SELECTION        = "single";
    /**
     * The send key associated with the field. This send key will be used to confirm
     * the selection of a field, when the cursor is on the field. This can also be
     * sent from a menu item.
     */
    public static final String NAME_SEND_KEY                = "sendKey";

    protected VSAction vsAction;

    public ScreenActionProp()
    {
        super();
    }

    public ScreenActionProp(Atom atom)
    {
        super(atom);
    }

    @Override
    public ScreenActionProp clone() throws CloneNotSupportedException
    {
        ScreenActionProp r = (ScreenActionProp)super.clone();
        // A clone starts unbound and only gets an action from a later onResolved call.
        r.vsAction = null;
        return r;
    }

    /**
     * Return the screen props containing this property.
     */
    public ScreenProp getScreen()
    {
        // Walks up the parent chain and returns null if no ancestor is a ScreenProp.
        for (PropCnr parent = getParent(); parent != null; parent = parent.getParent())
        {
            if (parent instanceof ScreenProp)
                return (ScreenProp)parent;
        }
        return null;
    }

    protected void updateCachedValues()
    {
    }

    public String getDescription()
    {
        return getString(Atom.DESCR);
    }

    public PropCnr getPropBaseReference()
    {
        // References are resolved against the fields container of the enclosing screen.
        return getScreen().getFields();
    }

    public ScreenFieldProp getSelectionField()
    {
        ScreenFieldReference ref = getProp(NAME_SELECTION_FIELD, ScreenFieldReference.class);
        // Null when no selection-field reference is present or it has no target.
        return ref != null ? ref.getTargetReference() : null;
    }

    public String getSelectionString()
    {
        return getString(NAME_SELECTION_STRING);
    }

    public String getUnselectionString()
    {
        return getString(NAME_UNSELECTION_STRING);
    }

    public boolean isSelectionRequired()
    {
        return getBool(NAME_SELECTION_REQUIRED);
    }

    public boolean isSingleSelectionField()
    {
        return getBool(NAME_SINGLE_SELECTION);
    }

    public int getSendKey()
    {
        return getInt(NAME_SEND_KEY);
    }

    public String getSendKeyDescription()
    {
        return HostSendKeys.getSendKeyDescription(getInt(NAME_SEND_KEY));
    }

    public VSAction getVSAction()
    {
        return vsAction;
    }

    /**
     * Resolving the same instance again is ignored with a warning. A different instance replaces
     * the bound one after a warning, so the last resolved action wins.
     */
    public void onResolved(VSRelativeReference<?> sender, VSAction vsAction)
    {
        synchronized(this)
        {
            if (this.vsAction != null)
            {
                if (this.vsAction == vsAction)
                {
                    ILog.WARNING(getClass(), "The vsAction instance is already set in this component WITH THE EXACT SAME vsAction (ignoring onResolved) "
                            + getReferencePropName() + ": " + this,
                            "field = " + vsAction.getReferencePropName() + ": " + vsAction);
                    return;
                }
                ILog.WARNING(getClass(), "The vsAction instance is already set in this component "
                        + getReferencePropName() + ": " + this,
                        "old action = " + this.vsAction.getReferencePropName() + ": " + this.vsAction,
                        "new action = " + vsAction.getReferencePropName() + ": " + vsAction);
            }
            this.vsAction = vsAction;
        }
    }

    public synchronized void onBroken(VSRelativeReference<?> sender, VSAction vsAction)
    {
        // Clears only when the broken action is the bound one, so a late break of an old action
        // does not drop a newer binding.
        if (this.vsAction == vsAction)
            this.vsAction = null;
    }

    public void onStateChanged(VSAction vsAction, IVSComponentState.State state, boolean acceptable)
    {
    }

    public void onParentStateChanged(IVSComponent vsAction, IVSComponentState.State state, boolean acceptable)
    {
    }

    public void onActionInvoked(VSAction vsAction,
            VSActionTXProcess txProcess)
    {
    }

    public void onActionCompleted(VSAction vsAction,
            VSActionTXProcess txProcess, Throwable ex)
    {
    }
}
