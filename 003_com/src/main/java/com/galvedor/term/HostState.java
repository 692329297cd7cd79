/*
 * Turns a session state bit set from HostSessionPeer into one status text by testing flags in a
 * fixed priority order: first the connection phase, then input errors, then the general error
 * text, then lock reasons, and last the ready states. The two overloads follow the same order. One
 * looks each text up in a PropCnr with English defaults; the other returns the English texts
 * directly.
 */
package com.galvedor.term;

import com.galvedor.prop.PropCnr;

public class HostState {

	/**
	 * Return the session state as a string.
	 * 
	 * @param sessionState
	 *            The session state flags.
	 * @param lastError
	 *            Text used when the error state is set.
	 * @param propCnr
	 *            Container of the localized texts.
	 * @return The state text.
	 */
	public static String getStateString(int sessionState, String lastError, PropCnr propCnr) {
		String action = null;
		// Reconnecting is tested before Connecting and before the Connected bit. A state that
		// carries both Reconnecting and Connected therefore reports reconnecting and hides any
		// error bits.
		if ((sessionState & HostSessionPeer.STATE_Reconnecting) != 0) {
			action = propCnr.getString("lcl.reconnect", "Reconnecting...");
		} else if ((sessionState & HostSessionPeer.STATE_Connecting) != 0) {
			action = propCnr.getString("lcl.connect", "Connecting...");
		} else if ((sessionState & HostSessionPeer.STATE_Connected) == 0) {
			action = propCnr.getString("lcl.disconn", "Disconnected");
		} else if ((sessionState & HostSessionPeer.STATE_MinusError) != 0) {
			// Connected, check processing errors.
			action = propCnr.getString("lcl.unavFunc", "Unavailable Function, Reset");
		} else if ((sessionState & HostSessionPeer.STATE_FieldFullError) != 0) {
			action = propCnr.getString("lcl.fldFull", "Field Full, Reset");
		} else if ((sessionState & HostSessionPeer.STATE_OnFieldOrProtected) != 0) {
			action = propCnr.getString("lcl.noEdit", "No Editing, Reset");
		} else if ((sessionState & HostSessionPeer.STATE_NonNumericError) != 0) {
			action = propCnr.getString("lcl.numFld", "Numeric Field, Reset");
		} else if ((sessionState & HostSessionPeer.STATE_Error) != 0) {
			// The text supplied by the caller is shown as is; a null or empty lastError falls
			// through to the busy text below.
			action = lastError;
		} else if ((sessionState & HostSessionPeer.STATE_Lock) != 0) {
			// If Lock is set but neither Sending nor ReceiveWait is, action stays null. For
			// example, Connected|Lock (0x20000001) yields the busy text.
			if ((sessionState & HostSessionPeer.STATE_Sending) != 0)
				action = propCnr.getString("lcl.send", "Sending Data, Wait");
			else if ((sessionState & HostSessionPeer.STATE_ReceiveWait) != 0)
				action = propCnr.getString("lcl.rcv", "Receiveing Data, Wait");
		} else if ((sessionState & HostSessionPeer.STATE_SSCPLUOwned) != 0){
			action = propCnr.getString("lcl.sscplu", "Ready / SSCP LU Owned");
		} else {
			action = propCnr.getString("lcl.ready", "Ready / Running");
		}
		// Catches the null cases from the error and lock branches, and also any looked-up text
		// that comes back empty.
		if (action == null || action.isEmpty()) {
			action = propCnr.getString("lcl.busy", "Host Busy, Wait");
		}
		return action;
	}

	/**
	 * Uses the same branch order as the localized overload, so a change to one ordering must be
	 * repeated here to keep both results in step.
	 */
	static public String getStateString(int sessionState, String lastError) {
		String action = null;
		if ((sessionState & HostSessionPeer.STATE_Reconnecting) != 0) {
			action = ("Reconnecting...");
		} else if ((sessionState & HostSessionPeer.STATE_Connecting) != 0) {
			action = ("Connecting...");
		} else if ((sessionState & HostSessionPeer.STATE_Connected) == 0) {
			action = ("Disconnected");
		} else if ((sessionState & HostSessionPeer.STATE_MinusError) != 0) {
			// Connected, check processing errors.
			action = ("Unavailable Function, Reset");
		} else if ((sessionState & HostSessionPeer.STATE_FieldFullError) != 0) {
			action = ("Field Full, Reset");
		} else if ((sessionState & HostSessionPeer.STATE_OnFieldOrProtected) != 0) {
			action = ("No Editing, Reset");
		} else if ((sessionState & HostSessionPeer.STATE_NonNumericError) != 0) {
			action = ("Numeric Field, Reset");
		} else if ((sessionState & HostSessionPeer.STATE_Error) != 0) {
			action = lastError;
		} else if ((sessionState & HostSessionPeer.STATE_Lock) != 0) {
			if ((sessionState & HostSessionPeer.STATE_Sending) != 0)
				action = ("Sending Data, Wait");
			else if ((sessionState & HostSessionPeer.STATE_ReceiveWait) != 0)
				action = ("Receiveing Data, Wait");
		} else if ((sessionState & HostSessionPeer.STATE_SSCPLUOwned) != 0){
			action = ("Ready / SSCP LU Owned");
		} else {
			action = ("Ready / Running");
		}
		if (action == null || action.isEmpty()) {
			action = "Host Busy, Wait";
		}
		return action;
	}
}
