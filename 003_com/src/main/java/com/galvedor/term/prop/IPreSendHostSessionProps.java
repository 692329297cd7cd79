/*
 * Callback run on a HostSessionProps just before its queued writes are appended.
 */
package com.galvedor.term.prop;

public interface IPreSendHostSessionProps {
	void onPreSend(HostSessionProps props);
}
