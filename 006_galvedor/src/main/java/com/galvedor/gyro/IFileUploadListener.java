/*
 * Callbacks for an upload reservation: its reservation and closing, and for each file its start,
 * progress, pause, resume and an end as completed, failed or cancelled.
 */
package com.galvedor.gyro;

/**
 * Told the steps of an upload reservation.
 */
public interface IFileUploadListener {

    public void onReserved(IUploadReservation reservation);

    public void onFileStarted(IUploadReservation reservation, IUploadFile file);

    public void onFileProgress(IUploadReservation reservation, IUploadFile file, long uploadedSize, long totalSize);

    public void onFilePaused(IUploadReservation reservation, IUploadFile file, String text);

    public void onFileResumed(IUploadReservation reservation, IUploadFile file);

    /**
     * Completion passes an IUploadedFile, not the IUploadFile of the other callbacks.
     */
    public void onFileCompleted(IUploadReservation reservation, IUploadedFile file);

    public void onFileFailed(IUploadReservation reservation, IUploadFile file, String reason);

    public void onFileCancelled(IUploadReservation reservation, IUploadFile file, String reason);

    public void onReservationClosed(IUploadReservation reservation);
}
