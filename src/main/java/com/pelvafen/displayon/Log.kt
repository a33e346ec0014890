package com.pelvafen.displayon

/**
 * Marks a function whose calls are logged.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class Log
