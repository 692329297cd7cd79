package com.galvedor.js.build;

import java.io.File;

/**
 * Resolves the path of a source referenced by an HTML page ("$location$/path", a build file or a path relative to
 * the web root) to its file.
 */
public interface ISourceResolver {

    /**
     * Maps one source path, as written in the page, to its file.
     */
    File resolveSourcePath(String path);

}
