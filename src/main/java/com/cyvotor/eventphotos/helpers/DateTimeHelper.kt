/*
 * Converts between Date objects and epoch-millisecond longs and formats them as readable text,
 * using one shared formatter configured once with a fixed pattern in the device's default time
 * zone.
 */
package com.cyvotor.eventphotos.helpers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.ocpsoft.prettytime.PrettyTime

object DateTimeHelper {

    private val readableDateFormat = "MMM dd, yyyy hh:mm a"

    private var dateFormatter = SimpleDateFormat()

    init {
        dateFormatter.applyPattern(readableDateFormat)
        dateFormatter.timeZone = TimeZone.getDefault()
    }

    fun utcFromDate(date: Date?):Long {
        return date?.let {
            date.time
        } ?: 0L
    }

    fun stringFromEventDate(eventDate: Long?): String {
        eventDate?.let {
            val date = Date(it)
            return dateFormatter.format(date)
        }
        return ""
    }

    fun dateFromEventDate(eventDate: Long?): Date {
        eventDate?.let {
            return Date(it)
        }
        // A null event date falls back to the current time, not the epoch.
        return Date()
    }

    fun getCommentTime(time: Long): String {
        val p = PrettyTime()
        return p.format(Date(time))
    }
}
