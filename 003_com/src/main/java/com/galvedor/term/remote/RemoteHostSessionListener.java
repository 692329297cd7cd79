/*
 * Interface for a callback that receives a changed screen range from a peer, as characters plus
 * separate low and high attribute byte arrays.
 */
package com.galvedor.term.remote;

import com.galvedor.term.HostSessionPeer;

public interface RemoteHostSessionListener
{
	void onScreenChange(HostSessionPeer peer, int x1, int y1, char[] chars,byte[] lowByteAttrs,byte[] highByteAttrs);
}
