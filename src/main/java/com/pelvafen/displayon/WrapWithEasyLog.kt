package com.pelvafen.displayon

/**
 * Marks a class, or the constructor of one, that logs through its own Logger.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.CONSTRUCTOR)
annotation class WrapWithEasyLog
