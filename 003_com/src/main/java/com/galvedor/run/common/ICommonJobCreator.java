package com.galvedor.run.common;

import com.galvedor.IPrintAdapter;
import com.galvedor.IPropProgressMonitor;

/**
 * Creates the job that runs one external step (process, download, archive extraction) of a build.
 */
@FunctionalInterface
public interface ICommonJobCreator {
    /**
     * @param monitor the progress monitor of the job; canceling it stops the job
     * @param printAdapter where the job echoes the process output, can be null
     * @param verbose verbose logging of the job
     */
    ICommonJobs createNewJob(IPropProgressMonitor monitor, IPrintAdapter printAdapter, boolean verbose);
}
