/*
 * Abstract serializable base for report records. Each instance captures an error code, its detail,
 * a key copied from Logger.reportTerminalLogSecretPrefix and the local IP when it is constructed.
 * Device-wide values sit in public static fields. Java serialization does not write static fields,
 * so only the per-instance fields travel with a serialized record.
 */
package com.dalnorix.tianwei.sdk.bo;

import android.os.Build;

import com.dalnorix.tianwei.sdk.Logger;
import com.dalnorix.tianwei.sdk.utils.AppUtils;

import java.io.Serializable;

/**
 * 基本信息类
 *
 *
 */
public abstract class BaseInfo implements Serializable {

    private String errcode = "";
    private String errdetail = "";
    private String key = "";
    private String local_ip = "";
    /**
     * Retry counter that starts at 0 and changes only through the setter.
     */
    private int uploadFailCount;
    /**
     * Read from Build once, when the class loads; the static fields without initializers stay null
     * until assigned.
     */
    public static String manufac = Build.MANUFACTURER;
    public static String model = Build.MODEL;
    public static String os_type = "android_stb";
    public static String os_version = "android " + Build.VERSION.RELEASE;
    public static String appversion;
    public static String uname;
    public static String device_id;
    public static String device_mac;
    public static String device_resolution;
    public static String uuid;

    public BaseInfo(String errcode, String errdetail) {
        this.errcode = errcode;
        this.errdetail = errdetail;
        // Takes the Logger value as it is at this moment; later reassignments of that field do not
        // reach records already built.
        key = Logger.reportTerminalLogSecretPrefix;
        local_ip = AppUtils.getLocalIpAddress();
    }


    public String getErrcode() {
        return errcode;
    }

    public String getKey() {
        return key;
    }

    public int getUploadFailCount() {
        return uploadFailCount;
    }

    public void setUploadFailCount(int uploadFailCount) {
        this.uploadFailCount = uploadFailCount;
    }
}
