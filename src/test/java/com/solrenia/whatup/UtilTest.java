/*
 * Checks Util's conversions between picker texts, twelve-hour texts and UTC server timestamps,
 * plus its bitmap sample size, EXIF rotation and status colours. The first test changes the JVM
 * default time zone, so it restores it in finally for the tests that follow.
 */
package com.solrenia.whatup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.solrenia.whatup.services.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void pickerTextsRoundTripThroughServerTime() {
        TimeZone saved = TimeZone.getDefault();
        // New York is on EST (UTC-5) on 5 Mar 2017, before that year's switch on 12 March. So 6:30
        // PM gives 23:30Z, and the end of 03:00Z the next day shows as 10:00 PM.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            String utc = Util.dateAndTwelveHourToUtc("05 Mar 2017", "6:30 PM", RuntimeEnvironment.getApplication());
            assertEquals("2017-03-05T23:30:00.000Z", utc);
            assertArrayEquals(new String[]{"05 Mar 2017", "6:30 PM"}, Util.utcToDateAndTime(utc, RuntimeEnvironment.getApplication()));
            assertEquals("6:30 PM", Util.utcToHourMinutes(utc));
            // Date(1000) is one second after the epoch, and it is expected back in the same
            // millisecond UTC format.
            assertEquals("1970-01-01T00:00:01.000Z", Util.calendarDateToUtc(new Date(1000)));
            assertTrue(Util.utcToDisplayTime(RuntimeEnvironment.getApplication(), utc, "2017-03-06T03:00:00.000Z").endsWith("6:30 PM - 10:00 PM"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void twelveHourTextAndMonths() {
        // Hour 0 must read as 12 AM and hour 12 as 12 PM, the two edges of twelve-hour text.
        assertEquals("12:05 AM", Util.twentyFourToTwelve(0, 5));
        assertEquals("12:00 PM", Util.twentyFourToTwelve(12, 0));
        assertEquals("11:59 PM", Util.twentyFourToTwelve(23, 59));
        // Month numbers count from zero, so 11 is "Dec" and "Jan" is 0.
        assertEquals("Dec", Util.getMonthString(11));
        assertEquals(0, Util.getMonthInteger("Jan"));
    }

    @Test
    public void sampleSizeRotationAndStatusColour() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // A sample size of 8 turns 4000 by 3000 into 500 by 375, still at least 300 on both sides,
        // while 16 would give 250 by 187. Asking for the full size gives 1.
        assertEquals(8, Util.calculateInSampleSize(options, 300, 300));
        assertEquals(1, Util.calculateInSampleSize(options, 4000, 3000));
        assertEquals(90f, Util.findRotation(ExifInterface.ORIENTATION_ROTATE_90), 0);
        assertEquals(0f, Util.findRotation(ExifInterface.ORIENTATION_NORMAL), 0);
        // Only the colours for statuses 0, 1 and 10 are compared, and each pair must differ.
        assertTrue(Util.getStatusColor(0) != Util.getStatusColor(1) && Util.getStatusColor(1) != Util.getStatusColor(10));
    }
}
