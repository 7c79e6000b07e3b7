/*
 * Packages the buffered log into one upload unit. readComplete writes a CPU section from top, a
 * memory section from /proc/meminfo, the logcat bytes and, optionally, the ANR traces, each after
 * its separator line. It then zips them as one password-protected entry. The result goes into an
 * UploadInfo, which is queued on UploadService unless it is a crash report; for a crash report the
 * caller saves it. isCrash lets LoggerService handle crash readers without queueing.
 */
package com.dalnorix.tianwei.sdk;

import android.text.TextUtils;
import android.util.Log;

import com.dalnorix.tianwei.sdk.bo.BaseInfo;
import com.dalnorix.tianwei.sdk.bo.UploadInfo;
import com.dalnorix.tianwei.sdk.upload.UploadService;
import com.dalnorix.tianwei.sdk.utils.LoggerTime;
import com.dalnorix.tianwei.sdk.utils.Tools;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import nochump.util.zip.EncryptZipEntry;
import nochump.util.zip.EncryptZipOutput;

/**
 * 读取OutputSteam，并根据Errorcode 生成相应的后台接口
 */

public class LoggerReader {
    /**
     * Copied into every UploadInfo; its errcode decides isCrash.
     */
    private BaseInfo info;

    // 各部分信息的分隔行
    private static final String SPLIT_LINE_CPU = "\n\r====================CPU INFO====================\n\r";
    private static final String SPLIT_LINE_MEMORY = "\n\r====================MEMORY INFO====================\n\r";
    private static final String SPLIT_LINE_LOGCAT = "\n\r====================LOGCAT INFO====================\n\r";
    private static final String SPLIT_LINE_ANR = "\n\r====================ANR INFO====================\n\r";


    LoggerReader(BaseInfo info) {
        this.info = info;
    }

    /**
     * @param logs    logcat 日志
     * @param needANR 是否附加ANR信息
     * @param isCrash 是否为崩溃日志，崩溃日志不加入上传队列
     */
    UploadInfo readComplete(ByteArrayOutputStream logs, boolean needANR, boolean isCrash) {
        // Callers pass the stream from getCurrentLogs; a null stream yields null and nothing is
        // queued.
        if (logs == null) {
            Log.d(Logger.TAG, "readComplete>>>>>logs is empty");
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(SPLIT_LINE_CPU.getBytes());
            byteArrayOutputStream.write(getCpuInfo().getBytes());
            byteArrayOutputStream.write(SPLIT_LINE_MEMORY.getBytes());
            byteArrayOutputStream.write(getMemoryInfo().getBytes());
            byteArrayOutputStream.write(SPLIT_LINE_LOGCAT.getBytes());
            logs.writeTo(byteArrayOutputStream);
            logs.close();
            // needANR is the second element of the pair returned by BufferBase.unzip.
            if (needANR) {
                byteArrayOutputStream.write(SPLIT_LINE_ANR.getBytes());
                byteArrayOutputStream.write(getANRInfo().getBytes());
            }
            byteArrayOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        UploadInfo uploadInfo = new UploadInfo();
        uploadInfo.info = info;
        String currentDate = LoggerTime.getCurrentTime();
        // psw, the entry name and the file name all come from one currentDate: psw =
        // MD5(currentDate + prefix) and fileName = MD5(psw) + ".zip", so the file name is not the
        // password, but the password can be rebuilt from the entry name and the prefix.
        String psw = Tools.MD5(currentDate + Logger.reportTerminalLogSecretPrefix);
        uploadInfo.fileName = Tools.MD5(psw) + ".zip";

        ByteArrayOutputStream zipArray = new ByteArrayOutputStream();
        try {
            BufferedOutputStream buffer = new BufferedOutputStream(zipArray);
            EncryptZipOutput zipOut = new EncryptZipOutput(buffer, psw);
            EncryptZipEntry entry = new EncryptZipEntry(currentDate + ".txt");
            zipOut.putNextEntry(entry);
            byteArrayOutputStream.writeTo(zipOut);
            byteArrayOutputStream.close();
            zipOut.closeEntry();
            // zipOut is closed before zipArray is handed out, so the buffered zip bytes have been
            // written into it.
            zipOut.close();
            zipArray.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        uploadInfo.byteArrayOutputStream = zipArray;
        // Crash reports are not queued; LoggerCrashHandler saves them with ZipFlieTools instead.
        if (!isCrash) {
            UploadService.getInstance().add(uploadInfo);
        }
        return uploadInfo;
    }

    private static String getMemoryInfo() {
        StringBuilder memoryInfo = new StringBuilder("");
        String path = "/proc/meminfo";
        String content = null;
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            // On a read failure the lines read so far are returned, possibly none, which leaves
            // the section empty.
            while ((content = bufferedReader.readLine()) != null) {
                memoryInfo.append(content).append("\n");
            }
            memoryInfo.append("\r");
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return memoryInfo.toString();
    }

    private static String getCpuInfo() {
        StringBuilder cpuInfoBuilder = new StringBuilder("");
        Runtime runtime = Runtime.getRuntime();
        try {
            // top is run once; if exec or reading fails, the catch leaves the section empty or
            // partial.
            Process process = runtime.exec("top -n 1 -d 1 -m 30 -t");
            if (process != null) {
                InputStream is = process.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String str = null;
                while ((str = br.readLine()) != null) {
                    cpuInfoBuilder.append(str).append("\n");
                }
                cpuInfoBuilder.append("\r");
                is.close();
                process.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return cpuInfoBuilder.toString();
    }

    private static String getANRInfo() {
        StringBuilder anrBuilder = new StringBuilder("");
        Process traces = null;
        try {
            // Only stdout is read, so an unreadable traces file yields an empty ANR section.
            traces = Runtime.getRuntime().exec("cat /data/anr/traces.txt");
            InputStream inputStream = traces.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String anr = null;
            while ((anr = br.readLine()) != null) {
                anrBuilder.append(anr).append("\n");
            }
            anrBuilder.append("\r");
            traces.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return anrBuilder.toString();
    }

    /**
     * A null info is never a crash; otherwise errcode must equal ERROR_CODE_CRASH.
     */
    boolean isCrash() {
        return info != null && TextUtils.equals(info.getErrcode(), Logger.ERROR_CODE_CRASH);
    }
}
