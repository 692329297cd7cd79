/*
 * Called back when a terminal host's connection state changes.
 */
package com.galvedor.term.server;

public interface ITerminalStateListener
{
    public static final ITerminalStateListener[] EMPTY = new ITerminalStateListener[0];
    
    public void onConnectionStateChanged();
}
