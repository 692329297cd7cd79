/*
 * Holds eight host key codes for one physical key, one for each Shift/Ctrl/Alt combination,
 * indexed by bits 1, 2 and 4. Values are read and written as two bytes each, low byte first, with
 * 0xFF 0xFF standing for -1, meaning no mapping.
 */
package com.galvedor.term;

import com.galvedor.util.XFile;
import com.galvedor.util.XOutputFile;

public class KeyboardRemapperAugmentation {

    private final int[] sendKeys = new int[8];

    public KeyboardRemapperAugmentation(XFile f) throws java.io.IOException {
        int lsb, msb;
        for (int i = 0; i < 8; i++) {
            lsb = f.readByte();
            msb = f.readByte();
            // Only the exact pair 0xFF 0xFF decodes to -1; for example, 0x0A then 0x00 gives 10.
            sendKeys[i] =
                    lsb == 0xFF && msb == 0xFF ? -1 : lsb | (msb << 8);
        }
    }

    public KeyboardRemapperAugmentation(int[] sendKeys) {
        // Values are copied, so the caller's array can be reused after this returns.
        if(sendKeys.length != 8)
            throw new InternalError("KeyboardRemapper.KeyAugmentation(int [] augmentations): augmentations.length!=8");
        for (int i = 0; i < 8; i++) {
            this.sendKeys[i] = sendKeys[i];
        }
    }

    public int mapToSendKey(boolean isShift, boolean isCtrl, boolean isAlt) {
        // Shift plus Ctrl gives index 1 | 2 = 3.
        int index = 0;
        if (isShift) {
            index |= 1;
        }
        if (isCtrl) {
            index |= 2;
        }
        if (isAlt) {
            index |= 4;
        }
        return sendKeys[index];
    }

    public final int[] getSendKeys() {
        // Returns the internal array, so callers that write into it change this mapping.
        return sendKeys;
    }

    void writeTo(XOutputFile f) throws java.io.IOException {
        for (int i = 0; i < 8; i++) {
            int c = sendKeys[i];
            // -1 is written as the 0xFF 0xFF pair that the stream constructor decodes back to -1.
            if (c == -1) {
                f.writeByte(0xFF);
                f.writeByte(0xFF);
            } else {
                f.writeByte(c & 0xFF);
                f.writeByte((c >> 8) & 0xFF);
            }
        }
    }
}
