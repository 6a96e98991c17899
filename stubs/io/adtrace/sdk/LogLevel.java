/*
 * Stand-in for the AdTrace SDK's log levels (see AdTrace.java).
 */
package io.adtrace.sdk;

public enum LogLevel {
    VERBOSE, INFO
}
