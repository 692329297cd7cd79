package com.galvedor.run.common;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A job running the external steps of a build: processes, downloads and archive extraction.
 */
public interface ICommonJobs {
    /** Stops the running process, if any, and cancels the job. */
    void destroyProcess();

    void downloadFile(String repository, File destinationFile) throws IOException, InterruptedException;

    /**
     * Extracts a .jar, .zip, .tar or .tar.gz archive into a directory.
     *
     * @param jarTool the JDK 'jar' executable, used for .jar files (and .zip files on Windows)
     */
    void extractArchive(File jarTool, File fromArchive, File toDirectory, boolean deleteFileOnSuccess) throws IOException, InterruptedException;

    /** Downloads an archive holding one directory and extracts it into the (emptied) target directory. */
    void downloadExtractArchive(File jarTool, File tmpDir, String url, File targetDir) throws IOException, InterruptedException;

    /**
     * Runs a process and waits for its end.
     *
     * @param yesNo when "Y", the process is answered with this text on its standard input until it ends; otherwise null
     * @param environment the process environment, null for the one of this process
     * @param processOutput receives the process output, can be null
     * @param args the program and its arguments
     * @return the process return code, -1 when it was canceled or killed
     */
    int exec(boolean verbose, String yesNo, File workingDirectory, Map<String, String> environment, StringBuilder processOutput, String... args) throws IOException;

    /**
     * A null yesNo, so nothing is written to the process input.
     */
    default int exec(boolean verbose, File workingDirectory, Map<String, String> environment, StringBuilder processOutput, String... args) throws IOException {
        return exec(verbose, null, workingDirectory, environment, processOutput, args);
    }

    default int exec(boolean verbose, File workingDirectory, Map<String, String> environment, StringBuilder processOutput, List<String> args) throws IOException {
        return exec(verbose, null, workingDirectory, environment, processOutput, args.toArray(new String[0]));
    }

    /**
     * Runs NPM: args start with the NPM executable. On Windows, where it is the batch file 'npm.cmd',
     * it is run through {@code cmd.exe /c}.
     */
    default int execNPM(boolean verbose, File workingDirectory, Map<String, String> environment, StringBuilder processOutput, String... args) throws IOException {
        // For example {"npm.cmd", "install"} becomes {"cmd.exe", "/c", "npm.cmd", "install"}; the
        // caller's array is not changed, since args is replaced by a new one.
        if (BuildEnvironment.isWindows) {
            String[] command = new String[args.length + 2];
            command[0] = "cmd.exe";
            command[1] = "/c";
            System.arraycopy(args, 0, command, 2, args.length);
            args = command;
        }
        return exec(verbose, null, workingDirectory, environment, processOutput, args);
    }
}
