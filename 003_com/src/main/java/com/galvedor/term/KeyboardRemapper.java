/*
 * Translates AWT key codes plus Shift, Ctrl and Alt state into host terminal key codes, and names
 * those host keys for display. A static table pairs each host key with its name, and default
 * mappings are built by running the built-in switch for all eight modifier combinations of
 * selected keys. One static installed remapper serves mapToSendKey; until one is installed, calls
 * fall back to the built-in switch. Each instance keeps a map from key code to eight host keys,
 * which can be read from or written to a binary stream ending in two 0xFF bytes.
 */
package com.galvedor.term;

import com.galvedor.ILog;
import com.galvedor.server.ServerShellHolder;
import com.galvedor.util.XFile;
import com.galvedor.util.XOutputFile;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class KeyboardRemapper
        implements TerminalKeys {

    /**
     * Flat list of pairs: even slots hold a host key code and odd slots hold its display name. The
     * pair index (slot / 2) is the index used by getKeyIndex, getHostKey and getKeyNames, so
     * reordering entries changes those indices.
     */
    private static final Object[] keyTable = new Object[]{
        Integer.valueOf(KEY_Attention), "Attention",
        Integer.valueOf(KEY_Backspace), "Backspace",
        Integer.valueOf(KEY_BackwardWordTab), "Backward Word Tab",
        Integer.valueOf(KEY_Clear), "Clear",
        Integer.valueOf(KEY_CmdKey), "Cmd Key",
        Integer.valueOf(KEY_CursorDown), "Cursor Down",
        Integer.valueOf(KEY_CursorDownFast), "Cursor Down Fast",
        Integer.valueOf(KEY_CursorLeft), "Cursor Left",
        Integer.valueOf(KEY_CursorLeftFast), "Cursor Left Fast",
        Integer.valueOf(KEY_CursorRight), "Cursor Right",
        Integer.valueOf(KEY_CursorRightFast), "Cursor Right Fast",
        Integer.valueOf(KEY_CursorUp), "Cursor Up",
        Integer.valueOf(KEY_CursorUpFast), "Cursor Up Fast",
        Integer.valueOf(KEY_Delete), "Delete",
        Integer.valueOf(KEY_DestructiveBackspace), "Destructive Backspace",
        Integer.valueOf(KEY_Dup), "Duplicate (3270 only)",
        Integer.valueOf(KEY_End), "End",
        Integer.valueOf(KEY_Enter), "Enter",
        Integer.valueOf(KEY_EraseEOF), "Erase EOF",
        Integer.valueOf(KEY_EraseInput), "Erase Input",
        Integer.valueOf(KEY_FieldExit), "Field Exit",
        Integer.valueOf(KEY_FieldMark), "Field Mark (3270 only)",
        Integer.valueOf(KEY_FieldMinus), "Field Minus (3270: Minus Sign)",
        Integer.valueOf(KEY_FieldPlus), "Field Plus (3270: Plus Sign)",
        Integer.valueOf(KEY_ForwardWordTab), "Forward Word Tab",
        Integer.valueOf(KEY_Help), "Help",
        Integer.valueOf(KEY_Home), "Home",
        Integer.valueOf(KEY_Insert), "Insert",
        Integer.valueOf(KEY_InsertToggle), "Insert Toggle",
        Integer.valueOf(KEY_LeftTab), "Left Tab",
        Integer.valueOf(KEY_NewLine), "New Line",
        Integer.valueOf(KEY_MinusSign), "Minus Sign",
        Integer.valueOf(KEY_PA1), "PA1",
        Integer.valueOf(KEY_PA2), "PA2",
        Integer.valueOf(KEY_PA3), "PA3",
        Integer.valueOf(KEY_PageDown), "Page Down",
        Integer.valueOf(KEY_PageUp), "Page Up",
        Integer.valueOf(KEY_PF1), "PF1",
        Integer.valueOf(KEY_PF2), "PF2",
        Integer.valueOf(KEY_PF3), "PF3",
        Integer.valueOf(KEY_PF4), "PF4",
        Integer.valueOf(KEY_PF5), "PF5",
        Integer.valueOf(KEY_PF6), "PF6",
        Integer.valueOf(KEY_PF7), "PF7",
        Integer.valueOf(KEY_PF8), "PF8",
        Integer.valueOf(KEY_PF9), "PF9",
        Integer.valueOf(KEY_PF10), "PF10",
        Integer.valueOf(KEY_PF11), "PF11",
        Integer.valueOf(KEY_PF12), "PF12",
        Integer.valueOf(KEY_PF13), "PF13",
        Integer.valueOf(KEY_PF14), "PF14",
        Integer.valueOf(KEY_PF15), "PF15",
        Integer.valueOf(KEY_PF16), "PF16",
        Integer.valueOf(KEY_PF17), "PF17",
        Integer.valueOf(KEY_PF18), "PF18",
        Integer.valueOf(KEY_PF19), "PF19",
        Integer.valueOf(KEY_PF20), "PF20",
        Integer.valueOf(KEY_PF21), "PF21",
        Integer.valueOf(KEY_PF22), "PF22",
        Integer.valueOf(KEY_PF23), "PF23",
        Integer.valueOf(KEY_PF24), "PF24",
        Integer.valueOf(KEY_PlusSign), "Plus Sign",
        Integer.valueOf(KEY_Print), "Print",
        Integer.valueOf(KEY_PrintPC), "Print PC",
        Integer.valueOf(KEY_PrintPS), "Print PS",
        Integer.valueOf(KEY_RecordBackspace), "Record Backspace",
        Integer.valueOf(KEY_Reset), "Reset",
        Integer.valueOf(KEY_RightTab), "Right Tab",
        Integer.valueOf(KEY_SystemRequest), "System Request",
        Integer.valueOf(KEY_Test), "Test",
        Integer.valueOf(KEY_WordDelete), "Word Delete",};

    /**
     * Key codes that get a precomputed default augmentation in the static block, in addition to F1
     * through F12.
     */
    private static final int[] keyCodes = new int[]{
        0x1B, 0x9B, 0x7F, 0x24, 0x23, 0x21, 0x22, 0x0A, 0x13, 0x91,
        0x11, 0x6B, 0x6D, 0x26, 0x28, 0x25, 0x27, 0x08, 0x09, 0x9a,
        0x1011, 0x100a,};

    private static final HashMap<Integer, String> keyNames = new HashMap<Integer, String>(keyTable.length);
    /**
     * Template copied by a remapper created without a source remapper.
     */
    private static final HashMap<Integer, KeyboardRemapperAugmentation> defaultAugmentations = new HashMap<Integer, KeyboardRemapperAugmentation>();
    /**
     * Stays null until initializeKeyboardRemapper or installKeyboardRemapper runs; while it is
     * null, mapToSendKey uses mapToDefaultSendKey.
     */
    private static KeyboardRemapper installedRemapper;

    static {
        for (int i = 0; i < keyTable.length; i += 2) {
            // Builds the name lookup used by getKeyName and getKeyFromName.
            keyNames.put((Integer) keyTable[i], (String) keyTable[i + 1]);
        }
        for (int i = 0; i < keyCodes.length; i++) {
            defaultAugmentations.put(
                    new Integer(keyCodes[i]),
                    new KeyboardRemapperAugmentation(getDefaultSendKeys(keyCodes[i])));
        }
        // Relies on VK_F1 through VK_F12 being consecutive AWT constants.
        for (int i = KeyEvent.VK_F1; i <= KeyEvent.VK_F12; i++) {
            defaultAugmentations.put(
                    new Integer(i),
                    new KeyboardRemapperAugmentation(getDefaultSendKeys(i)));
        }
    }

    /**
     * The field is assigned only after the constructor returns, so a read error leaves the
     * previously installed remapper in place.
     */
    public static void initializeKeyboardRemapper(XFile f)
            throws java.io.IOException {
        installedRemapper = new KeyboardRemapper(f);
    }

    /**
     * Key code 94 has a fixed name outside the table. Any other code missing from the table
     * returns null.
     */
    public static String getKeyName(int keycode) {
        if (keycode == 94) {
            return "Alternate cursor";
        }
        return keyNames.get(Integer.valueOf(keycode));
    }

    /**
     * Linear search returning the pair index rather than the array slot; for example,
     * KEY_Backspace, the second pair, gives 1. Returns -1 when no pair matches.
     */
    public static int getKeyIndex(int keycode) {
        int keyCount = keyTable.length >> 1;
        for (int i = 0; i < keyCount; i++) {
            if (((Integer) keyTable[i << 1]).intValue() == keycode) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inverse of getKeyIndex. n must lie between 0 and the pair count minus 1, otherwise the array
     * access throws.
     */
    public static int getHostKey(int n) {
        return ((Integer) keyTable[n << 1]).intValue();
    }

    /**
     * Names come out in table order, so tmp[i] names the key that getHostKey(i) returns.
     */
    public static String[] getKeyNames() {
        int keyCount = keyTable.length >> 1;
        String[] tmp = new String[keyCount];
        for (int i = 0; i < keyCount; i++) {
            tmp[i] = (String) keyTable[(i << 1) + 1];
        }
        return tmp;
    }

    /**
     * Scans the HashMap in its own iteration order and returns the first exact name match, or -1.
     * "Alternate cursor" is not in keyNames, so it is never found here.
     */
    public static int getKeyFromName(String name) {
        for (Map.Entry<Integer, String> entrySet : keyNames.entrySet()) {
            if (entrySet.getValue().equals(name)) {
                return entrySet.getKey().intValue();
            }
        }
        return -1;
    }

    /**
     * If nothing is installed, the copy constructor receives null and starts from the defaults.
     */
    public static KeyboardRemapper cloneCurrentKeyboardRemapper() {
        return new KeyboardRemapper(installedRemapper);
    }

    public static void installKeyboardRemapper(KeyboardRemapper kr) {
        installKeyboardRemapper(kr, true);
    }

    public static void installKeyboardRemapper(KeyboardRemapper kr, boolean logWarning) {
        // Stores a copy of kr's map, so later addKey calls on kr leave the installed mapping
        // unchanged.
        installedRemapper = new KeyboardRemapper(kr);
        if (logWarning) {
            ILog.INFO(
                    KeyboardRemapper.class,
                    "Custom terminal keyboard remapper installed");
        }
    }

    public static int mapToSendKey(
            int keyCode,
            boolean isShift, boolean isCtrl, boolean isAlt) {
        // Reads the static field once, so the null check and the call use the same instance even
        // if another install happens meanwhile.
        KeyboardRemapper KR = installedRemapper;
        if (KR != null) {
            return KR.mapToSendKey2(keyCode, isShift, isCtrl, isAlt);
        }
        return mapToDefaultSendKey(keyCode, isShift, isCtrl, isAlt);
    }

    /**
     * Returns -1 for any key code not listed below. Where several modifiers apply, the order of
     * the checks decides which one wins.
     */
    public static int mapToDefaultSendKey(
            int keyCode,
            boolean isShift, boolean isCtrl, boolean isAlt) {
        int hostKey = -1;
        switch (keyCode) {
            case KeyEvent.VK_ENTER:
            case 0x100a:
                // Ctrl is checked before Shift, so Ctrl+Shift+Enter gives Field Exit.
                if (isCtrl) {
                    hostKey = KEY_FieldExit;
                } else {
                    hostKey = isShift ? KEY_NewLine : KEY_Enter;
                }
                break;
            case KeyEvent.VK_BACK_SPACE:
                hostKey = KEY_DestructiveBackspace;
                break;
            case KeyEvent.VK_TAB:
                hostKey = isShift ? KEY_LeftTab : KEY_RightTab;
                break;
            case KeyEvent.VK_ESCAPE:
                hostKey = KEY_Attention;
                break;
            case KeyEvent.VK_PAUSE:
                hostKey = isAlt ? KEY_Test : KEY_Clear;
                break;
            case KeyEvent.VK_CONTROL:
                hostKey = isShift ? KEY_FieldExit : KEY_Reset;
                break;
            // Unlike VK_CONTROL, this code maps to Field Exit whatever the modifiers are.
            case 0x1011:
                hostKey = KEY_FieldExit;
                break;
            case KeyEvent.VK_DELETE:
                // Alt wins over Ctrl, so Alt+Ctrl+Delete gives Erase Input.
                if (isAlt) {
                    hostKey = KEY_EraseInput;
                } else {
                    hostKey = isCtrl ? KEY_EraseEOF : KEY_Delete;
                }
                break;
            case KeyEvent.VK_HOME:
                hostKey = isAlt ? KEY_PA2 : KEY_Home;
                break;
            case KeyEvent.VK_END:
                hostKey = KEY_End;
                break;
            case KeyEvent.VK_PAGE_UP:
                hostKey = isAlt ? KEY_PA3 : KEY_PageUp;
                break;
            case KeyEvent.VK_PAGE_DOWN:
                hostKey = KEY_PageDown;
                break;
            case KeyEvent.VK_INSERT:
                if (isAlt) {
                    hostKey = KEY_PA1;
                } else if (isCtrl) {
                    // Ctrl+Shift+Insert gives Dup and Ctrl+Insert alone gives Field Mark; Alt
                    // overrides both.
                    hostKey = isShift ? KEY_Dup : KEY_FieldMark;
                } else {
                    hostKey = KEY_InsertToggle;
                }
                break;
            case KeyEvent.VK_SCROLL_LOCK:
                hostKey = KEY_Help;
                break;
            case KeyEvent.VK_PRINTSCREEN:
                // Print Screen without Alt has no default mapping and yields -1.
                hostKey = isAlt ? KEY_SystemRequest : -1;
                break;
            case KeyEvent.VK_UP:
                hostKey = isCtrl ? KEY_CursorUpFast : KEY_CursorUp;
                break;
            case KeyEvent.VK_DOWN:
                hostKey = isCtrl ? KEY_CursorDownFast : KEY_CursorDown;
                break;
            case KeyEvent.VK_LEFT:
                hostKey = isCtrl ? KEY_CursorLeftFast : KEY_CursorLeft;
                break;
            case KeyEvent.VK_RIGHT:
                hostKey = isCtrl ? KEY_CursorRightFast : KEY_CursorRight;
                break;
            case KeyEvent.VK_ADD:
                hostKey = KEY_FieldPlus;
                break;
            case KeyEvent.VK_SUBTRACT:
                hostKey = KEY_FieldMinus;
                break;
            // Shift adds twelve to the function key number; for example, Shift+F3 gives PF15.
            case KeyEvent.VK_F1:
                hostKey = (isShift ? KEY_PF13 : KEY_PF1);
                break;
            case KeyEvent.VK_F2:
                hostKey = (isShift ? KEY_PF14 : KEY_PF2);
                break;
            case KeyEvent.VK_F3:
                hostKey = (isShift ? KEY_PF15 : KEY_PF3);
                break;
            case KeyEvent.VK_F4:
                hostKey = (isShift ? KEY_PF16 : KEY_PF4);
                break;
            case KeyEvent.VK_F5:
                hostKey = (isShift ? KEY_PF17 : KEY_PF5);
                break;
            case KeyEvent.VK_F6:
                hostKey = (isShift ? KEY_PF18 : KEY_PF6);
                break;
            case KeyEvent.VK_F7:
                hostKey = (isShift ? KEY_PF19 : KEY_PF7);
                break;
            case KeyEvent.VK_F8:
                hostKey = (isShift ? KEY_PF20 : KEY_PF8);
                break;
            case KeyEvent.VK_F9:
                hostKey = (isShift ? KEY_PF21 : KEY_PF9);
                break;
            case KeyEvent.VK_F10:
                hostKey = (isShift ? KEY_PF22 : KEY_PF10);
                break;
            case KeyEvent.VK_F11:
                hostKey = (isShift ? KEY_PF23 : KEY_PF11);
                break;
            case KeyEvent.VK_F12:
                hostKey = (isShift ? KEY_PF24 : KEY_PF12);
                break;
            case KeyEvent.VK_F13:
                hostKey = KEY_PF13;
                break;
            case KeyEvent.VK_F14:
                hostKey = KEY_PF14;
                break;
            case KeyEvent.VK_F15:
                hostKey = KEY_PF15;
                break;
            case KeyEvent.VK_F16:
                hostKey = KEY_PF16;
                break;
            case KeyEvent.VK_F17:
                hostKey = KEY_PF17;
                break;
            case KeyEvent.VK_F18:
                hostKey = KEY_PF18;
                break;
            case KeyEvent.VK_F19:
                hostKey = KEY_PF19;
                break;
            case KeyEvent.VK_F20:
                hostKey = KEY_PF20;
                break;
            case KeyEvent.VK_F21:
                hostKey = KEY_PF21;
                break;
            case KeyEvent.VK_F22:
                hostKey = KEY_PF22;
                break;
            case KeyEvent.VK_F23:
                hostKey = KEY_PF23;
                break;
            case KeyEvent.VK_F24:
                hostKey = KEY_PF24;
                break;
        }
        return hostKey;
    }

    /**
     * Array index bits: 1 is Shift, 2 is Ctrl and 4 is Alt, the same layout
     * KeyboardRemapperAugmentation.mapToSendKey reads. For example, r[5] holds the result for
     * Shift+Alt.
     */
    public static int[] getDefaultSendKeys(int keyCode) {
        int[] r = new int[8];
        for (int i = 0; i < 8; i++) {
            r[i] = mapToDefaultSendKey(
                    keyCode, (i & 1) != 0, (i & 2) != 0, (i & 4) != 0);
        }
        return r;
    }

    // ---- non-static fields ----
    private final HashMap<Integer, KeyboardRemapperAugmentation> augmentations;

    public KeyboardRemapper() {
        // A null source makes the copy constructor start from the default mappings.
        this((KeyboardRemapper) null);
    }

    public KeyboardRemapper(KeyboardRemapper kr) {
        // HashMap.clone copies only the map, so the two remappers share the augmentation objects.
        // Replacing an entry affects only one remapper.
        augmentations = kr != null
                ? (HashMap<Integer, KeyboardRemapperAugmentation>) kr.augmentations.clone()
                : (HashMap<Integer, KeyboardRemapperAugmentation>) defaultAugmentations.clone();
    }

    /**
     * Starts from an empty map, not the defaults, so keys absent from the stream have no mapping
     * at all.
     */
    public KeyboardRemapper(XFile f)
            throws java.io.IOException {

        augmentations = new HashMap<Integer, KeyboardRemapperAugmentation>();
        for (;;) {
            int keyCode = f.readByte();
            int msb = f.readByte();
            // Both bytes equal to 0xFF end the list, so key code 0xFFFF cannot be stored as a
            // record.
            if (keyCode == 0xFF && msb == 0xFF) {
                break;
            }
            // The key code is stored low byte first; for example, bytes 0x11 then 0x10 give
            // 0x1011.
            keyCode |= msb << 8;
            KeyboardRemapperAugmentation a = new KeyboardRemapperAugmentation(f);
            augmentations.put(new Integer(keyCode), a);
        }
    }

    /**
     * Unlike the static mapToDefaultSendKey, a key with no entry here gives -1 instead of a
     * built-in default.
     */
    public int mapToSendKey2(
            int keyCode,
            boolean isShift, boolean isCtrl, boolean isAlt) {
        Integer I = new Integer(keyCode);

        KeyboardRemapperAugmentation repl = augmentations.get(I);
        if (repl == null) {
            // Key code 0x1011 borrows the VK_CONTROL entry when it has none of its own, and 0x100a
            // likewise borrows the VK_ENTER entry.
            if (keyCode == 0x1011) {
                repl = (KeyboardRemapperAugmentation) augmentations.get(new Integer(KeyEvent.VK_CONTROL));
                if (repl != null) {
                    return repl.mapToSendKey(isShift, isCtrl, isAlt);
                }
            }
            if (keyCode == 0x100a) {
                repl = (KeyboardRemapperAugmentation) augmentations.get(new Integer(KeyEvent.VK_ENTER));
                if (repl != null) {
                    return repl.mapToSendKey(isShift, isCtrl, isAlt);
                }
            }
            return -1;
        }
        return repl.mapToSendKey(isShift, isCtrl, isAlt);
    }

    public boolean saveToFile() {
        ServerShellHolder serverActivator = ServerShellHolder.getInstance();
        // The map file sits in the same directory as the server configuration file.
        File mapFile = new File(serverActivator.getServerConfigFile().getParentFile(), "terminal.keyboardMap");
        XOutputFile of = null;
        try {
            // getCanonicalFile can throw as well; that failure also ends in the catch below and
            // returns false.
            mapFile = mapFile.getCanonicalFile();
            of = new XOutputFile(mapFile);
            writeToFile(of);
            of.close();
        } catch (IOException e) {
            // Closes the output after a failure, ignoring a second error, so the original
            // exception is the one that gets logged.
            if (of != null) {
                try {
                    of.close();
                } catch (IOException _i) {
                }
            }
            ILog.SEVERE(
                    KeyboardRemapper.class,
                    "Could not save the terminal.keyboardMap file " + mapFile.getAbsolutePath(), e);
            return false;
        }
        ILog.INFO(KeyboardRemapper.class,
                "Keyboard remapper file saved successfully in " + mapFile.getAbsolutePath());
        return true;
    }

    public void writeToFile(XOutputFile out)
            throws java.io.IOException {
        // Records are written in HashMap iteration order. The reading constructor rebuilds a map,
        // so the order does not matter to it.
        Iterator<Map.Entry<Integer, KeyboardRemapperAugmentation>> i = augmentations.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<Integer, KeyboardRemapperAugmentation> e = i.next();
            int keyCode = e.getKey().intValue();
            out.writeByte((byte) (keyCode & 0xFF));
            out.writeByte((byte) ((keyCode >> 8) & 0xFF));
            KeyboardRemapperAugmentation a = e.getValue();
            a.writeTo(out);
        }
        // Two 0xFF bytes end the stream, which is the terminator the XFile constructor looks for.
        out.writeByte(0xFF);
        out.writeByte(0xFF);
    }

    /**
     * Key codes come out in map iteration order, not sorted.
     */
    public int[] getKeys() {
        synchronized (augmentations) {
            int[] r = new int[augmentations.size()];
            int n = 0;
            Iterator<Integer> i = augmentations.keySet().iterator();
            while (i.hasNext()) {
                Integer I = i.next();
                r[n++] = I.intValue();

            }
            return r;
        }
    }

    public int[] getSendKeys(int keyCode) {
        // Returns the augmentation's own array, not a copy, so writing into it changes this
        // remapper's mapping.
        KeyboardRemapperAugmentation a = (KeyboardRemapperAugmentation) augmentations.get(new Integer(keyCode));
        if (a != null) {
            return a.getSendKeys();
        }
        // no mapping: every modifier combination is undefined
        int[] emptyKeys = new int[8];
        for (int i = 0; i < 8; i++) {
            emptyKeys[i] = -1;
        }
        return emptyKeys;
    }

    /**
     * Replaces any existing entry for keyCode. keys must hold exactly eight values, otherwise the
     * augmentation constructor throws InternalError.
     */
    public void addKey(int keyCode, int[] keys) {
        augmentations.put(
                Integer.valueOf(keyCode),
                new KeyboardRemapperAugmentation(keys));
    }

    public HashMap<Integer, byte[]> getTerminalMap() {
        HashMap<Integer, byte[]> terminalMap = new HashMap<Integer, byte[]>();
        for (Map.Entry<Integer, KeyboardRemapperAugmentation> mapEntry : augmentations.entrySet()) {
            // Each host key is cut to its low byte by the cast below, so -1 stays -1 while values
            // above 255 lose their high bits.
            byte[] sendKeys = new byte[8];

            int[] sendKeysInt = mapEntry.getValue().getSendKeys();
            int i = 0;
            for (int currentKey : sendKeysInt) {
                sendKeys[i++] = (byte) currentKey;
            }
            terminalMap.put(mapEntry.getKey(), sendKeys);
        }
        return terminalMap;
    }
}
