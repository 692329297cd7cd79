/*
 * Declares a toast call that takes a message and three enums, each constant of which holds its
 * lowercase text in a public final field.
 */
package com.galvedor.gyro;

/**
 * Shows toast messages on the client devices.
 */
public interface IToaster {

    public enum Position {
        TOP_LEFT("top-left"), TOP_CENTER("top-center"), TOP_RIGHT("top-right"),
        BOTTOM_LEFT("bottom-left"), BOTTOM_CENTER("bottom-center"), BOTTOM_RIGHT("bottom-right");

        /**
         * Text of the constant: its words are lowercased and joined by a hyphen, so BOTTOM_CENTER
         * holds "bottom-center".
         */
        public final String position;

        private Position(String position) {
            this.position = position;
        }
    }

    public enum Direction {
        UP("up"), DOWN("down"), LEFT("left"), RIGHT("right");

        public final String direction;

        private Direction(String direction) {
            this.direction = direction;
        }
    }

    public enum Type {
        MESSAGE("message"), SUCCESS("success"), WARNING("warning"), ERROR("error");

        public final String type;

        private Type(String type) {
            this.type = type;
        }
    }

    public void toast(String message, Position position, Direction direction, Type type);
}
