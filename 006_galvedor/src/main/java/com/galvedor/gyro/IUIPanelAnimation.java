package com.galvedor.gyro;

/**
 * Animations of the change to the next panel, coded in one int value.
 */
public interface IUIPanelAnimation {

    public enum Type {
        NONE, SLIDE, PUSH, FADE
    }

    public enum Direction {
        LEFT, RIGHT, UP, DOWN
    }

    public enum Speed {
        NORMAL, SLOW, FAST
    }

    /**
     * Returns the value of the animation: 0 for none, else the type in bits 0-3, the direction in bits 4-7, the speed in bits 8-11.
     */
    public static int getAnimationValue(Type type, Direction direction, Speed speed) {
        if( type == null || type == Type.NONE ) {
            return 0;
        }
        // Example: PUSH, UP, FAST gives 2 | 2<<4 | 2<<8 = 0x222 = 546. A null direction or speed
        // counts as LEFT or NORMAL; reordering the enums changes the values.
        return type.ordinal() | (direction != null ? direction.ordinal() : 0) << 4 | (speed != null ? speed.ordinal() : 0) << 8;
    }
}
