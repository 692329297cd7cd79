/*
 * Container property describing one action on a terminal screen. Named child properties give its
 * selection field, selection and unselection strings, flags and the key code to send. It also
 * tracks a bound VSAction: onResolved stores the action and onBroken clears it, both synchronized
 * on this object. getVSAction reads the volatile field without locking. Finding the owning
 * ScreenProp means walking up the parent chain.
 */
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

public class ScreenActionProp extends PropCnr implements IVSActionListener {

	/**
	 * Names of the child properties that the getters below read.
	 */
	public static final String NAME_VS_TABLE = "vsTable";
	public static final String NAME_SELECTION_FIELD = "selFld";
	public static final String NAME_SELECTION_STRING = "selStr";
	public static final String NAME_UNSELECTION_STRING = "unselStr";
	public static final String NAME_SELECTION_REQUIRED = "selReq";
	public static final String NAME_SINGLE_SELECTION = "single";
	public static final String NAME_SEND_KEY = "sendKey";

	/**
	 * Volatile, so getVSAction sees updates made under the lock without synchronizing itself.
	 */
	protected volatile VSAction vsAction = null;
	
	public ScreenActionProp() {}

	public ScreenActionProp(Atom n) {
		super(n);
	}
		
	@Override
	public ScreenActionProp clone() throws CloneNotSupportedException {
		ScreenActionProp prop = (ScreenActionProp) super.clone();
		// A clone starts unbound, so it does not share the original's resolved action.
		prop.vsAction = null;
		return prop;
	}

	/**
	 * Walks up through any intermediate containers and returns null when no ancestor is a
	 * ScreenProp.
	 */
	public ScreenProp getScreen() {
		PropCnr cnr = getParent();
		while (cnr != null) {
			if (cnr instanceof ScreenProp) {
				return (ScreenProp) cnr;
			}
			cnr = cnr.getParent();
		}
		return null;
	}
	
	protected void updateCachedValues() {}

	public String getDescription() {
		return getString(Atom.DESCR);
	}

	/**
	 * Selection field references resolve against the screen's fields container, so this action
	 * must sit under a ScreenProp.
	 */
	public PropCnr getPropBaseReference() {
		ScreenProp screen = getScreen();
		return screen.getFields();
	}

	public ScreenFieldProp getSelectionField() {
		// Returns null when there is no reference child with that name; otherwise it returns the
		// reference's resolved target.
		ScreenFieldReference prop = getProp(NAME_SELECTION_FIELD, ScreenFieldReference.class);
		return (prop != null ? prop.getTargetReference() : null);
	}
	
	public String getSelectionString() {
		return getString(NAME_SELECTION_STRING);
	}
	
	public String getUnselectionString() {
		return getString(NAME_UNSELECTION_STRING);
	}
	
	public boolean isSelectionRequired() {
		return getBool(NAME_SELECTION_REQUIRED);
	}
	
	public boolean isSingleSelectionField() {
		return getBool(NAME_SINGLE_SELECTION);
	}
	
	public int getSendKey() {
		return getInt(NAME_SEND_KEY);
	}
	
	public String getSendKeyDescription() {
		// HostSendKeys turns the stored key code into its text description.
		return HostSendKeys.getSendKeyDescription(getInt(NAME_SEND_KEY));
	}
	
	public VSAction getVSAction() {
		return this.vsAction;
	}
	
	@Override
	public void onResolved(VSRelativeReference<?> reference, VSAction vsAction) {
		synchronized (this) {
			if (this.vsAction != null) {
				if (this.vsAction == vsAction) {
					ILog.WARNING(getClass(), "The vsAction instance is already set in this component WITH THE EXACT SAME vsAction (ignoring onResolved) " + getReferencePropName() + ": " + this, "field = " + vsAction.getReferencePropName() + ": " + vsAction);
					return;
				} else {
					ILog.WARNING(getClass(), "The vsAction instance is already set in this component " + getReferencePropName() + ": " + this, "old action = " + this.vsAction.getReferencePropName() + ": " + this.vsAction, "new action = " + vsAction.getReferencePropName() + ": " + vsAction);
				}
			}
			this.vsAction = vsAction;
		}
	}

	@Override
	public synchronized void onBroken(VSRelativeReference<?> reference, VSAction vsAction) {
		if (this.vsAction == vsAction) {
			this.vsAction = null;
		}
	}

	/**
	 * The remaining callbacks do nothing; this property only tracks which action is bound.
	 */
	@Override
	public void onStateChanged(VSAction vsAction, IVSComponentState.State state, boolean isOldSelectable) {}
	
	@Override
	public void onParentStateChanged(IVSComponent vsParent, IVSComponentState.State state, boolean isOldParentSelectable) {}

	@Override
	public void onActionInvoked(VSAction vsAction, VSActionTXProcess txProcess) {}

	@Override
	public void onActionCompleted(VSAction vsAction, VSActionTXProcess txProcess, Throwable error) {}
	
}
