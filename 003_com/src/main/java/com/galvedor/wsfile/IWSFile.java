package com.galvedor.wsfile;

/**
 * A file reserved with a file provider so that the web server serves it; kept by its holder for as
 * long as the file is to be served.
 */
public interface IWSFile {
}
