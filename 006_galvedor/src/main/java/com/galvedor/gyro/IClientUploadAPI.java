package com.galvedor.gyro;

import com.galvedor.prop.upload.UploadRequest;

/**
 * File uploads of a client session.
 */
public interface IClientUploadAPI {

    /**
     * False when the server or the application takes no uploads.
     */
    public boolean isEnabled();

    /**
     * Answers the request with a refusal.
     */
    public void refuse(UploadRequest request, String reason);

    /**
     * Reserves the upload of the requested files and answers the request; the listener is told the steps of the upload.
     */
    public IUploadReservation reserve(UploadRequest request, IFileUploadListener listener);

    /**
     * Stops telling the listener the steps of its uploads.
     */
    public boolean removeListener(IFileUploadListener listener);
}
