package com.dalnorix.tianwei.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnorix.tianwei.sdk.bo.PullInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Properties;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class PullReportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ReportServer server;
    private File received;

    @Before
    public void setUp() throws Exception {
        received = tmp.newFolder("received");
        server = new ReportServer(0, received, ReportServer.DEFAULT_SECRET);
        Logger.reportUrl = server.url();
        Logger.zipFileSaveDirectoryPath = tmp.getRoot().getPath();
        TestSupport.logcat();
        TestSupport.connect();
        Logger.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Logger.end();
        server.stop();
    }

    static PullInfo pullInfo(String errcode) {
        return new PullInfo(errcode, "timeout", "wifi", "cdn.example.com", "504", "live", "7", "news",
                "v1", "i1", "", "getPlayUrl");
    }

    @Test
    public void triggerPostsPasswordZipWithInfoFields() throws Exception {
        Logger.initDevieLoggerParams("2.1.0", "device-7", "00:11:22:33:44:55");
        Logger.initUserLoggerParams("uuid-42", "alice");
        Logger.d("Home", "first line");
        Logger.d("Home", "second line");
        // below logPriority: queued, it would be sent first
        Logger.trigger(pullInfo("too_low"), Logger.VERBOSE);
        Logger.trigger(pullInfo("play_error"), Logger.ERROR);
        TestSupport.await("the report", () -> server.posts() > 0);

        File[] zips = TestSupport.zips(received);
        assertEquals(1, zips.length);
        Properties fields = TestSupport.fields(zips[0]);
        assertEquals("play_error", fields.getProperty("errcode"));
        assertEquals("2.1.0", fields.getProperty("appversion"));
        assertEquals("uuid-42", fields.getProperty("uuid"));
        assertEquals("alice", fields.getProperty("uname"));
        assertEquals(ReportServer.DEFAULT_SECRET, fields.getProperty("key"));
        String report = TestSupport.readReport(zips[0]);
        int logcat = report.indexOf("LOGCAT INFO");
        assertTrue(report, logcat > 0 && report.indexOf("first line") > logcat
                && report.indexOf("second line") > report.indexOf("first line"));
    }
}
