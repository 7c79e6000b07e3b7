/*
 * Follows a crash through LoggerCrashHandler. The uncaught exception sets isCrash in the
 * "CrashHandler" preferences, caches one report, restarts the given activity in a new task and
 * exits with 1. The next init then uploads that report with ERROR_CODE_CRASH and the message as
 * errdetail, and clears both the flag and the cache.
 */
package com.dalnorix.tianwei.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.security.Permission;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Rule
    public TestSupport.Reports reports = new TestSupport.Reports();

    @Test
    public void crashIsSavedAndUploadedOnNextInit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = app.getSharedPreferences("CrashHandler", Context.MODE_PRIVATE);
        TestSupport.logcat(TestSupport.logcatLine(android.os.Process.myPid(), "Home", "before the crash"));
        // Saved because init replaces the default handler; it is put back after each init so later
        // tests keep the normal one.
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        LoggerCrashHandler.getInstance().init(app, Activity.class);
        // uncaughtException ends with System.exit(1): refuse the exit, allow everything else
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Called directly on the test thread, so the handler runs here and its exit call comes
            // back as the SecurityException.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("boom"));
            fail("the process should end");
        } catch (SecurityException expected) {
            assertEquals("exit 1", expected.getMessage());
        } finally {
            // In finally, so a failed assertion cannot leave exits blocked for the rest of the
            // run.
            System.setSecurityManager(null);
            Thread.setDefaultUncaughtExceptionHandler(appHandler);
        }
        assertTrue(preferences.getBoolean("isCrash", false));
        // One entry in logCatCache: the crash report saved for the next start.
        assertEquals(1, TestSupport.cached().length);
        Intent restart = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Activity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        LoggerCrashHandler.getInstance().init(app, Activity.class);
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
        TestSupport.await("the crash report", () -> reports.server.posts() == 1);
        Properties fields = TestSupport.fields(reports.zips()[0]);
        assertEquals(Logger.ERROR_CODE_CRASH, fields.getProperty("errcode"));
        assertEquals("boom", fields.getProperty("errdetail"));
        assertTrue(TestSupport.readReport(reports.zips()[0]).contains("before the crash"));
        // The flag is cleared some time after the upload, so it is polled rather than checked
        // once.
        TestSupport.await("the flag cleared", () -> !preferences.getBoolean("isCrash", true));
        assertEquals(0, TestSupport.cached().length);
    }
}
