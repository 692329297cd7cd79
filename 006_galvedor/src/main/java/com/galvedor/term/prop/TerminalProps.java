/*
 * Typed accessors over a terminal session's stored properties, such as terminal type, file names,
 * editing flags, printer settings and a keyboard remapping string, each read or written under a
 * fixed key. The object also lazily owns one TerminalHost, created on first request under the
 * object's lock, shared by later callers, dropped by clone and disposed when the property is
 * disposed.
 */
package com.galvedor.term.prop;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropBinder;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.term.KeyboardRemapper;
import com.galvedor.term.server.TerminalHost;

import java.util.StringTokenizer;

public class TerminalProps extends TelnetCommProps {

    /**
     * Guarded by this object's monitor in creation and disposal; null until createTerminalHost
     * runs.
     */
    private TerminalHost terminalHost;

    public TerminalProps() {
    }

    public TerminalProps(Atom al) {
        super(al);
    }

    @Override
    public TerminalProps clone() {
        TerminalProps cnr = (TerminalProps) super.clone();
        // The copy must not share the original's host, so it starts with none and creates its own
        // on demand.
        cnr.terminalHost = null;
        return cnr;
    }

    @Override
    protected void onPropDispose() {

        // The host is taken and cleared under the lock but disposed outside it, so only one caller
        // disposes it and dispose runs without holding this monitor.
        TerminalHost th;
        synchronized (this) {
            th = terminalHost;
            terminalHost = null;
        }

        if (th != null) {
            th.dispose();
        }

        super.onPropDispose();
    }

    public boolean isPreStarted() {
        return getBool("preStart");
    }

    public String getDescription() {
        return getString(Atom.DESCR);
    }

    public boolean getDescription(String descr) {
        // A null argument removes the description instead of storing null; the boolean comes from
        // setString or removeProp2.
        return (descr != null) ? setString(Atom.DESCR, descr) : removeProp2(Atom.DESCR);
    }

    public enum Type {

        T3270,
        T5250,
        EE
    }

    public Type getTerminalType() {

        String tt = getString("terminalType");

        // "5250" must match exactly while "EE" ignores case; anything else, including an absent
        // value, reads as T3270.
        if ("5250".equals(tt)) {
            return Type.T5250;
        }

        if ("EE".equalsIgnoreCase(tt)) {
            return Type.EE;
        }

        return Type.T3270;
    }

    public void setTerminalType(Type tt) {

        String ttStr;

        switch (tt) {

            case T5250:
                ttStr = "5250";
                break;

            case EE:
                ttStr = "EE";
                break;

            case T3270:
            default:
                ttStr = "3270";
                break;
        }

        setString("terminalType", ttStr);
    }

    public String getEEMFileName() {
        String na = getString(Atom.FILENAME);
        // An empty stored name is reported as null, so callers see one "unset" value.
        return (na == null || !na.isEmpty()) ? na : null;
    }

    public void setEEMFileName(String name) {
        setString(Atom.FILENAME, name);
    }

    public String getCaptureFileName() {

        String na = getString("captureFileName");

        return (na == null || !na.isEmpty()) ? na : null;
    }

    public void setCaptureFileName(String name) {
        setString("captureFileName", name);
    }

    public boolean isUserSmartInsertModeEnabled() {
        return getBool("smartInsert", true);
    }

    public void setUserSmartInsertMode(boolean b) {
        setBool("smartInsert", b);
    }

    public boolean isUser3270BoxDrawingEnabled() {
        return getBool("boxDrawing", true);
    }

    public void setUser3270BoxDrawingEnabled(boolean b) {
        setBool("boxDrawing", b);
    }

    public boolean isUserPCInsertModeEnabled() {
        return getBool("insertModePC", true);
    }

    public void setUserPCInsertModeEnabled(boolean b) {
        setBool("insertModePC", b);
    }

    public boolean isTypeAheadEnabled() {
        return getBool("typeAhead", true);
    }

    public void setTypeAheadEnabled(boolean b) {
        setBool("typeAhead", b);
    }

    public boolean isClientLocalFieldEditing() {
        return getBool("clientLocalFieldEdit", true);
    }

    public void setClientLocalFieldEditing(boolean b) {
        setBool("clientLocalFieldEdit", b);
    }

    public boolean isPrinterAssociated() {

        return getBool("associatePrinter");
    }

    public void setPrinterAssociated(boolean b) {

        setBool("associatePrinter", b);
    }

    public boolean getPrinterSettings(TerminalPrinterSettings pSettings) {

        GProp gp = getProp("printerSettings");

        // A missing or non-container property yields false and leaves pSettings untouched.
        if (gp == null || !(gp instanceof PropCnr)) {
            return false;
        }

        try {

            int cnt = PropBinder.populatePOJO(pSettings, (PropCnr) gp).getSuccessCount();

            // Success requires the binder to report exactly 9 populated fields; fewer means a
            // partial read.
            return cnt == 9;

        } catch (Exception e) {

            ILog.SEVERE(TerminalProps.class, "getPrinterSettings failed", e);

            return false;
        }
    }

    public boolean setPrinterSettings(TerminalPrinterSettings pSettings) {

        try {

            PropCnr pc;
            GProp gp = getProp("printerSettings");

            // The container is created and attached on first write; an existing property of
            // another type is rejected through the catch below.
            if (gp == null) {

                pc = new PropCnr(Atom.get("printerSettings"));

                setProp(pc);

            } else {

                if (gp instanceof PropCnr) {
                    pc = (PropCnr) gp;
                } else {
                    throw new PropException(gp, "\"printerSettings\" Property not of PropCnr type");
                }
            }

            int cnt = PropBinder.populateProp(pSettings, pc).getSuccessCount();

            return cnt == 9;

        } catch (Exception e) {

            ILog.SEVERE(TerminalProps.class, "setPrinterSettings failed", e);
        }

        return false;
    }

    private static int hexValue(char c) {

        String s = "0123456789abcdef";

        // Gives 0 to 15 for a hex digit in either case, and -1 for any other character.
        return s.indexOf(Character.toLowerCase(c));
    }

    public KeyboardRemapper getKeyboardRemapper() {

        String mapping = getString("keyboardRemapper");

        KeyboardRemapper kr;

        if (mapping != null) {

            kr = new KeyboardRemapper();

            int mti[] = new int[8];

            // Each comma-separated entry is a decimal key index, a colon and 16 hex digits forming
            // 8 byte values.
            StringTokenizer st = new StringTokenizer(mapping, ",", false);

            while (st.hasMoreTokens()) {

                String s = st.nextToken();

                int i = s.indexOf(':');

                // Skips entries with no colon, a colon first, or other than 16 characters after
                // the colon.
                if (i <= 0 || s.length() - i != 17) {
                    continue;
                }

                try {

                    int ki = Integer.parseInt(s.substring(0, i));

                    for (int j = 0; j < 8; j++) {

                        // Pre-increment walks two digits per byte from just after the colon; for
                        // "65:0102ffffffffffff" key 65 gets 1, 2, then -1 six times.
                        int val = (hexValue(s.charAt(++i)) << 4) | hexValue(s.charAt(++i));

                        // The byte 0xff is stored as -1.
                        mti[j] = (val == 0xff) ? -1 : val;
                    }

                    kr.addKey(ki, mti);

                } catch (NumberFormatException nfe) {
                }
            }

        } else {
            // With no stored mapping, a clone of the current remapper is returned.
            kr = KeyboardRemapper.cloneCurrentKeyboardRemapper();
        }

        return kr;
    }

    public TerminalHost createTerminalHost(AppSessionGyro gyro) {

        synchronized (this) {

            // Creation happens once per instance; later calls return the same host until disposal
            // clears it.
            if (terminalHost == null) {
                terminalHost = new TerminalHost(this, gyro);
            }

            return terminalHost;
        }
    }

    public TerminalHost getCreatedTerminalHost() {
        // Read without the lock, so it may not yet reflect a host being created or disposed on
        // another thread.
        return terminalHost;   // may be null
    }
}
