/*
 * Checks DateUtils' conversions with the default zone pinned to GMT+08:00 for each test, so the
 * +0800 inputs and the expected texts share the same wall-clock hours.
 */
package unnamed

import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import unnamed.DateUtils.buildDateRange
import unnamed.DateUtils.isoToDisplayDateTime
import unnamed.DateUtils.numberToIso8601
import unnamed.DateUtils.toDateTimeText

/** The server's ISO times as the lists and details show them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DateUtilsTest {

    /**
     * Read at construction, before fixZone runs; JUnit builds one instance per test, so each test
     * restores the zone it found.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun fixZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"))
    }

    /** The zone goes back, so that later tests read dates in the machine's zone, as the backend stand-in writes them. */
    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun serverTimesBecomeDisplayTexts() {
        assertEquals("2019.10.09 08:30:00", "2019-10-09T08:30:00+0800".toDateTimeText())
        assertEquals("2019.10.09 08:30-10:00", buildDateRange("2019-10-09T08:30:00+0800", "2019-10-09T10:00:00+0800"))
        // Midnight of that day, carrying the pinned zone's offset.
        assertEquals("2019-10-09T00:00:00+0800", "20191009".numberToIso8601())
    }

    @Test
    fun missingOrBadTimesShowNothing() {
        assertEquals("", null.toDateTimeText())
        assertEquals("", "yesterday".toDateTimeText())
        // A Z-suffixed time gives null, unlike the +0800 form.
        assertNull("2019-10-09T08:30:00Z".isoToDisplayDateTime())
        // With no ends, the range is a hyphen, not an empty text.
        assertEquals("-", buildDateRange(null, null))
    }
}
