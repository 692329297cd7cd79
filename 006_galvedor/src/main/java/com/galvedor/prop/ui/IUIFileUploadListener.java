package com.galvedor.prop.ui;

import com.galvedor.gyro.IUploadFile;
import com.galvedor.gyro.IUploadReservation;
import com.galvedor.gyro.IUploadedFile;
import com.galvedor.prop.upload.UploadRequest;

/**
 * Listener of the uploads of a {@link UIFileUpload} component. The methods do nothing unless overridden.
 */
public interface IUIFileUploadListener {
  /**
   * Called when the client asks to upload files.
   * @return null to accept the request, else the reason to deny it (an empty string for no particular reason)
   */
  default String onUploadRequest(UIFileUpload upload, UploadRequest request) {
    // Null accepts, so by default every request is accepted.
    return null;
  }

  default void onReserved(UIFileUpload upload, IUploadReservation reservation) {
  }

  default void onFileStarted(UIFileUpload upload, IUploadFile file) {
  }

  /**
   * Called as the file's upload advances, with the size uploaded so far and the total size.
   */
  default void onFileProgress(UIFileUpload upload, IUploadFile file, long uploadedSize, long totalSize) {
  }

  /**
   * The text tells why the file was paused.
   */
  default void onFilePaused(UIFileUpload upload, IUploadFile file, String text) {
  }

  default void onFileResumed(UIFileUpload upload, IUploadFile file) {
  }

  default void onFileCompleted(UIFileUpload upload, IUploadedFile file) {
  }

  default void onFileFailed(UIFileUpload upload, IUploadFile file, String reason) {
  }

  /**
   * The reason tells why the file was cancelled.
   */
  default void onFileCancelled(UIFileUpload upload, IUploadFile file, String reason) {
  }

  /**
   * Called when the uploads of the reservation are finished.
   */
  default void onUploadFinished(UIFileUpload upload, IUploadReservation reservation) {
  }
}
