/*
 * Supplies default LoggingConfig values: logcat on, global file logging off, empty directory and
 * file names, and a 50000 size limit.
 */
package com.pelvafen.easylog;

import java.text.SimpleDateFormat;

public class EasyLogConfig implements LoggingConfig {

    @Override
    public boolean isGlobalFileLoggingEnabled() {
        return false;
    }

    @Override
    public String getCommonLoggingDirectory() {
        return "";
    }

    @Override
    public String getCommonLoggingFile() {
        return "";
    }

    @Override
    public boolean isGlobalLogcatEnabled() {
        return true;
    }

    @Override
    public int getMaxLogFileSize() {
        return 50000;
    }

    @Override
    public SimpleDateFormat getDateFormat() {
        // Returns a new formatter on each call, so callers never share one instance.
        return new SimpleDateFormat("yyyy.MM.dd, HH:mm:ss.SSS");
    }

}
