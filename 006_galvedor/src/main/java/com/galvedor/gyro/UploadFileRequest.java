package com.galvedor.gyro;

/**
 * A file that a client device requests to upload.
 */
public final class UploadFileRequest {

    public final String name;
    public final String type;
    /**
     * -1 when the client does not know the size; check for it before summing sizes.
     */
    public final long size;
    public final long lastModified;
    public final String compression;
    public final String group;

    /**
     * @param type the media type the client gives, may be null
     * @param size the size in bytes, -1 if unknown
     * @param compression the compression the file is sent with, null for none
     * @param group the upload group of the component, may be null
     */
    public UploadFileRequest(String name, String type, long size, long lastModified, String compression, String group) {
        // Nothing is checked: values are stored as the client sent them.
        this.name = name;
        this.type = type;
        this.size = size;
        this.lastModified = lastModified;
        this.compression = compression;
        this.group = group;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[name=" + name + ",type=" + type + ",size=" + size + ",lastModified=" + lastModified
               + ",compression=" + compression + ",group=" + group + ']';
    }
}
