/*
 * Wraps the terminals of a SessionsProp in a container named "Terminal sessions", adding one
 * ActiveTerminalSession for each terminal whose host has already been created.
 */
package com.galvedor.term.server;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.term.prop.SessionsProp;
import com.galvedor.term.prop.TerminalProps;

@SuppressWarnings("serial")
public class ActiveTerminalSessions extends PropCnr
{
    public ActiveTerminalSessions()
    {
    }
    
    public ActiveTerminalSessions( SessionsProp sessionsProp )
    {
        super( Atom.get("Terminal sessions") );
        for( TerminalProps terminalProps : sessionsProp.getSessions() )
        {
            TerminalHost terminalHost = terminalProps.getCreatedTerminalHost();
            // Terminals without a created host are left out of the container.
            if( terminalHost != null )
            {
                addProp2( new ActiveTerminalSession( terminalProps, terminalHost ) );            
            } 
        }
    }
}
