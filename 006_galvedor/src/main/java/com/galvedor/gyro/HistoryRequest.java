package com.galvedor.gyro;

/**
 * A move in the browser history that the client device requests.
 */
public enum HistoryRequest {
    /**
     * NONE stands for no move in the history.
     */
    NONE, BACK, FORWARD
}
