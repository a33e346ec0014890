/*
 * Sends each message under a tag to Android's logcat, to a dated line in a text file, to both or
 * to neither, depending on two switches in a LoggingConfig. The short methods d, i, w and e add
 * the logger's own tag and call the Loggable methods. Those methods pair an Android priority with
 * a one-letter level and pass both to log. Config values are read again on each call, so a config
 * whose answers change takes effect at the next message.
 */
package com.pelvafen.easylog;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Logs under one tag to logcat and, when its config turns it on, to a text file that is started
 * afresh once it passes the config's size limit.
 */
public class Logger implements Loggable {

    /**
     * Used by d, i, w and e, and as the tag for a failed file write; the Loggable methods take a
     * tag of their own, which can differ from this one.
     */
    private final String tag;
    private final LoggingConfig config;

    public Logger(final String tag) {
        // LoggerTest expects a Logger built this way to write to logcat.
        this(tag, new EasyLogConfig());
    }

    public Logger(final String tag, final LoggingConfig config) {
        this.tag = tag;
        this.config = config;
    }

    public void d(final String message) {
        debug(tag, message);
    }

    public void i(final String message) {
        info(tag, message);
    }

    public void w(final String message) {
        warning(tag, message);
    }

    public void e(final String message) {
        error(tag, message);
    }

    @Override
    public void info(final String tag, final String message) {
        // The priority is used for logcat, and the letter goes into the file line, for example
        // "I/Tag: first".
        log(Log.INFO, "I", tag, message);
    }

    @Override
    public void debug(final String tag, final String message) {
        log(Log.DEBUG, "D", tag, message);
    }

    @Override
    public void warning(final String tag, final String message) {
        log(Log.WARN, "W", tag, message);
    }

    @Override
    public void error(final String tag, final String message) {
        log(Log.ERROR, "E", tag, message);
    }

    @Override
    public void error(final String tag, final String message, final Throwable exception) {
        // The stack trace follows a newline, so in the file only the first line of the entry
        // carries the date and level prefix.
        log(Log.ERROR, "E", tag, message + "\n" + Log.getStackTraceString(exception));
    }

    private void log(final int priority, final String level, final String tag, final String message) {
        // The two switches are checked separately, so turning logcat off does not stop file
        // output, and the reverse holds too.
        if (config.isGlobalLogcatEnabled()) {
            Log.println(priority, tag, message);
        }
        if (config.isGlobalFileLoggingEnabled()) {
            appendToFile(level + "/" + tag + ": " + message);
        }
    }

    private void appendToFile(final String line) {
        // The path is rebuilt for each line, so the file is opened and closed once per message.
        final File file = new File(config.getCommonLoggingDirectory(), config.getCommonLoggingFile());
        file.getParentFile().mkdirs();
        // A file past the size limit is started afresh rather than appended to.
        final boolean append = file.length() <= config.getMaxLogFileSize();
        // The comparison is <=, so with a limit of 100 a file of 100 bytes still gets appended to.
        // At 101 bytes the next line truncates the file and becomes its first line, so the file
        // can pass the limit by one line before it restarts.
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(config.getDateFormat().format(new Date()) + " " + line + "\n");
        } catch (IOException e) {
            // A write error is not rethrown and the message is lost from the file; the error goes
            // to logcat under this logger's tag even when the config turns logcat off.
            Log.e(tag, "Cannot write log file " + file, e);
        }
    }
}
