package com.galvedor.comm;

/**
 * Management transactions of the session protocol: serial 0, code 255, then the sub-code:
 * 1 client log message, 10 session ID (+ dormant time-out, public key), 11 reconnection, 12 re-sent transaction,
 * 13 dispose request, 14 authentication, 250 ping, 251 pong, 252 acknowledged serial.
 */
public interface GManagementConstants
{
}
