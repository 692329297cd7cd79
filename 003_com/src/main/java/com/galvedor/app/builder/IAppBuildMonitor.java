package com.galvedor.app.builder;

/** Progress and cancellation of an application build step. */
public interface IAppBuildMonitor {
	/** @return true when the build has been canceled and the step should stop */
	boolean isCanceled();

	/** Tells that more units of work are done. */
	void worked(int work);
}
