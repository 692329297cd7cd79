package com.galvedor.term;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.term.prop.HostSessionProps;

import java.util.ArrayList;

/**
 * Handles host screen interaction for a client on the server side.
 * The unprotected fields of the current screen are sent to the client,
 * and the field changes the client returns are applied to the host session.
 *
 * @see HostField
 * @see HostField#isProtected
 * @see HostField#isHidden
 */
public class ClientHostScreen {
    private final HostSession hostSession;
    private final HostSessionProps sessionProps;
    private boolean insertMode;
    private final ArrayList<FieldSnapshot> fieldStates = new ArrayList<>();
    private int requestId;

    /**
     * Sends the screen state (flags, cursor and unprotected fields) to the client.
     *
     * @param hostSession  a HostSession
     * @param sessionProps a HostSessionProps
     * @param requestId the request id sent along with the screen state.
     */
    public ClientHostScreen(HostSession hostSession, HostSessionProps sessionProps, int requestId) {
        this.hostSession = hostSession;
        this.sessionProps = sessionProps;
        this.insertMode = hostSession.inInsertMode();
        this.hostSession.clearTypeAhead();
        SendTransaction st = new SendTransaction();
        st.appendByte(HostSessionProps.T_CLIENTSCREEN);
        st.appendUnsigned(requestId);//request id tied to this client object
        // Bit 0 tells the client the session is 3270 and bit 1 carries the insert mode captured
        // above.
        int flags = (hostSession.is3270() ? 1 : 0) | (this.insertMode ? 2 : 0);
        st.appendByte(flags);
        // A negative home address is sent as 0.
        st.appendUnsigned(Math.max(0, hostSession.getHomeAddress()));
        // Walks the linked field list from the first unprotected field, keeping only unprotected
        // ones. A snapshot's place in fieldStates is the index the client uses in onClientInput.
        HostField hf = hostSession.getScreen().getFields().getFirstUnprotected();
        while (hf != null) {
            if (!hf.isProtected) {
                fieldStates.add(new FieldSnapshot(hostSession, hf));
            }
            hf = hf.getNextField();
        }
        st.appendUnsigned(fieldStates.size());
        for (FieldSnapshot fs : fieldStates) {
            fs.writeTo(st);
        }
        sessionProps.add(st);
    }

    /**
     * Reads the request id, an optional cursor position and the modified
     * fields sent by the client, then acknowledges with the request id.
     *
     * @param tr a ReadTransaction
     */
    public void onClientInput(ReadTransaction tr) {
        requestId = tr.readUnsigned();
        // A nonzero byte means a cursor address follows. It is a linear cell address, e.g. 165 on
        // an 80-wide screen is x=5, y=2.
        if (tr.readByte() != 0) {
            int oldCursor = tr.readUnsigned();
            int width = hostSession.getScreen().getWidth();
            int height = hostSession.getScreen().getHeight();
            // An address off the screen, or a zero width, leaves the cursor where it is.
            if (width > 0 && oldCursor >= 0 && oldCursor < width * height) {
                hostSession.setCursor(oldCursor % width, oldCursor / width);
            }
        }
        while (true) {
            // Each entry is a 16-bit word: 0xffff ends the list, the low 15 bits index fieldStates
            // and the top bit is passed to readFrom.
            int idx = tr.readUShort();
            if (idx == 0xffff) {
                break;
            }
            int fieldIndex = idx & 0x7fff;
            // An unknown index stops reading, and any remaining field data is left unread.
            if (fieldIndex >= fieldStates.size()) {
                break;
            }
            FieldSnapshot fs = fieldStates.get(fieldIndex);
            fs.readFrom(tr, (0x8000 & idx) != 0);
        }
        // The accept reply is sent even when reading stopped early.
        SendTransaction st = new SendTransaction();
        st.appendByte(HostSessionProps.T_ACCEPT);
        st.appendUnsigned(requestId);
        this.sessionProps.add(st);
    }
}
