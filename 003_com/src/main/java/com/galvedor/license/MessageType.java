package com.galvedor.license;

/**
 * Severity of a message of the license system.
 */
public enum MessageType
    {
    /**
     * Ordered from most to least severe, so the ordinals follow severity.
     */
    CRITICAL,
    WARNING,
    INFORMATIONAL
    }
