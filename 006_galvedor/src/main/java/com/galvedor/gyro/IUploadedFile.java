package com.galvedor.gyro;

import java.nio.file.Path;

/**
 * A file whose upload is completed.
 */
public interface IUploadedFile extends IUploadFile {

    /**
     * Where the uploaded file is stored on the server.
     */
    public Path getPath();
}
