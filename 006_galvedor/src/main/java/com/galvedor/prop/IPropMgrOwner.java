package com.galvedor.prop;

import com.galvedor.prop.ui.UIContextMenu;

/**
 * The session side that owns a {@link PropMgr}: it sends what the manager has queued.
 */
public interface IPropMgrOwner {
	/**
	 * A remote event has been queued for the remote side: the owner should send
	 * {@link PropMgr#getSendTransaction(com.galvedor.comm.ITransactionCreator)} soon.
	 */
	void onRemoteEventQueued();

	/**
	 * Returns the reference by which the remote side knows a context menu.
	 */
	String getClientContextMenuReference(UIContextMenu contextMenu);
}
