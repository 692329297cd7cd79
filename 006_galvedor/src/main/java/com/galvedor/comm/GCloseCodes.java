package com.galvedor.comm;

/**
 * Close codes of the session protocol: 4000 paused, 4001-4003 reconnection failures, 4004 client closed by the
 * server, 4005 client authentication refused. The reason phrase sent is "iz!" + code [+ "!" + reason].
 */
public interface GCloseCodes
{
    /**
     * @return the description of a close code, null if unknown
     */
    static String getCloseCodeDescription(int closeCode)
    {
        // Only 4004 and 4005 are described here; other codes go to CloseCodes, and its "Unknown
        // close code" text is turned into null.
        switch (closeCode)
        {
            case 4004:
                return "Client closed by the server";
            case 4005:
                return "Client authentication failed";
            default:
                String reason = CloseCodes.getCloseReason(closeCode);
                return reason.startsWith("Unknown close code") ? null : reason;
        }
    }
}
