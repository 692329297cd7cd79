package com.galvedor.term.tn3270e;

import com.galvedor.term.HostSession;
import com.galvedor.term.prop.TerminalProps;

import java.io.IOException;

/**
 * The 3287 printer session associated with a 3270 display session. It shares
 * the host session of its owner and prints through the host session owner.
 */
public class AssociatedPrinter3270 extends HostSession3270 {

    AssociatedPrinter3270(HostSession hostSession, TerminalProps terminalProperties, HostSession3270 ownerSession) throws IOException {
        super(hostSession, terminalProperties, ownerSession);
    }

    @Override
    public boolean isPrinter() {
        return true;
    }

    /**
     * A page is complete in the printer buffer: the owner prints it from this session
     */
    @Override
    void printSession() {
        // The shared host session prints the page from this printer session's buffer.
        hostSession.onHostPrintPage(this);
    }
}
