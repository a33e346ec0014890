/*
 * Declares one logging method per level, each taking a tag and message; error also has an overload
 * taking a Throwable.
 */
package com.pelvafen.easylog;

public interface Loggable {
    void info(final String tag, final String message);
    void debug(final String tag, final String message);
    void warning(final String tag, final String message);
    void error(final String tag, final String message);
    void error(final String tag, final String message, final Throwable exception);
}
