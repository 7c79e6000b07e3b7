package com.dalnorix.tianwei.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class RetryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ReportServer server;
    private File received;

    @Before
    public void setUp() throws Exception {
        received = tmp.newFolder("received");
        Logger.zipFileSaveDirectoryPath = tmp.getRoot().getPath();
        Logger.retryMaxCount = 3;
        TestSupport.logcat();
        TestSupport.connect();
    }

    @After
    public void tearDown() {
        Logger.end();
        server.stop();
    }

    private void triggerWith(String serverSecret) throws Exception {
        server = new ReportServer(0, received, serverSecret);
        Logger.reportUrl = server.url();
        Logger.start(RuntimeEnvironment.getApplication());
        Logger.d("Home", "retry me");
        Logger.trigger(PullReportTest.pullInfo("play_error"), Logger.ERROR);
    }

    @Test
    public void failedUploadIsResentFromCacheUntilRetryMax() throws Exception {
        triggerWith("another secret");
        TestSupport.await("three posts", () -> server.posts() == 3);
        TestSupport.await("the cache emptied", () -> TestSupport.cached().length == 0);
        Thread.sleep(1500);
        assertEquals(3, server.posts());
        // the last post came from the cached copy
        assertTrue(TestSupport.readReport(TestSupport.zips(received)[0]).contains("retry me"));
    }

    @Test
    public void unparsableReplyIsAbandoned() throws Exception {
        triggerWith(ReportServer.DEFAULT_SECRET);
        server.reply = "<html>busy</html>";
        TestSupport.await("the post", () -> server.posts() == 1);
        Thread.sleep(1500);
        assertEquals(1, server.posts());
        assertEquals(0, TestSupport.cached().length);
    }
}
