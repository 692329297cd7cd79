package com.galvedor.gyro;

/**
 * A file of an upload reservation.
 */
public interface IUploadFile {

    /**
     * The index of the file in the request.
     */
    public int getFileIndex();

    /**
     * REFUSED, FAILED and CANCELLED go with a reason from getReason.
     */
    public UploadState getState();

    /**
     * The compression the file is sent with, null for none.
     */
    public String getCompression();

    /**
     * The reason of a refusal, failure or cancel, else null.
     */
    public String getReason();
}
