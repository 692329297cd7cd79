package com.galvedor.prop.upload;

import com.galvedor.gyro.UploadFileRequest;
import com.galvedor.prop.GProp;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Server-side decoded client request : a one-shot reservation answer target.
 *
 * @see UploadChannelProps
 */
public final class UploadRequest {

    private final int sequence;
    private final List<UploadFileRequest> files;
    private final boolean noticeEnabled;
    private final String types;
    private final GProp<?> source;
    /**
     * Atomic so that, of several threads trying to answer, exactly one wins.
     */
    private final AtomicBoolean answered;

    /**
     * Built only by decodeRequest in this package.
     */
    UploadRequest(int sequence,
                  List<UploadFileRequest> files,
                  boolean noticeEnabled,
                  String types,
                  GProp<?> source)
    {
        this.answered = new AtomicBoolean();
        this.sequence = sequence;
        // An unmodifiable copy, so later changes to the caller's list are not seen. List.copyOf
        // throws on a null list or null element.
        this.files = List.copyOf(files);
        this.noticeEnabled = noticeEnabled;
        // Null becomes "" and surrounding whitespace is removed, so "  " reads as no filter.
        this.types = (types == null) ? "" : types.trim();
        this.source = source;
    }

    /**
     * @return Client sequence number, echoed by the answer.
     */
    public int getSequence()
    {
        return this.sequence;
    }

    /**
     * @return Immutable list of the requested files.
     */
    public List<UploadFileRequest> getFiles()
    {
        return this.files;
    }

    /**
     * @return {@code true} if download-time notices were wanted.
     */
    public boolean isNoticeEnabled()
    {
        return this.noticeEnabled;
    }

    /**
     * @return Upload filter permitted types list (empty if none).
     */
    public String getTypes()
    {
        return this.types;
    }

    /**
     * @return The source of the request, or {@code null}.
     */
    public GProp<?> getSource()
    {
        return this.source;
    }

    /**
     * @return {@code true} if an answer was already sent for this request.
     */
    public boolean isAnswered()
    {
        return this.answered.get();
    }

    /**
     * Marks the request as answered.
     *
     * @return {@code true} if this call answered it, {@code false} if already answered.
     */
    public boolean markAnswered()
    {
        // Only the caller that receives true should send the answer. Every later call returns
        // false.
        return this.answered.compareAndSet(false, true);
    }

    @Override
    public String toString()
    {
        return getClass().getName()
               + "[seq=" + this.sequence
               + ",files=" + this.files.size()
               + ",notices=" + this.noticeEnabled
               + ",types=" + this.types
               + ",answered=" + this.answered.get()
               + "]";
    }
}
