package com.syleza.sdk;

/**
 * Kinds of SDK log output. Utility.log prints a message only when its behavior is enabled.
 */
public enum LoggingBehavior {
    /**
     * Settings, events and GCM registration.
     */
    GCM,
    /**
     * Errors a developer integrating the SDK should see.
     */
    DEVELOPER_ERRORS,
    /**
     * Verbose internal detail, off unless added explicitly.
     */
    INCLUDE_LOCAL_DEBUG
}
