/*
 * Exposes the SDK's static logging entry points and the configuration the other classes read. d,
 * i, w and e pass a message through the priority and open gate to LoggerWriter, which formats it
 * and appends it to the shared log buffer. trigger queues a LoggerReader on LoggerService to build
 * an upload from that buffer. start stores the Context, fills the BaseInfo statics and starts
 * LoggerService and UploadService, and end stops both. Set the public fields before start:
 * LoggerWriter reads logFileMaxSize once, when it is first created, and logMode and uploadMode are
 * read only in start.
 */
package com.dalnorix.tianwei.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.dalnorix.tianwei.sdk.bo.BaseInfo;
import com.dalnorix.tianwei.sdk.bo.PullInfo;
import com.dalnorix.tianwei.sdk.upload.UploadService;
import com.dalnorix.tianwei.sdk.utils.AppUtils;
import com.dalnorix.tianwei.sdk.utils.DeviceIdentifier;

import java.lang.ref.WeakReference;

/**
 * 日志信息记录类
 */

public class Logger {
    /**
     * 日志输出优先级。
     * 日志输出控制
     */
    // 过滤日志
    public static int logPriority = Logger.DEBUG;

    /**
     * 日志输出优先级
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;
    public static final int CRASH = 8;


    /**
     * 日志模式，采用自动的方式还是手动的方式
     */
    public static final int LOG_MODE_AUTO = 1;
    /**
     * AUTO makes LoggerService stream logcat continuously and LoggerWriter upload whenever the
     * buffer fills; PULL reads logcat only when a queued reader is processed.
     */
    public static final int LOG_MODE_PULL = 2;

    /**
     * 上传模式，采用SERVICE的方式还是LOCAL的方式
     */
    public static final int UPLOAD_MODE_SERVICE = 1;
    public static final int UPLOAD_MODE_LOCAL = 2;


    /**
     * 错误码，程序崩溃于主动上传
     */
    public static final String ERROR_CODE_CRASH = "crash_log";
    /**
     * Errcodes for AutoInfo: LoggerReader.isCrash matches ERROR_CODE_CRASH so the reader bypasses
     * the queue, and LoggerWriter's buffer-full upload uses ERROR_CODE_INITIATIVE.
     */
    public static final String ERROR_CODE_INITIATIVE = "auto_log";

    /**
     * 对应TAG
     */
    public static final String TAG = "logger.Logger";
    public static WeakReference<Context> SContext;

    /**
     * 可能被外部修改
     */
    // 日志附加接受url
    public static String reportUrl = "http://192.168.90.71:8100";
    // 是否开启log
    public static boolean open = true;
    // logger upload 密码盐值
    public static String reportTerminalLogSecretPrefix = "SECRET_PREFIX_PLACEHOLDER";
    // zip file 保存地址
    public static String zipFileSaveDirectoryPath = "mnt/sdcard/";
    // zip file 文件最大个数
    public static int zipFileMaxSize = 6;
    // 失败重连次数
    public static int retryMaxCount = 3;

    // 缓冲区大小，自动模式下超过该长度触发上传
    public static int logFileMaxSize = 1024 * 1024;

    /**
     * 开启上传服务，判定条件
     */
    public static int uploadMode = UPLOAD_MODE_SERVICE;


    public static int logMode = LOG_MODE_PULL;
    public static boolean isTriggerUploadToService = false;


    public static void d(String tag, String info) {
        log(tag, info, DEBUG);
    }

    public static void i(String tag, String info) {
        log(tag, info, INFO);
    }

    public static void w(String tag, String info) {
        log(tag, info, WARN);
    }

    public static void e(String tag, String info) {
        log(tag, info, ERROR);
    }

    /**
     * 触发上传机制
     */
    public static void trigger(PullInfo info, int priority) {
        // Same gate as log(). LoggerService queues the reader for its pull thread, or handles it
        // at once on this thread when its errcode is the crash code.
        if (logPriority <= priority && open) {
            LoggerService.getInstance().addLoggerReader(new LoggerReader(info));
            isTriggerUploadToService = true;
        }
    }

    /**************************************************************************************/
    /**************************************private method**********************************/
    /**************************************************************************************/

    private static void log(String tag, String info, int priority) {
        if (logPriority <= priority && open) {
            LoggerWriter.getInstance().write(priority, tag, info);
        }
    }

    /**
     * 采样接口，sample >= 100 时必定采样，否则乘以随机系数(1~10)后判断
     *
     * @param sample (1~100)
     */
    public static boolean trySample(int sample) {
        if (sample >= 100) {
            return true;
        }
        // random is an integer from 1 to 10. Example: sample 20 gives 0.2 * random, which reaches
        // 1 for random 5 to 10, so about 6 calls in 10 return true; sample 10 passes only when
        // random is 10.
        int random = (int) (1 + Math.random() * 10);
        float newSample = sample * 1.0f / 100 * random;
        if (newSample < 1) {
            return false;
        }
        return true;
    }

    /**
     * 日志采集开关
     */
    public static void start(Context context) {
        // BaseInfo is filled before the services start, so the first uploads carry the device
        // fields.
        SContext = new WeakReference<>(context);
        initBaseInfoCommonParam(context);
        // Ignored while LoggerService is already running, so a changed logMode takes effect only
        // after end() and a new start().
        LoggerService.getInstance().start(logMode == LOG_MODE_AUTO);
        UploadService.getInstance().start(uploadMode);
    }

    /**
     * 设定base info 通用参数
     */
    private static void initBaseInfoCommonParam(Context context) {
        // With a null Context BaseInfo stays unchanged, but start() still starts the services.
        if (context == null) {
            return;
        }

        BaseInfo.device_id = DeviceIdentifier.getAAADeviceId(context);
        BaseInfo.device_resolution = AppUtils.getWindowResolution(context);
    }

    /**
     * 关闭所有服务
     */
    public static void end() {
        LoggerService.getInstance().end();
        UploadService.getInstance().end();
    }

    /**
     * 接口初始化，后台数据的接受
     */
    public static void initDevieLoggerParams(String appversion, String deviceId, String deviceMac) {
        // An empty appversion keeps the previous value, but deviceId and deviceMac are written
        // even when null, replacing the id set in start().
        if (!TextUtils.isEmpty(appversion)) {
            BaseInfo.appversion = appversion;
        }
        BaseInfo.device_id = deviceId;
        BaseInfo.device_mac = deviceMac;
    }

    /**
     * 初始化用户名
     */
    public static void initUserLoggerParams(String uuid, String uname) {
        BaseInfo.uuid = uuid;
        BaseInfo.uname = uname;
    }

}
