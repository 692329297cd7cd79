package com.galvedor.gyro;

import java.util.function.IntConsumer;

/**
 * Shows a message box on the client devices.
 */
public interface IMessageBox {

    /**
     * Shows a message box with the default buttons of its type.
     */
    public default void messageBox(IntConsumer onClose, int type, String title, String message) {
        // A null button array makes the other overload use the default buttons of the type.
        messageBox(onClose, type, title, message, null);
    }

    /**
     * Shows a message box.
     *
     * @param onClose told the index of the button that closed the box, may be null
     * @param type 1 information, 2 question, 3 warning, 4 error
     * @param buttons the button texts, or null for the default buttons of the type
     */
    public void messageBox(IntConsumer onClose, int type, String title, String message, String[] buttons);
}
