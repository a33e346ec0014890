/*
 * Exposes global logcat and file switches, a maximum log file size, the log file location and a
 * timestamp format.
 */
package com.pelvafen.easylog;

import java.text.SimpleDateFormat;

public interface LoggingConfig {
    boolean isGlobalFileLoggingEnabled();
    boolean isGlobalLogcatEnabled();
    int getMaxLogFileSize();
    String getCommonLoggingDirectory();
    String getCommonLoggingFile();
    SimpleDateFormat getDateFormat();
}
