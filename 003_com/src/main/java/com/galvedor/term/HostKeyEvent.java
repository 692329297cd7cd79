/*
 * Carries a key code with modifier states and packs them into one int. Bits below 0x1000 hold the
 * key and 0x1000 marks the right-hand key, while getSendKey adds 0x2000, 0x4000 and 0x8000 for
 * shift, control and alt.
 */
package com.galvedor.term;

public class HostKeyEvent {
    public static final int VK_CONTROL = 17;
    public static final int VK_ENTER = '\n';
    public static final int VK_F4 = 115;
    private final int keyCode;
    public final boolean isShiftDown;
    public final boolean isControlDown;
    public final boolean isAltDown;

    /**
     * @param isRightSide marks the key as the right-hand one, see {@link #isRightSide()}
     */
    public HostKeyEvent(int keyCode, boolean isShiftDown, boolean isControlDown, boolean isAltDown, boolean isRightSide) {
        this.keyCode = isRightSide ? keyCode | 0x1000 : keyCode;
        this.isShiftDown = isShiftDown;
        this.isControlDown = isControlDown;
        this.isAltDown = isAltDown;
    }

    /**
     * Stores keyCode unmasked, so a code that already has 0x1000 set reads as the right side.
     */
    public HostKeyEvent(int keyCode, boolean isShiftDown, boolean isControlDown, boolean isAltDown) {
        this.keyCode = keyCode;
        this.isShiftDown = isShiftDown;
        this.isControlDown = isControlDown;
        this.isAltDown = isAltDown;
    }

    public int getKey(
    ) {
        return keyCode & 0xfff;
    }

    public boolean isRightSide() {
        return (keyCode & 0x1000) != 0;
    }

    /**
     * Keeps the right-side bit as well: F4 (115, 0x73) pressed with shift on the right side gives
     * 0x3073.
     */
    public int getSendKey(
    ) {
        int key = keyCode;
        if (isShiftDown)
            key |= 0x2000;
        if (isControlDown)
            key |= 0x4000;
        if (isAltDown)
            key |= 0x8000;
        return key;
    }
}
