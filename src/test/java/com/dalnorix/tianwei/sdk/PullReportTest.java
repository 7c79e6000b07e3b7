/*
 * Tests reports raised by trigger. The SDK packs its buffered lines and the device's logcat into a
 * password-protected zip and posts it with the PullInfo and device fields. Logcat lines from other
 * processes survive only for some tags. After end(), a trigger waits, reading and sending nothing,
 * until start().
 */
package com.dalnorix.tianwei.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnorix.tianwei.sdk.bo.PullInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Properties;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class PullReportTest {
    @Rule
    public TestSupport.Reports reports = new TestSupport.Reports();

    @Before
    public void setUp() throws Exception {
        // An empty logcat, so each report holds only what the test logs or writes there.
        TestSupport.logcat();
        TestSupport.connect();
        Logger.start(RuntimeEnvironment.getApplication());
    }

    /**
     * Uses fixed values apart from errcode; RetryTest builds its trigger with this too.
     */
    static PullInfo pullInfo(String errcode) {
        return new PullInfo(errcode, "timeout", "wifi", "cdn.example.com", "504", "live", "7", "news",
                "v1", "i1", "", "getPlayUrl");
    }

    @Test
    public void triggerPostsPasswordZipWithInfoFields() throws Exception {
        // Set before the trigger, these reach the form as appversion, uuid and uname.
        Logger.initDevieLoggerParams("2.1.0", "device-7", "00:11:22:33:44:55");
        Logger.initUserLoggerParams("uuid-42", "alice");
        Logger.d("Home", "first line");
        Logger.d("Home", "second line");
        // below logPriority: queued, it would be sent first
        Logger.trigger(pullInfo("too_low"), Logger.VERBOSE);
        Logger.trigger(pullInfo("play_error"), Logger.ERROR);
        TestSupport.await("the report", () -> reports.server.posts() > 0);

        File[] zips = reports.zips();
        // There is one zip and its errcode is play_error, so the VERBOSE trigger sent nothing.
        assertEquals(1, zips.length);
        Properties fields = TestSupport.fields(zips[0]);
        assertEquals("play_error", fields.getProperty("errcode"));
        assertEquals("2.1.0", fields.getProperty("appversion"));
        assertEquals("uuid-42", fields.getProperty("uuid"));
        assertEquals("alice", fields.getProperty("uname"));
        // The secret prefix travels as the key field; the server answers success only when it
        // matches.
        assertEquals(ReportServer.DEFAULT_SECRET, fields.getProperty("key"));
        String report = TestSupport.readReport(zips[0]);
        // The SDK's own lines follow the "LOGCAT INFO" heading, in the order they were logged.
        int logcat = report.indexOf("LOGCAT INFO");
        assertTrue(report, logcat > 0 && report.indexOf("first line") > logcat
                && report.indexOf("second line") > report.indexOf("first line"));
    }

    @Test
    public void reportKeepsOwnKeywordAndUnparsedLogcatLines() throws Exception {
        int pid = android.os.Process.myPid();
        // A line from another pid stays only for ExoPlayerImpl. A Launcher line goes even when its
        // text holds this pid in parentheses. A line that does not parse as logcat, like the
        // "beginning of main" banner, stays.
        TestSupport.logcat(TestSupport.logcatLine(pid, "Home", "own line"),
                TestSupport.logcatLine(pid + 4321, "ExoPlayerImpl", "player line"),
                TestSupport.logcatLine(pid + 4321, "Launcher", "other line"),
                TestSupport.logcatLine(pid + 4321, "Launcher", "other line (" + pid + ")"),
                TestSupport.logcatLine(pid + 4321, "ExoPlayerImpl", "player line, codec a/b (x)"),
                "--------- beginning of main");
        Logger.trigger(pullInfo("play_error"), Logger.ERROR);
        TestSupport.await("the report", () -> reports.server.posts() > 0);

        String report = TestSupport.readReport(reports.zips()[0]);
        assertTrue(report, report.contains("own line") && report.contains("player line")
                && report.contains("codec a/b (x)") && report.contains("beginning of main"));
        assertFalse(report, report.contains("other line"));
    }

    @Test
    public void afterEndTriggerIsNeitherReadNorSentUntilStart() throws Exception {
        Logger.end();
        Logger.d("Home", "waiting line");
        Logger.trigger(pullInfo("play_error"), Logger.ERROR);
        // Long enough for a post to arrive had end() not held it back.
        Thread.sleep(1500);
        assertEquals(0, reports.server.posts());
        // read only after start: the report holds logcat written after the trigger
        TestSupport.logcat(TestSupport.logcatLine(android.os.Process.myPid(), "Home", "later line"));

        Logger.start(RuntimeEnvironment.getApplication());
        TestSupport.await("the report after start", () -> reports.server.posts() == 1);
        String report = TestSupport.readReport(reports.zips()[0]);
        assertTrue(report, report.contains("waiting line") && report.contains("later line"));
    }
}
