/*
 * Checks what the usage reporters hand the reporting client. It reads back the lines that client
 * logs under the tag "KSupport", each in the form "eventName: query&public data". The tests cover
 * the twice-a-day cap on the active report, how feedback values are encoded into the query, and
 * the reference-counted main and state reports of UsageCounter.
 */
package com.alterel.xcamera.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alterel.xcamera.UsageCounter;
import com.alterel.xcamera.analytics.event.FeedbackReport;
import com.alterel.xcamera.config.ConfigStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    @Before
    public void clearLog() {
        // Clearing before each test means sent() counts only this test's lines.
        ShadowLog.clear();
    }

    /** What the reporting client's stand-in was given, one line per event of that name. */
    private static List<String> sent(String eventName) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KSupport")) {
            // Matching on the name plus ": " keeps a longer event name that starts with this one
            // from being counted.
            if (item.msg.startsWith(eventName + ": ")) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    @Test
    public void activeReportIsSentAtMostTwiceADay() {
        // A last-report time of 0 lies far in the past, so only the cap decides the count: three
        // calls in a row give two lines.
        ConfigStore.setLastReportActiveTime(0);
        ActiveReporter.reportActive();
        ActiveReporter.reportActive();
        ActiveReporter.reportActive();
        assertEquals(2, sent("xcamera_active").size());
    }

    @Test
    public void eventValuesAreSentAsQueryWithAmpersandsReplaced() {
        new FeedbackReport().reportFeedback("slow & dark", "me@example.com");
        List<String> lines = sent("xcamera_feedback");
        assertEquals(1, lines.size());
        // "&" separates the query's pairs, so an ampersand inside a value reaches the client as
        // "_".
        assertTrue(lines.get(0), lines.get(0).contains("feedback=slow _ dark"));
        assertTrue(lines.get(0).contains("contact=me@example.com"));
        assertTrue(lines.get(0).contains("table_version=1"));
    }

    @Test
    public void onlyFirstAcquireAndLastReleaseReport() throws Exception {
        UsageCounter counter = UsageCounter.getInstance();
        // The count is process-wide: screens of earlier tests may still hold it.
        Field count = UsageCounter.class.getDeclaredField("refCount");
        count.setAccessible(true);
        ((AtomicInteger) count.get(counter)).set(0);
        counter.acquire();
        counter.acquire();
        assertEquals(1, sent("xcamera_main").size());
        Thread.sleep(5);
        counter.release();
        // The first release leaves the count at 1, so no state report yet.
        assertEquals(0, sent("xcamera_state").size());
        counter.release();
        assertEquals(1, sent("xcamera_state").size());
        assertTrue(sent("xcamera_state").get(0).contains("stay"));
    }
}
