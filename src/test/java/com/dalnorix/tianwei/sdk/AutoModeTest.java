/*
 * Checks that in auto mode a full log buffer is uploaded and then emptied, so that across the
 * uploads each logcat line goes out at most once.
 */
package com.dalnorix.tianwei.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AutoModeTest {
    @Rule
    public TestSupport.Reports reports = new TestSupport.Reports();

    /** Streams numbered lines of this process through logcat in auto mode, with a small buffer. */
    static void startAutoMode(int lines) throws Exception {
        String[] logcat = new String[lines];
        for (int i = 0; i < lines; i++) {
            logcat[i] = TestSupport.logcatLine(android.os.Process.myPid(), "Home", String.format("auto line %02d", i));
        }
        TestSupport.logcat(logcat);
        Logger.logMode = Logger.LOG_MODE_AUTO;
        // A limit of 400 that twenty lines of this length overflow, which forces more than one
        // upload.
        Logger.logFileMaxSize = 400;
        Logger.start(RuntimeEnvironment.getApplication());
    }

    @Test
    public void fullBufferIsUploadedAsAutoLogAndReset() throws Exception {
        TestSupport.connect();
        startAutoMode(20);
        // The report server stores each post as a zip in the rule's folder, and zips() lists those
        // files.
        TestSupport.await("two uploads", () -> reports.server.posts() >= 2);

        int[] uploaded = new int[20];
        for (File zip : reports.zips()) {
            // Uploads made in auto mode carry ERROR_CODE_INITIATIVE as their errcode.
            assertEquals(Logger.ERROR_CODE_INITIATIVE, TestSupport.fields(zip).getProperty("errcode"));
            String report = TestSupport.readReport(zip);
            for (int i = 0; i < uploaded.length; i++) {
                if (report.contains(String.format("auto line %02d", i))) {
                    uploaded[i]++;
                }
            }
        }
        assertEquals(1, uploaded[0]);
        // each upload reset the buffer, so no line went twice
        for (int count : uploaded) {
            assertTrue(count <= 1);
        }
    }
}
