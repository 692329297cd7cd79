package com.galvedor.comm;

import java.io.File;

/**
 * A file of an HTTP multipart upload
 */
public class WSUploadPart
{
    public final String fileName;
    public final String partName;
    /**
     * Size given at creation, before any file is stored.
     */
    public final long   size;
    /**
     * Null until onWritten() is called.
     */
    private File        file;

    public WSUploadPart(String fileName, String partName, long size)
    {
        this.fileName = fileName;
        this.partName = partName;
        this.size = size;
    }

    /**
     * Called once the part is stored in file
     */
    public void onWritten(File file)
    {
        this.file = file;
    }

    /**
     * @return the stored file, null if not written
     */
    public File getFile()
    {
        return file;
    }
}
