package com.galvedor.term.comm;

import com.galvedor.nio.SocketCommNIO;

import java.io.IOException;

/**
 * Each callback receives the TelnetComm that raised it, so one listener can serve several
 * connections. The inbound data methods take a buffer with an explicit length rather than relying
 * on the array size, and may throw IOException to report a processing failure.
 */
public interface TelnetCommListener {

	/**
	 * Called when the communication is opened.
	 */
	public void onCommOpen(TelnetComm telnet);

	/**
	 * Called when the socket communication state changes.
	 */
	public void onCommState(SocketCommNIO sockComm);

	/**
	 * Called once the communication is connected.
	 */
	public void onCommConnected(TelnetComm telnet);

	/**
	 * Called when the host has accepted a data stream.
	 */
	public void hostAcceptedDataStream(TelnetComm telnet, String data) throws IOException;

	/**
	 * Called when the host is sending a data stream.
	 */
	public void processInboundDataStream(TelnetComm telnet, byte data[], int command_index, int datalen) throws IOException;

	/**
	 * Called when the host is sending a SCS data stream.
	 */
	public void processInboundSCSDataStream(TelnetComm telnet, byte data[], int datalen) throws IOException;

	/**
	 * Called when the host is sending a SSCP-LU data stream.
	 */
	public void processInboundSSCPLUDataStream(TelnetComm telnet, byte data[], int command_index, int datalen) throws IOException;

	/**
	 * Called when the host sends an EOJ PRINT command.
	 */
	public void processPrintEOJ(TelnetComm telnet) throws IOException;

	/**
	 * Called when the session detects a communications error.
	 */
	public void onCommError(TelnetComm telnet, IOException ioe);

	/**
	 * Called when the session has been closed.
	 */
	public void onCommClosed(TelnetComm telnet);

}
