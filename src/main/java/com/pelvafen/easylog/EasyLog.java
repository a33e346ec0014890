package com.pelvafen.easylog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation on a field to include easy logging to your project.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.SOURCE)
public @interface EasyLog {
    /**
     * Set whether to enable logging to logcat.
     */
    boolean logcatEnabled() default true;
    /**
     * Set whether to enable logging to a text file.
     */
    boolean fileLoggingEnabled() default true;
    /**
     * Set path to text logging file.
     */
    String fileLogPath() default "";
    /**
     * Set tag for logging.
     */
    String tag() default "";
}
