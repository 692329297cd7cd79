package com.galvedor.gyro;

import java.util.List;

/**
 * The answer to an upload request: accepted with the limits of the upload, or refused.
 */
public interface IUploadReservation {

    public String getID();

    /**
     * When false, getRefusalReason holds the reason; it is null when accepted.
     */
    public boolean isAccepted();

    /**
     * The reason the request is refused, null if accepted.
     */
    public String getRefusalReason();

    /**
     * True when all its files are done or the reservation is cancelled or expired.
     */
    public boolean isClosed();

    /**
     * The path the client device sends the files to.
     */
    public String getPath();

    public int getChunkSize();

    public long getRemainingBytes();

    public int getMaxFiles();

    public String getPermittedTypes();

    /**
     * Milliseconds without data after which the upload is cancelled.
     */
    public int getIdleTimeout();

    /**
     * Milliseconds a file may stay paused.
     */
    public int getMaxPause();

    public boolean isNoticeEnabled();

    public List<IUploadFile> getFiles();

    /**
     * The transfer secret of the file at the index.
     */
    public String getSecret(int fileIndex);
}
