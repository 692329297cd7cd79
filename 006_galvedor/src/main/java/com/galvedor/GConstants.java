package com.galvedor;

/**
 * Constants of the client/server transaction protocol, shared by the session transaction managers of both ends.
 */
public interface GConstants
{
}
