/*
 * Tests Logger's own calls. Lines reach LoggerWriter's buffer in logcat's "-v time" layout, and
 * priority and the open switch filter them. Pulls taken while two threads log neither lose nor
 * repeat a line, and trySample scales a percentage into a pass rate.
 */
package com.dalnorix.tianwei.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @After
    public void restore() {
        // Logger's settings are static and outlive a test, so the ones changed here are put back.
        Logger.logPriority = Logger.DEBUG;
        Logger.open = true;
    }

    @Test
    public void logLinesReachTheBufferInLogcatLayout() {
        Logger.d("Home", "hello");
        Logger.w("Home", "careful");
        // first holds the recorded lines; it is null when nothing was recorded, as the third test
        // shows.
        String logs = LoggerWriter.getInstance().getCurrentLogs().first.toString();
        int pid = android.os.Process.myPid();
        assertTrue(logs, logs.matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} D/Home\\(" + pid + "\\): hello\n"
                + "\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} W/Home\\(" + pid + "\\): careful\n"));
    }

    @Test
    public void linesLoggedDuringAPullAreKept() throws Exception {
        Thread[] apps = new Thread[2];
        for (int t = 0; t < apps.length; t++) {
            apps[t] = new Thread(() -> {
                for (int i = 0; i < 8000; i++) {
                    Logger.d("Home", "line " + i);
                }
            });
            apps[t].start();
        }
        int lines = 0;
        boolean logging = true;
        while (logging) {
            // Read before the pull, so one last pull runs after both threads have ended and
            // nothing is left behind.
            logging = apps[0].isAlive() || apps[1].isAlive();
            ByteArrayOutputStream logs = LoggerWriter.getInstance().getCurrentLogs().first;
            // Each pull takes the lines logged since the previous one; the pulls add up to 2 ×
            // 8000 only if no line is lost or counted twice.
            lines += logs == null ? 0 : logs.toString().split("\n").length;
        }
        assertEquals(16000, lines);
    }

    @Test
    public void belowPriorityOrClosedNothingIsRecorded() {
        Logger.logPriority = Logger.INFO;
        Logger.d("Home", "too low");
        Logger.open = false;
        Logger.e("Home", "closed");
        Pair<ByteArrayOutputStream, Boolean> logs = LoggerWriter.getInstance().getCurrentLogs();
        assertNull(logs.first);
    }

    @Test
    public void samplingPassesFromHundredAndScalesBelow() {
        assertTrue(Logger.trySample(100));
        int passed = 0;
        for (int i = 0; i < 5000; i++) {
            assertFalse(Logger.trySample(0));
            // 10/100 × random(1..10) reaches 1 only when random is 10
            if (Logger.trySample(10)) {
                passed++;
            }
        }
        // About 500 passes out of 5000 are expected; the bounds leave room for chance.
        assertTrue("passed " + passed, passed > 300 && passed < 700);
    }
}
