/*
 * Tests what the SDK does with the server's reply. A parsed fail status keeps the upload cached
 * and resends it until retryMaxCount posts in all, then deletes it. A reply that is not JSON ends
 * after one post with nothing cached.
 */
package com.dalnorix.tianwei.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RetryTest {
    @Rule
    public TestSupport.Reports reports = new TestSupport.Reports();

    private void triggerWithReply(String reply) throws Exception {
        // Set before start, so the first post and every retry get this reply.
        reports.server.reply = reply;
        Logger.retryMaxCount = 3;
        TestSupport.logcat();
        TestSupport.connect();
        Logger.start(RuntimeEnvironment.getApplication());
        Logger.d("Home", "retry me");
        Logger.trigger(PullReportTest.pullInfo("play_error"), Logger.ERROR);
    }

    @Test
    public void failedUploadIsResentFromCacheUntilRetryMax() throws Exception {
        triggerWithReply("{\"status\":\"fail\"}");
        TestSupport.await("three posts", () -> reports.server.posts() == 3);
        TestSupport.await("the cache emptied", () -> TestSupport.cached().length == 0);
        // Waits past the time a fourth post would come, then checks that the count stayed at 3.
        Thread.sleep(1500);
        assertEquals(3, reports.server.posts());
        assertEquals(0, TestSupport.openInCache());
        // the last post came from the cached copy
        assertTrue(TestSupport.readReport(reports.zips()[0]).contains("retry me"));
    }

    @Test
    public void unparsableReplyIsAbandoned() throws Exception {
        triggerWithReply("<html>busy</html>");
        TestSupport.await("the post", () -> reports.server.posts() == 1);
        Thread.sleep(1500);
        assertEquals(1, reports.server.posts());
        assertEquals(0, TestSupport.cached().length);
    }
}
