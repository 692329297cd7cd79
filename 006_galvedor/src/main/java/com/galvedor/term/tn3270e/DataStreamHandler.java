package com.galvedor.term.tn3270e;

import java.io.IOException;

/**
 * The data stream of a 3270 session as the display uses it: erasing
 * buffer ranges and answering an AID key with the modified fields.
 */
abstract class DataStreamHandler
{
	/**
	 * Sets the unprotected buffer positions from start to end (inclusive, wrapping) to nulls.
	 */
	abstract void eraseRange(int start, int end);
	
	/**
	 * Sends the AID, the cursor address and the modified fields (all fields when all is true) to the host.
	 */
	abstract void readModified(boolean sscp_lu, boolean all) throws IOException;
}
