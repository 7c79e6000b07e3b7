package com.dalnorix.tianwei.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.dalnorix.tianwei.sdk.bo.AutoInfo;
import com.dalnorix.tianwei.sdk.bo.UploadInfo;
import com.dalnorix.tianwei.sdk.utils.ZipFlieTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ReportServer server;
    private File received;
    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        received = tmp.newFolder("received");
        server = new ReportServer(0, received, ReportServer.DEFAULT_SECRET);
        Logger.reportUrl = server.url();
        Logger.zipFileSaveDirectoryPath = tmp.getRoot().getPath();
        app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences("CrashHandler", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void savedCrashReportIsUploadedOnNextInit() throws Exception {
        ByteArrayOutputStream logs = new ByteArrayOutputStream();
        logs.write("crash context\n".getBytes());
        UploadInfo crash = new LoggerReader(new AutoInfo(Logger.ERROR_CODE_CRASH, "boom")).readComplete(logs, false, true);
        ZipFlieTools.saveZipFile(crash);
        preferences.edit().putBoolean("isCrash", true).commit();

        LoggerCrashHandler.getInstance().init(app, Activity.class);
        TestSupport.await("the crash report", () -> server.posts() == 1);
        Properties fields = TestSupport.fields(TestSupport.zips(received)[0]);
        assertEquals(Logger.ERROR_CODE_CRASH, fields.getProperty("errcode"));
        assertEquals("boom", fields.getProperty("errdetail"));
        assertTrue(TestSupport.readReport(TestSupport.zips(received)[0]).contains("crash context"));
        TestSupport.await("the flag cleared", () -> !preferences.getBoolean("isCrash", true));
        assertEquals(0, TestSupport.cached().length);
    }
}
