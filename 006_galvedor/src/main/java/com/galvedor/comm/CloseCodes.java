/*
 * Gives a readable name for a WebSocket close code, for messages. Codes and names are kept as
 * alternating pairs in one flat array, which the static initializer loads into a map when the
 * class is initialized.
 */
package com.galvedor.comm;

import java.util.HashMap;

/**
 * Name table for WebSocket close codes (for informational purposes)
 */
final class CloseCodes {

    private static final Object[] closeCodeReasons = new Object[] {
        1000, "Normal close",
        1001, "Going Away",
        1002, "Protocol error",
        1003, "Unsupported Data",
        1005, "No status received",
        1006, "Abnormal/Harsh Closure",
        1007, "Invalid frame payload data",
        1008, "Policy Violation",
        1009, "Message Too Big",
        1010, "Mandatory Extension",
        1011, "Internal Error",
        1012, "Service Restart",
        1013, "Try Again Later",
        1015, "TLS handshake",
        4000, "Session paused",
        4001, "Reconnection failed: session has been disposed",
        4002, "Reconnection failed: session is occupied",
        4003, "Reconnection failed: invalid transaction history",
    };

    /**
     * Sized to half the array length, one entry per code/name pair.
     */
    private static final HashMap<Integer, String> closeReasons = new HashMap<>(closeCodeReasons.length/2);

    static {
        int i = 0;
        // Each pass advances i twice, reading a code and then its name, so the array must hold an
        // even number of alternating Integer and String values.
        while (i < closeCodeReasons.length) {
            closeReasons.put((Integer)closeCodeReasons[i++], (String)closeCodeReasons[i++]);
        }
    } /*-- static initializer --*/

    static String getCloseReason(int code) {
        String reason = closeReasons.get(code);
        // A code not in the table, such as 4999, gives "Unknown close code [4999]".
        return (reason != null) ? reason : "Unknown close code [" + code + "]";
    } /*-- getCloseReason --*/

}/*-- class CloseCodes --*/
