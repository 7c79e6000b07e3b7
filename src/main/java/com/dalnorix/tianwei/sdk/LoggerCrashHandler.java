/*
 * Replaces the default uncaught-exception handler so it can capture logs at crash time and upload
 * them on the next launch. On a crash, when logging is open and CRASH passes logPriority, it stops
 * the logger services and builds an encrypted zip from the current buffer through LoggerReader
 * without queueing it. It then saves the zip with ZipFlieTools and sets the isCrash flag in the
 * CrashHandler preferences. Next it restarts startActivity, if set, and kills the process. On the
 * next launch init sees the flag, uploads the newest saved zip on a background thread and clears
 * the flag.
 */
package com.dalnorix.tianwei.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import com.dalnorix.tianwei.sdk.bo.AutoInfo;
import com.dalnorix.tianwei.sdk.bo.UploadInfo;
import com.dalnorix.tianwei.sdk.upload.HttpPostUploadImpl;
import com.dalnorix.tianwei.sdk.utils.ZipFlieTools;

import java.io.ByteArrayOutputStream;

public class LoggerCrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "CrashHandler";
    private Application application;
    private Class startActivity;
    //系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private LoggerCrashHandler() {
    }

    //获取CrashHandler实例
    public static LoggerCrashHandler getInstance() {
        // Returns a new handler on each call, so only the instance passed to init is installed.
        return new LoggerCrashHandler();
    }

    public void init(Application application, Class startActivity) {
        //获取系统默认的UncaughtException处理器
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        //设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
        this.application = application;
        this.startActivity = startActivity;
        // 上次崩溃时保存的日志在此上传
        final SharedPreferences sharedPreferences = application.getSharedPreferences("CrashHandler", Context.MODE_PRIVATE);
        boolean isCrash = sharedPreferences.getBoolean("isCrash", false);
        if (isCrash) {
            // The flag is cleared after the attempt whatever doUpload does, so a saved zip is
            // tried once per flag.
            new Thread() {
                @Override
                public void run() {
                    UploadInfo uploadInfo = ZipFlieTools.readLatestLogZipFileAndRemove();
                    if (uploadInfo != null) {
                        new HttpPostUploadImpl().doUpload(uploadInfo);
                    }
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("isCrash", false);
                    editor.commit();
                }
            }.start();
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        if (ex != null) {
            Log.e(TAG, "线程名称:" + thread.toString() + "  /  异常:" + ex.toString());
            ex.printStackTrace();
        }

        //如果系统提供了默认的异常处理器，则交给系统去结束我们的程序，否则就由我们自己结束自己
        if (!handleException(ex) && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            if (application != null && startActivity != null) {
                // 重新启动START ACTIVITY
                Intent intent = new Intent(application, startActivity);
                // NEW_TASK is required to start an Activity from the Application context rather
                // than from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                application.startActivity(intent);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }


    /**
     * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成.
     *
     * @param ex
     * @return true:如果处理了该异常信息;否则返回false.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        if (Logger.logPriority <= Logger.CRASH && Logger.open) {
            Logger.end();
            LoggerReader loggerReader = new LoggerReader(new AutoInfo(Logger.ERROR_CODE_CRASH, ex.getMessage()));
            // In pull mode the buffer holds only this process's own Logger lines, so logcat -d is
            // run here synchronously to add the system log before reading.
            if (!LoggerService.getInstance().isAuto()) {
                LoggerService.getInstance().startGetSystemLogs(LoggerService.LOGCAT_CMD_PULL, Long.MAX_VALUE);
            }
            Pair<ByteArrayOutputStream, Boolean> logs = LoggerWriter.getInstance().getCurrentLogs();
            // isCrash true keeps the zip out of UploadService's queue; it is written to disk
            // instead, since the process is about to be killed.
            UploadInfo uploadInfo = loggerReader.readComplete(logs.first, logs.second, true);
            ZipFlieTools.saveZipFile(uploadInfo);
            SharedPreferences sharedPreferences = application.getSharedPreferences("CrashHandler", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isCrash", true);
            // commit writes synchronously, so the flag is stored before killProcess runs.
            editor.commit();
        }
        return true;
    }
}
