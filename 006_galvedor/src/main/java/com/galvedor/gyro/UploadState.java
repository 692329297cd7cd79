package com.galvedor.gyro;

/**
 * States of a file of an upload reservation.
 */
public enum UploadState {
    /**
     * REFUSED, FAILED and CANCELLED go with a reason from IUploadFile.getReason.
     */
    RESERVED, REFUSED, UPLOADING, PAUSED, COMPLETED, FAILED, CANCELLED
}
