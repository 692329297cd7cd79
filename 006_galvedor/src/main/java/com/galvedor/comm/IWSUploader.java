package com.galvedor.comm;

/**
 * Interface implemented by all iiziServer components that can process HTTP Multipart requests.
 */
public interface IWSUploader {

	/**
	 * Describes whether a component accepts uploads, its size limit and its staging directory.
	 */
	public boolean isFileUploadEnabled();

	public int getMaximumUploadFileSize();

	public String getFileUploadStagingDirectory();

}
