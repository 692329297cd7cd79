/*
 * Sends SendTransaction objects, reports whether a connection is up, and returns a String
 * reference for a UIContextMenu, on top of inherited transaction creation.
 */
package com.galvedor.server.prop;

import com.galvedor.SendTransaction;
import com.galvedor.comm.ITransactionCreator;
import com.galvedor.prop.ui.UIContextMenu;

public interface IRootPropTransactionSender extends ITransactionCreator {
	
	void sendTransaction(SendTransaction st);	
	
	boolean isConnected();
	
	public abstract String getClientContextMenuReference (UIContextMenu uiContextMenu);

}
