/*
 * Tests Logger on Robolectric: that the default config writes to logcat, that file logging writes
 * dated lines and restarts the file once it passes the size limit, and that the default date
 * format uses a 24-hour clock. ShadowLog captures the logcat output, and TemporaryFolder holds the
 * log file.
 */
package com.pelvafen.easylog

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun defaultConfigLogsToLogcatOnly() {
        Logger("Tag").w("careful")
        // single() fails if the tag got more than one entry.
        val entry = ShadowLog.getLogsForTag("Tag").single()
        assertEquals(Log.WARN, entry.type)
        assertEquals("careful", entry.msg)
    }

    @Test
    fun fileLoggingAppendsDatedLinesAndRestartsPastTheSizeLimit() {
        val file = File(folder.root, "logs/app.log")
        // Turns file logging on, turns logcat off and sets a 100-byte limit; the "logs" directory
        // does not exist yet, so the logger must create it.
        val logger = Logger("Tag", object : EasyLogConfig() {
            override fun isGlobalFileLoggingEnabled() = true
            override fun isGlobalLogcatEnabled() = false
            override fun getCommonLoggingDirectory() = file.parent
            override fun getCommonLoggingFile() = file.name
            override fun getMaxLogFileSize() = 100
        })

        logger.i("first")
        logger.e("second")
        val lines = file.readLines()
        assertEquals(2, lines.size)
        // The default format is expected to give year.month.day, then a comma, then hours,
        // minutes, seconds and milliseconds.
        assertTrue(lines[0], lines[0].matches(Regex("""\d{4}\.\d\d\.\d\d, \d\d:\d\d:\d\d\.\d{3} I/Tag: first""")))
        assertTrue(lines[1], lines[1].endsWith(" E/Tag: second"))
        // With logcat off nothing is logged under the tag, not even the short methods' messages.
        assertTrue(ShadowLog.getLogsForTag("Tag").isEmpty())

        // Writes until the file is past 100 bytes; the next write then truncates it, so only that
        // line remains and "first" is gone.
        while (file.length() <= 100) logger.d("more")
        logger.d("after the limit")
        assertEquals(1, file.readLines().size)
        assertFalse(file.readText().contains("first"))
    }

    @Test
    fun defaultDateFormatTellsAfternoonFromMorning() {
        val afternoon = GregorianCalendar(2026, 11, 17, 15, 4, 5).time
        // The calendar month is zero-based, and hour 15 printed as "15" shows the format does not
        // use a 12-hour clock.
        assertEquals("2026.12.17, 15:04:05.000", EasyLogConfig().dateFormat.format(afternoon))
    }
}
