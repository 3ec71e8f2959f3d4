package com.cyvotor.eventphotos.helpers

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DateTimeHelperTest {
    @Test
    fun eventDatesReadBackAsTheSameMoment() {
        val millis = 1_700_000_000_000L
        assertEquals(millis, DateTimeHelper.utcFromDate(DateTimeHelper.dateFromEventDate(millis)))
        assertEquals("", DateTimeHelper.stringFromEventDate(null))
    }
}
