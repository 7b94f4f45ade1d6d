/*
 * Checks that OtherUtil.FormatDuration shows a count of seconds as minutes, a colon and two-digit
 * seconds.
 */
package com.quarilio.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherUtilTest {

	@Test
	public void formatDurationIsMinutesAndTwoDigitSeconds() {
		assertEquals("0:00", OtherUtil.FormatDuration(0));
		// A negative count comes out the same as zero.
		assertEquals("0:00", OtherUtil.FormatDuration(-1));
		assertEquals("0:07", OtherUtil.FormatDuration(7));
		assertEquals("1:05", OtherUtil.FormatDuration(65));
		assertEquals("3:05", OtherUtil.FormatDuration(185));
		// 3700 seconds is 61 minutes 40 seconds, because minutes keep counting past 59 with no
		// hour field.
		assertEquals("61:40", OtherUtil.FormatDuration(3700));
	}
}
