/*
 * Checks DateUtil's conversions between UTC text and Date, including the empty results it returns
 * on bad input, and Common's saved token, user id and profile flag, under Robolectric.
 */
package jp.co.dorrato.planet.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void datesTravelAsUtcTextAndShowInTheGivenZone() {
        Date date = DateUtil.getDateFromUtcDateString("2024-05-01 00:10:00");
        // 1714522200000 ms is 2024-05-01 00:10 UTC, so the text is read as UTC whatever the JVM's
        // default zone is.
        assertEquals(1714522200000L, date.getTime());
        assertEquals("2024-05-01 00:10:00", DateUtil.getUtcDateStringFromDate(date));
        assertEquals("1970-01-01 00:00:00", DateUtil.getUtcDateStringFromDate(new Date(0)));

        String text = "2024-05-01 00:10:00";
        // Tokyo is UTC+9, giving 09:10, while Los Angeles is UTC-7 in May, so the same instant
        // still falls on April 30 there.
        assertEquals("09:10", DateUtil.convertUtcDateStringToFormat(text, "HH:mm", TimeZone.getTimeZone("Asia/Tokyo")));
        assertEquals("4/30", DateUtil.convertUtcDateStringToFormat(text, "M/d", TimeZone.getTimeZone("America/Los_Angeles")));

        // Empty, null and ISO-8601 text with T and Z all give an empty string instead of throwing,
        // and getDateFromUtcDateString returns null for input it cannot parse.
        assertEquals("", DateUtil.convertUtcDateStringToFormat("", "M/d", TimeZone.getDefault()));
        assertEquals("", DateUtil.convertUtcDateStringToFormat(null, "M/d", TimeZone.getDefault()));
        assertEquals("", DateUtil.convertUtcDateStringToFormat("2024-05-01T00:10:00Z", "M/d", TimeZone.getDefault()));
        assertNull(DateUtil.getDateFromUtcDateString(""));
        assertNull(DateUtil.getDateFromUtcDateString("yesterday"));
    }

    @Test
    public void tokenUserIdAndProfileFlagAreSaved() {
        // Expects a fresh state: no token, user id 0 and profile flag false before anything has
        // been saved.
        assertFalse(Common.isAuthenticated());
        assertEquals(0L, Common.loadUserId());
        assertFalse(Common.isCompletedProfileSetting());

        Common.saveAuthToken("token-taro");
        Common.saveUserId(1001);
        Common.saveCompleteProfileSetting(true);
        assertTrue(Common.isAuthenticated());
        // The header map holds a single Authorization entry, Bearer followed by the token.
        assertEquals(Collections.singletonMap("Authorization", "Bearer token-taro"), Common.getCommonAuthHeader());
        assertEquals(1001L, Common.loadUserId());
        assertTrue(Common.isCompletedProfileSetting());

        // Saving an empty token counts as signed out.
        Common.saveAuthToken("");
        assertFalse(Common.isAuthenticated());
    }
}
