package com.galvedor.api.ui;

import com.galvedor.gyro.IUploadFile;
import com.galvedor.gyro.IUploadReservation;
import com.galvedor.prop.ui.UIFileUpload;
import com.galvedor.prop.upload.UploadRequest;

import java.util.EventObject;

/**
 * Event of the upload method of a file upload component: a request to upload files, or a step of an accepted upload.
 */
public class UIUploadEvent extends EventObject {

    public enum Type {
        /** Files are requested for upload: the handler may deny the request. */
        REQUEST,
        /**
         * Only the second constructor makes these types. It sets no request, and its reservation
         * and file may be null.
         */
        RESERVED,
        FILE_STARTED,
        FILE_PROGRESS,
        FILE_PAUSED,
        FILE_RESUMED,
        FILE_COMPLETED,
        FILE_FAILED,
        FILE_CANCELLED,
        FINISHED
    }

    private final Type type;
    /**
     * Set only for REQUEST events; reservation and file only for the other types.
     */
    private final transient UploadRequest request;
    private final transient IUploadReservation reservation;
    private final transient IUploadFile file;
    private final String text;
    private final long uploadedSize;
    private final long totalSize;
    /**
     * Volatile, so a deny made on the handler's thread is seen by the thread that later reads
     * getDenyReason.
     */
    private volatile String denyReason;

    public UIUploadEvent(UIFileUpload source, UploadRequest request) {
        super(source);
        this.type = Type.REQUEST;
        this.request = request;
        this.reservation = null;
        this.file = null;
        this.text = null;
        // A REQUEST carries no sizes, so toString leaves out the uploaded part.
        this.uploadedSize = 0;
        this.totalSize = 0;
    }

    /**
     * @param text the pause, failure or cancel reason, or null
     */
    public UIUploadEvent(UIFileUpload source, Type type, IUploadReservation reservation, IUploadFile file, String text, long uploadedSize, long totalSize) {
        super(source);
        this.type = type;
        this.request = null;
        this.reservation = reservation;
        this.file = file;
        this.text = text;
        this.uploadedSize = uploadedSize;
        this.totalSize = totalSize;
    }

    @Override
    public UIFileUpload getSource() {
        return (UIFileUpload) source;
    }

    public Type getType() {
        return type;
    }

    /**
     * The file of a FILE_* event (an {@link com.galvedor.gyro.IUploadedFile} for FILE_COMPLETED), else null.
     */
    public IUploadFile getFile() {
        return file;
    }

    public String getText() {
        return text;
    }

    /**
     * Denies the request of a {@link Type#REQUEST} event.
     */
    public void deny(String reason) {
        // Denying a step of an upload that was already accepted is refused.
        if( type != Type.REQUEST ) {
            throw new IllegalStateException("Only an upload request can be denied: " + type);
        }
        // A null or empty reason becomes "denied", so getDenyReason is non-null exactly when the
        // request was denied.
        denyReason = reason == null || reason.isEmpty() ? "denied" : reason;
    }

    /**
     * The reason the handler denied the request, or null if it did not.
     */
    public String getDenyReason() {
        return denyReason;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(getClass().getName()).append("[type=").append(type).append(",source=").append(source);
        if( request != null ) {
            sb.append(",request=").append(request);
        }
        if( reservation != null ) {
            sb.append(",reservation=").append(reservation.getID());
        }
        if( file != null ) {
            sb.append(",file=").append(file.getFileIndex());
        }
        if( text != null ) {
            sb.append(",text=").append(text);
        }
        // Zero means no size is known. Uploaded 512 of 2048 bytes prints as ",uploaded=512/2048".
        if( totalSize > 0 ) {
            sb.append(",uploaded=").append(uploadedSize).append('/').append(totalSize);
        }
        if( denyReason != null ) {
            sb.append(",denied=").append(denyReason);
        }
        return sb.append(']').toString();
    }
}
