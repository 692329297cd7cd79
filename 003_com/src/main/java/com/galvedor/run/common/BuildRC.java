package com.galvedor.run.common;

/**
 * Result codes of the build environment set-up and of the app builds, carried by a {@link BuildReply}.
 */
public enum BuildRC {
    /**
     * Only OK counts as success in BuildReply.isOK; each other code names the step that failed.
     */
    OK,
    Canceled,
    EnvironmentError,
    XCODE_Path,
    Java_NotFound,
    Java_NotJDK,
    JDK_VersionError,
    NodeJS_NotFound,
    NodeJS_DownloadInstallError,
    NPM_NotFound,
    Gradle_NotFound,
    Gradle_DownloadInstallError,
    Cordova_InstallError,
    Cordova_VersionError,
    Android_Error,
    App_PrepareError,
    App_BuildError
}
