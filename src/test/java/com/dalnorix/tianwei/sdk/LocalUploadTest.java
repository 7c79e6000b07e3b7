package com.dalnorix.tianwei.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalnorix.tianwei.sdk.bo.UploadInfo;
import com.dalnorix.tianwei.sdk.utils.ZipFlieTools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalUploadTest {
    @Rule
    public TestSupport.Reports reports = new TestSupport.Reports();

    @Test
    public void uploadsAreKeptAsAtMostZipFileMaxSizeFolders() throws Exception {
        Logger.uploadMode = Logger.UPLOAD_MODE_LOCAL;
        Logger.zipFileMaxSize = 2;
        AutoModeTest.startAutoMode(40);
        TestSupport.await("two saved uploads", () -> TestSupport.cached().length == 2);
        // Gives a third upload time to appear if the limit did not hold.
        Thread.sleep(2000);
        assertEquals(2, TestSupport.cached().length);

        List<UploadInfo> saved = ZipFlieTools.readAllLogZipFile();
        assertEquals(2, saved.size());
        // Reading the uploads back leaves no file in the cache open.
        assertEquals(0, TestSupport.openInCache());
        for (UploadInfo item : saved) {
            assertEquals(Logger.ERROR_CODE_INITIATIVE, item.info.getErrcode());
            File zip = new File(reports.getRoot(), item.fileName);
            try (FileOutputStream out = new FileOutputStream(zip)) {
                item.byteArrayOutputStream.writeTo(out);
            }
            // the oldest upload went
            assertFalse(TestSupport.readReport(zip).contains("auto line 00"));
            ZipFlieTools.deleteLogZipFileByPath(item.filePath);
        }
        assertEquals(0, TestSupport.cached().length);
    }
}
