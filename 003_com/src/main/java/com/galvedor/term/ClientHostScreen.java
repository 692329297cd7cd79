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
    private final HostSession hs3270;
    private final HostSessionProps tr;
    private boolean insertMode;
    private final ArrayList<FieldSnapshot> fieldStates = new ArrayList<>();
    private int requestId;

    /**
     * Sends the screen state (flags, cursor and unprotected fields) to the client.
     *
     * @param hs3270    a HostSession
     * @param tr        a HostSessionProps
     * @param requestId the request id sent along with the screen state.
     */
    public ClientHostScreen(HostSession hs3270, HostSessionProps tr, int requestId) {
        this.hs3270 = hs3270;
        this.tr = tr;
        this.insertMode = hs3270.inInsertMode();
        this.hs3270.clearTypeAhead();
        SendTransaction st = new SendTransaction();
        st.appendByte(11);
        st.appendUnsigned(requestId);//request id tied to this client object
        int flags = (hs3270.is3270() ? 1 : 0) | (this.insertMode ? 2 : 0);
        st.appendByte(flags);
        st.appendUnsigned(Math.max(0, hs3270.getHomeAddress()));
        HostField hf = hs3270.getScreen().getFields().getFirstUnprotected();
        while (hf != null) {
            if (!hf.isProtected) {
                fieldStates.add(new FieldSnapshot(hs3270, hf));
            }
            hf = hf.getNextField();
        }
        st.appendUnsigned(fieldStates.size());
        for (FieldSnapshot fs : fieldStates) {
            fs.writeTo(st);
        }
        tr.add(st);
    }

    /**
     * Reads the request id, an optional cursor position and the modified
     * fields sent by the client, then acknowledges with the request id.
     *
     * @param tr a ReadTransaction
     */
    public void onClientInput(ReadTransaction tr) {
        requestId = tr.readUnsigned();
        if (tr.readByte() != 0) {
            int oldCursor = tr.readUnsigned();
            int width = hs3270.getScreen().getWidth();
            int height = hs3270.getScreen().getHeight();
            if (width > 0 && oldCursor >= 0 && oldCursor < width * height) {
                hs3270.setCursor(oldCursor % width, oldCursor / width);
            }
        }
        while (true) {
            int idx = tr.readUShort();
            if (idx == 0xffff) {
                break;
            }
            int fieldIndex = idx & 0x7fff;
            if (fieldIndex >= fieldStates.size()) {
                break;
            }
            FieldSnapshot fs = fieldStates.get(fieldIndex);
            fs.readFrom(tr, (0x8000 & idx) != 0);
        }
        SendTransaction st = new SendTransaction();
        st.appendByte(13);
        st.appendUnsigned(requestId);
        this.tr.add(st);
    }
}
