package com.galvedor.license;

/**
 * Receives the log messages of the license system.
 */
public interface ILicenseLogger
    {
    void onLicenseSystemMessage(MessageType type, String message);

    /**
     * Same as the other overload, plus the exception behind the message.
     */
    void onLicenseSystemMessage(MessageType type, String message, Throwable thrown);
    }
